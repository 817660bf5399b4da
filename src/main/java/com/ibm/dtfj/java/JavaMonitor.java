package com.ibm.dtfj.java;

/**
 * A Java monitor in the image.
 */
public interface JavaMonitor {
}
