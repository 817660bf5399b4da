package com.ibm.dtfj.java;

/**
 * A frame of a Java stack in the image.
 */
public interface JavaStackFrame {
}
