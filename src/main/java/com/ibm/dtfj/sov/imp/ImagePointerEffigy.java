/*
 * Presents an ImagePointerProxy through the ImagePointer interface. The address and the typed
 * reads at an offset delegate to the proxy. getPointerAt is the one call whose result is a proxy,
 * so it is wrapped in a new ImagePointerEffigy built with this effigy's context and the context's
 * platform name.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;

/**
 * Wraps an ImagePointerProxy.
 */
public abstract class ImagePointerEffigy extends Effigy implements ImagePointer
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.image.ImagePointerProxy";

	protected ImagePointerProxy myproxy;
	public ImagePointerProxy getProxy() {return myproxy;}

	public ImagePointerEffigy(ImagePointerProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("ImagePointerEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj)
	{
		// Unwrapping another ImagePointerEffigy before comparing makes two effigies over equal
		// pointer proxies equal, which matches the delegated hashCode.
		return myproxy.equals(obj instanceof ImagePointerEffigy ? ((ImagePointerEffigy)obj).getProxy() : obj);
	}

	public long getAddress() {return myproxy.getAddress();}

	public ImagePointer getPointerAt(long index) throws MemoryAccessException, CorruptDataException
	{
		// The returned effigy gets the same context and platform as this one, so a chain of
		// getPointerAt calls keeps using one platform's effigy classes.
		return (ImagePointer)Effigy.create("ImagePointerEffigy", myproxy.getPointerAt(index), context, context.getPlatformName());
	}

	public long getLongAt(long index) throws MemoryAccessException, CorruptDataException {return myproxy.getLongAt(index);}
	public int getIntAt(long index) throws MemoryAccessException, CorruptDataException {return myproxy.getIntAt(index);}
	public short getShortAt(long index) throws MemoryAccessException, CorruptDataException {return myproxy.getShortAt(index);}
	public byte getByteAt(long index) throws MemoryAccessException, CorruptDataException {return myproxy.getByteAt(index);}
	public String getStringAt(long index) throws MemoryAccessException, CorruptDataException {return myproxy.getStringAt(index);}
}
