package com.ibm.dtfj.java;

/**
 * A initialisation arguments of the Java VM in the image.
 */
public interface JavaVMInitArgs {
}
