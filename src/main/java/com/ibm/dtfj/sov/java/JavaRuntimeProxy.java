/*
 * Declares the top-level view of one Java runtime in a dump. Heaps, compiled methods, monitors,
 * threads, class loaders and heap roots are all reached from it as iterators. setProcessAndJVM
 * binds it to an image process and a VM address, and getMyObject exposes the underlying
 * DataObject. Further methods test chunk addresses, read trace data, give the version and init
 * args, and look up an object by address.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;

import java.util.Iterator;

public interface JavaRuntimeProxy {
	public Iterator getHeaps();
	public Iterator getCompiledMethods();
	public boolean isLiveChunk(long address) throws CorruptDataException;
	public boolean isMarkedChunk(long address) throws CorruptDataException;
	public boolean isTraceEnabled();
	public byte[] getTraceHeader() throws MemoryAccessException;
	public Object getTraceBuffer(String name, boolean readDirection) throws CorruptDataException;
	public Iterator getMonitors();
	public Iterator getThreads();
	public ImagePointerProxy getJavaVM() throws CorruptDataException;
	public String getVersion() throws CorruptDataException;
	public void setProcessAndJVM(ImageProcessProxy imageProcess, long javaVM);
	public int hashCode();
	public boolean equals(Object other);
	public DataObject getMyObject();
	public Iterator getJavaClassLoaders();
	public JavaVMInitArgsProxy getJavaVMInitArgs() throws DataUnavailable, CorruptDataException;
	/**
	 * Declares DataUnavailable for an address at which no object can be given.
	 */
	public JavaObjectProxy getObjectAtAddress(ImagePointer address) throws DataUnavailable;
	 
	public Iterator getHeapRoots();
}
