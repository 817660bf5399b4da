package com.ibm.dtfj.java;

/**
 * A Java thread in the image.
 */
public interface JavaThread {
}
