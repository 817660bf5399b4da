package com.ibm.dtfj.runtime;

/**
 * A runtime found in a process of the image (see ImageProcess.getRuntimes), such as a Java
 * virtual machine.
 */
public interface ManagedRuntime {
}
