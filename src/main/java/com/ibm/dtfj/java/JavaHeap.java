package com.ibm.dtfj.java;

/**
 * A Java heap in the image.
 */
public interface JavaHeap {
}
