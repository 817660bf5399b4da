/*
 * Presents an ImageThreadProxy through the ImageThread interface. The ID, the stack sections and
 * the properties pass through from the proxy. The stack frames and registers are proxies, so their
 * iterators go to EffigyProxyIterator with the frame or register effigy class name, this effigy's
 * context and its platform name.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageThreadProxy;

import java.util.Iterator;
import java.util.Properties;

/**
 * Wraps an ImageThreadProxy. Stack sections are ImageSections already and pass through.
 */
public abstract class ImageThreadEffigy extends Effigy implements ImageThread
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.image.ImageThreadProxy";

	protected ImageThreadProxy myproxy;
	public ImageThreadProxy getProxy() {return myproxy;}

	public ImageThreadEffigy(ImageThreadProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("ImageThreadEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}

	public String getID() throws CorruptDataException {return myproxy.getID();}

	public Iterator getStackFrames() throws DataUnavailable
	{
		// The proxy's iterator yields ImageStackFrameProxys, which become ImageStackFrameEffigy
		// instances on this effigy's platform.
		return new EffigyProxyIterator("ImageStackFrameEffigy", myproxy.getStackFrames(), context, context.getPlatformName());
	}

	public Iterator getRegisters()
	{
		// The proxy yields ImageRegisterProxys or CorruptData, and both go to EffigyProxyIterator
		// in one iterator.
		return new EffigyProxyIterator("ImageRegisterEffigy", myproxy.getRegisters(), context, context.getPlatformName());
	}

	public Iterator getStackSections() {return myproxy.getStackSections();}
	public Properties getProperties() {return myproxy.getProperties();}
}
