/*
 * Presents an AddressSpaceProxy through the ImageAddressSpace interface by delegating each call to
 * the proxy. Only getPointer wraps its result, building an ImagePointerEffigy for the platform
 * named by the context; processes, sections and the current process come back from the proxy
 * unchanged.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;

import java.util.Iterator;

/**
 * Wraps an AddressSpaceProxy, which is also the context of this effigy. The readers hand out
 * processes as effigies already and sections as ImageSections, so those pass through.
 */
public abstract class ImageAddressSpaceEffigy extends Effigy implements ImageAddressSpace
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.image.AddressSpaceProxy";

	protected AddressSpaceProxy myproxy;
	public AddressSpaceProxy getProxy() {return myproxy;}

	public ImageAddressSpaceEffigy(AddressSpaceProxy proxy, AddressSpaceProxy context)
	{
		// Unlike the other effigies, this passes the proxy itself up as the context, so getPointer
		// takes the platform from this same address space; the context parameter is not used.
		super(proxy);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("ImageAddressSpaceEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}

	public ImageProcess getCurrentProcess() {return myproxy.getCurrentProcess();}
	public Iterator getProcesses() {return myproxy.getProcesses();}
	public Iterator getImageSections() {return myproxy.getImageSections();}

	public ImagePointer getPointer(long address)
	{
		return (ImagePointer)Effigy.create("ImagePointerEffigy", myproxy.getPointer(address), context, context.getPlatformName());
	}

	public String toString() {return myproxy.toString();}
}
