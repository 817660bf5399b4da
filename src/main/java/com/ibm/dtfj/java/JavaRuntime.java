package com.ibm.dtfj.java;

/**
 * A Java virtual machine in a process in the image.
 */
public interface JavaRuntime {
}
