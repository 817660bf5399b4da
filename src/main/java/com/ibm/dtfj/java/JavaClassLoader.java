package com.ibm.dtfj.java;

/**
 * A class loader in the image.
 */
public interface JavaClassLoader {
}
