/*
 * Presents an ImageProxy through the Image interface. The system, processor, memory and time
 * queries delegate straight to the proxy. Address spaces are handed to EffigyProxyIterator with
 * the ImageAddressSpaceEffigy class name. The platform name for those effigies comes from the
 * proxy rather than from the context.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.image.ImageProxyImpl;

import java.util.Iterator;

/**
 * Wraps an ImageProxy. The image has no address space of its own (its context is null), so the
 * platform of the effigies it hands out comes from the proxy's system type.
 */
public abstract class ImageEffigy extends Effigy implements Image
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.image.ImageProxy";

	protected ImageProxy myproxy;
	public ImageProxy getProxy() {return myproxy;}

	public ImageEffigy(ImageProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("ImageEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	/**
	 * Compares proxies, unwrapping another ImageEffigy first, so two effigies over the same proxy
	 * are equal; hashCode also comes from the proxy, so it agrees with this.
	 */
	public boolean equals(Object obj) {return myproxy.equals(obj instanceof ImageEffigy ? ((ImageEffigy)obj).getProxy() : obj);}

	private String getPlatformName()
	{
		// The proxy must be an ImageProxyImpl, or the cast throws ClassCastException. That class
		// lowercases the system type and turns "z/OS" into "zos"; for example "Linux" gives
		// "linux".
		return ((ImageProxyImpl)myproxy).getPlatformName();
	}

	public Iterator getAddressSpaces()
	{
		return new EffigyProxyIterator("ImageAddressSpaceEffigy", myproxy.getAddressSpaces(), context, getPlatformName());
	}

	public String getProcessorType() throws DataUnavailable, CorruptDataException {return myproxy.getProcessorType();}
	public String getProcessorSubType() throws DataUnavailable, CorruptDataException {return myproxy.getProcessorSubType();}
	public int getProcessorCount() throws DataUnavailable {return myproxy.getProcessorCount();}
	public String getSystemType() throws DataUnavailable, CorruptDataException {return myproxy.getSystemType();}
	public String getSystemSubType() throws DataUnavailable, CorruptDataException {return myproxy.getSystemSubType();}
	public long getInstalledMemory() throws DataUnavailable {return myproxy.getInstalledMemory();}
	public long getCreationTime() throws DataUnavailable {return myproxy.getCreationTime();}
}
