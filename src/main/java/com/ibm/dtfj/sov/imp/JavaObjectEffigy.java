/*
 * Adapts a JavaObjectProxy to the JavaObject interface. The class and the ID pointer go through
 * Effigy.create with the context's platform name. Size, hash code, array queries, array copying
 * and the heap and lock attribute strings are answered by the proxy directly, with its exceptions
 * passed through.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;

/**
 * Wraps a JavaObjectProxy. Results that are proxies are wrapped in effigies; sections, values and
 * CorruptData elements pass through.
 */
public abstract class JavaObjectEffigy extends Effigy implements JavaObject
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaObjectProxy";

	protected JavaObjectProxy myproxy;
	public JavaObjectProxy getProxy() {return myproxy;}

	public JavaObjectEffigy(JavaObjectProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("JavaObjectEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}

	public JavaClass getJavaClass() throws CorruptDataException
	{
		// The proxy call runs first, so a CorruptDataException it throws stops the method before
		// any effigy is built.
		return (JavaClass)Effigy.create("JavaClassEffigy", myproxy.getJavaClass(), context, context.getPlatformName());
	}

	public ImagePointer getID()
	{
		return (ImagePointer)Effigy.create("ImagePointerEffigy", myproxy.getID(), context, context.getPlatformName());
	}

	public long getSize()
	{
		return myproxy.getSize();
	}

	public long getHashcode() throws DataUnavailable, CorruptDataException
	{
		return myproxy.getHashcode();
	}

	public boolean isArray() throws CorruptDataException
	{
		return myproxy.isArray();
	}

	public int getArraySize() throws CorruptDataException
	{
		return myproxy.getArraySize();
	}

	public void arraycopy(int srcStart, Object dst, int dstStart, int length) throws CorruptDataException, MemoryAccessException
	{
		// srcStart, dst, dstStart and length go to the proxy unchecked. Any range or
		// destination-type rule, and any MemoryAccessException or CorruptDataException, comes from
		// the proxy's arraycopy.
		myproxy.arraycopy(srcStart, dst, dstStart, length);
	}

	public String getHeapAttributes() throws CorruptDataException
	{
		return myproxy.getHeapAttributes();
	}

	public String getLockAttributes()
	{
		return myproxy.getLockAttributes();
	}
}
