package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.runtime.ManagedRuntime;

import java.util.Iterator;

/**
 * A Java virtual machine in a process in the image.
 */
public interface JavaRuntime extends ManagedRuntime {
    public ImagePointer getJavaVM() throws CorruptDataException;
    public String getVersion() throws CorruptDataException;
    public JavaVMInitArgs getJavaVMInitArgs() throws DataUnavailable, CorruptDataException;
    /** @return the {@link JavaHeap}s of the runtime */
    public Iterator getHeaps();
    /** @return the {@link JavaClassLoader}s of the runtime */
    public Iterator getJavaClassLoaders();
    /** @return the {@link JavaThread}s of the runtime */
    public Iterator getThreads();
    /** @return the {@link JavaMonitor}s of the runtime */
    public Iterator getMonitors();
    /** @return the {@link JavaMethod}s that have compiled code */
    public Iterator getCompiledMethods();
    /** @return the trace file header, or null when trace is off */
    public byte[] getTraceHeader() throws MemoryAccessException;
    /**
     * @return for "VerboseGcBuffer" a String; for "trace" an Iterator of byte[] trace buffers
     */
    public Object getTraceBuffer(String name, boolean formatted) throws CorruptDataException;
}
