/*
 * Adapts a JavaStackFrameProxy to the JavaStackFrame interface. Both the base pointer and the
 * location go through Effigy.create, named by effigy type and given the platform name of the
 * address-space context.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaStackFrameProxy;

/**
 * Wraps a JavaStackFrameProxy. Results that are proxies are wrapped in effigies; sections, values and
 * CorruptData elements pass through.
 */
public abstract class JavaStackFrameEffigy extends Effigy implements JavaStackFrame
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaStackFrameProxy";

	protected JavaStackFrameProxy myproxy;
	public JavaStackFrameProxy getProxy() {return myproxy;}

	public JavaStackFrameEffigy(JavaStackFrameProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("JavaStackFrameEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}

	public ImagePointer getBasePointer()
	{
		return (ImagePointer)Effigy.create("ImagePointerEffigy", myproxy.getBasePointer(), context, context.getPlatformName());
	}

	public JavaLocation getLocation() throws CorruptDataException
	{
		// Only getLocation declares CorruptDataException; the proxy's exception surfaces before
		// Effigy.create is reached.
		return (JavaLocation)Effigy.create("JavaLocationEffigy", myproxy.getLocation(), context, context.getPlatformName());
	}
}
