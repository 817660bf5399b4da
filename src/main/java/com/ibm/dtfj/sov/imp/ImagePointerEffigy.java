package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImageAddressSpace;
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
		return myproxy.equals(obj instanceof ImagePointerEffigy ? ((ImagePointerEffigy)obj).getProxy() : obj);
	}

	private ImagePointer wrap(ImagePointerProxy pointer)
	{
		return (ImagePointer)Effigy.create("ImagePointerEffigy", pointer, context, context.getPlatformName());
	}

	public long getAddress() {return myproxy.getAddress();}

	public ImageAddressSpace getAddressSpace()
	{
		return (ImageAddressSpace)Effigy.create("ImageAddressSpaceEffigy", myproxy.getAddressSpace(), context, context.getPlatformName());
	}

	public ImagePointer add(long offset) {return wrap(myproxy.add(offset));}
	public ImagePointer getPointerAt(long index) throws MemoryAccessException, CorruptDataException {return wrap(myproxy.getPointerAt(index));}
	public long getLongAt(long index) throws MemoryAccessException, CorruptDataException {return myproxy.getLongAt(index);}
	public int getIntAt(long index) throws MemoryAccessException, CorruptDataException {return myproxy.getIntAt(index);}
	public short getShortAt(long index) throws MemoryAccessException, CorruptDataException {return myproxy.getShortAt(index);}
	public byte getByteAt(long index) throws MemoryAccessException, CorruptDataException {return myproxy.getByteAt(index);}
	public float getFloatAt(long index) throws MemoryAccessException, CorruptDataException {return myproxy.getFloatAt(index);}
	public double getDoubleAt(long index) throws MemoryAccessException, CorruptDataException {return myproxy.getDoubleAt(index);}
	public String getStringAt(long index) throws MemoryAccessException, CorruptDataException {return myproxy.getStringAt(index);}

	public boolean isExecutable() throws DataUnavailable {throw new DataUnavailable("memory properties are not recorded");}
	public boolean isReadOnly() throws DataUnavailable {throw new DataUnavailable("memory properties are not recorded");}
	public boolean isShared() throws DataUnavailable {throw new DataUnavailable("memory properties are not recorded");}

	public String toString() {return myproxy.toString();}
}
