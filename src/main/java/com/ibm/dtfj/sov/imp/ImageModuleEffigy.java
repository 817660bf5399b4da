/*
 * Presents an ImageModuleProxy through the ImageModule interface. The name and the sections come
 * from the proxy as they are. Symbols are handed to EffigyProxyIterator with the ImageSymbolEffigy
 * class name, the shared context and its platform name.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageModuleProxy;

import java.util.Iterator;

/**
 * Wraps an ImageModuleProxy. Sections are ImageSections already and pass through.
 */
public abstract class ImageModuleEffigy extends Effigy implements ImageModule
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.image.ImageModuleProxy";

	/**
	 * Never null once construction finishes, because the constructor throws NullPointerException
	 * otherwise.
	 */
	protected ImageModuleProxy myproxy;
	public ImageModuleProxy getProxy() {return myproxy;}

	public ImageModuleEffigy(ImageModuleProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("ImageModuleEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	/**
	 * Unwraps another ImageModuleEffigy to its proxy before comparing, so equality and the
	 * proxy-based hashCode both follow the proxy.
	 */
	public boolean equals(Object obj) {return myproxy.equals(obj instanceof ImageModuleEffigy ? ((ImageModuleEffigy)obj).getProxy() : obj);}

	public String getName() throws CorruptDataException {return myproxy.getName();}
	public Iterator getSections() {return myproxy.getSections();}

	public Iterator getSymbols()
	{
		return new EffigyProxyIterator("ImageSymbolEffigy", myproxy.getSymbols(), context, context.getPlatformName());
	}
}
