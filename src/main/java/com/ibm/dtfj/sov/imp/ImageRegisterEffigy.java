/*
 * Presents an ImageRegisterProxy through the ImageRegister interface. Name and value come straight
 * from the proxy, and equality and hashing follow it.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImageRegister;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageRegisterProxy;

/**
 * Wraps an ImageRegisterProxy.
 */
public abstract class ImageRegisterEffigy extends Effigy implements ImageRegister
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.image.ImageRegisterProxy";

	protected ImageRegisterProxy myproxy;
	public ImageRegisterProxy getProxy() {return myproxy;}

	public ImageRegisterEffigy(ImageRegisterProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("ImageRegisterEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	/**
	 * Unwraps another ImageRegisterEffigy first, so equality is that of the proxies.
	 */
	public boolean equals(Object obj) {return myproxy.equals(obj instanceof ImageRegisterEffigy ? ((ImageRegisterEffigy)obj).getProxy() : obj);}

	public String getName() throws CorruptDataException {return myproxy.getName();}
	/**
	 * The value is the Long the proxy boxed at construction, returned as a Number; a caller that
	 * needs the raw bits can use longValue().
	 */
	public Number getValue() throws CorruptDataException {return myproxy.getValue();}
}
