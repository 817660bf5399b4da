/*
 * Presents an ImageSymbolProxy through the ImageSymbol interface. The name passes through, and the
 * address, an ImagePointerProxy, is wrapped in an ImagePointerEffigy with this effigy's context
 * and its platform name.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSymbol;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageSymbolProxy;

/**
 * Wraps an ImageSymbolProxy.
 */
public abstract class ImageSymbolEffigy extends Effigy implements ImageSymbol
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.image.ImageSymbolProxy";

	protected ImageSymbolProxy myproxy;
	public ImageSymbolProxy getProxy() {return myproxy;}

	public ImageSymbolEffigy(ImageSymbolProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("ImageSymbolEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	/**
	 * Unwraps another ImageSymbolEffigy before comparing, so equality and the delegated hashCode
	 * both follow the proxy.
	 */
	public boolean equals(Object obj) {return myproxy.equals(obj instanceof ImageSymbolEffigy ? ((ImageSymbolEffigy)obj).getProxy() : obj);}

	public String getName() throws CorruptDataException {return myproxy.getName();}

	public ImagePointer getAddress()
	{
		// The symbol proxy keeps one address object, so each call wraps that same pointer proxy in
		// a new effigy.
		return (ImagePointer)Effigy.create("ImagePointerEffigy", myproxy.getAddress(), context, context.getPlatformName());
	}
}
