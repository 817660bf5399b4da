package com.ibm.dtfj.java;

/**
 * A method of a Java class in the image.
 */
public interface JavaMethod {
}
