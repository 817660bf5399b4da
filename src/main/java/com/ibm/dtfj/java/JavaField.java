package com.ibm.dtfj.java;

/**
 * A field of a Java class in the image.
 */
public interface JavaField {
}
