package com.ibm.dtfj.java;

/**
 * A place in Java code in the image.
 */
public interface JavaLocation {
}
