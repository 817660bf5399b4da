/*
 * Adapts a Java runtime to the JavaRuntime interface. The other effigies here take a ready proxy,
 * but this constructor passes the DataObject to the base class and asks ProxyFactory for a
 * JavaRuntimeProxy over it. setProcessAndJVM then casts that proxy to JavaRuntimeProxyImpl to hand
 * it the process and Jvm address. Other calls delegate to the proxy: the VM pointer and init args
 * go through Effigy.create, and heaps, class loaders, threads, monitors and compiled methods go
 * through EffigyProxyIterator.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaVMInitArgs;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.java.JavaRuntimeProxy;
import com.ibm.dtfj.sov.java.ProxyFactory;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;

import java.util.Iterator;

/**
 * Wraps the JavaRuntimeProxy built over the Jvm structure at the data object's address. Results that
 * are proxies are wrapped in effigies; values and CorruptData elements pass through.
 */
public abstract class JavaRuntimeEffigy extends Effigy implements JavaRuntime
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaRuntimeProxy";

	protected JavaRuntimeProxy myproxy;
	public JavaRuntimeProxy getProxy() {return myproxy;}

	public JavaRuntimeEffigy(DataObject dobj, AddressSpaceProxy context)
	{
		super(dobj, context);
		// The factory builds the proxy from the same DataObject and context just given to the base
		// class. If it yields null, construction fails instead of leaving myproxy empty.
		myproxy = (JavaRuntimeProxy)ProxyFactory.getProxy("JavaRuntimeProxy", dobj, context);
		if (myproxy == null) throw new NullPointerException("JavaRuntimeEffigy Constructor: proxy is null.");
	}

	/**
	 * Tells the runtime which process it lives in and the address of its Jvm structure.
	 */
	public void setProcessAndJVM(ImageProcessProxy process, long jvm)
	{
		((JavaRuntimeProxyImpl)myproxy).setProcessAndJVM(process, jvm);
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}

	public ImagePointer getJavaVM() throws CorruptDataException
	{
		return (ImagePointer)Effigy.create("ImagePointerEffigy", myproxy.getJavaVM(), context, context.getPlatformName());
	}

	public String getVersion() throws CorruptDataException
	{
		return myproxy.getVersion();
	}

	public JavaVMInitArgs getJavaVMInitArgs() throws DataUnavailable, CorruptDataException
	{
		// The proxy's DataUnavailable or CorruptDataException surfaces before Effigy.create is
		// reached with the JavaVMInitArgsEffigy name.
		return (JavaVMInitArgs)Effigy.create("JavaVMInitArgsEffigy", myproxy.getJavaVMInitArgs(), context, context.getPlatformName());
	}

	public Iterator getHeaps()
	{
		return new EffigyProxyIterator("JavaHeapEffigy", myproxy.getHeaps(), context, context.getPlatformName());
	}

	public Iterator getJavaClassLoaders()
	{
		return new EffigyProxyIterator("JavaClassLoaderEffigy", myproxy.getJavaClassLoaders(), context, context.getPlatformName());
	}

	public Iterator getThreads()
	{
		return new EffigyProxyIterator("JavaThreadEffigy", myproxy.getThreads(), context, context.getPlatformName());
	}

	public Iterator getMonitors()
	{
		return new EffigyProxyIterator("JavaMonitorEffigy", myproxy.getMonitors(), context, context.getPlatformName());
	}

	public Iterator getCompiledMethods()
	{
		return new EffigyProxyIterator("JavaMethodEffigy", myproxy.getCompiledMethods(), context, context.getPlatformName());
	}

	public byte[] getTraceHeader() throws MemoryAccessException
	{
		// The trace header bytes and trace buffers come straight from the proxy. getTraceBuffer
		// forwards the buffer name and formatted flag and returns whatever object the proxy
		// produces.
		return myproxy.getTraceHeader();
	}

	public Object getTraceBuffer(String name, boolean formatted) throws CorruptDataException
	{
		return myproxy.getTraceBuffer(name, formatted);
	}
}
