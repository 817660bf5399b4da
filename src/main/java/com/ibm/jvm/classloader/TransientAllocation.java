package com.ibm.jvm.classloader;

/**
 * Marks classes whose instances are short-lived allocations.
 */
public interface TransientAllocation
{
}
