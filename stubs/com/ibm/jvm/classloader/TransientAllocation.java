/*
 * Stand-in for a marker interface of the host JVM's class-loader API (not to be had here); the ORB
 * only names it in an implements clause.
 */
package com.ibm.jvm.classloader;

/**
 * Marks classes whose instances are short-lived allocations.
 */
public interface TransientAllocation
{
}
