package com.ibm.jvm.classloader;

/**
 * Marker interface for objects whose instances are short-lived (an allocation hint to the JVM).
 * It has no members.
 */
public interface TransientAllocation {
}
