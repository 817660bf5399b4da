/*
 * Presents an ImageStackFrameProxy through the ImageStackFrame interface. The procedure name
 * passes through. The procedure address and base pointer are wrapped in ImagePointerEffigy
 * instances with this effigy's context and its platform name.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageStackFrame;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageStackFrameProxy;

/**
 * Wraps an ImageStackFrameProxy.
 */
public abstract class ImageStackFrameEffigy extends Effigy implements ImageStackFrame
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.image.ImageStackFrameProxy";

	protected ImageStackFrameProxy myproxy;
	public ImageStackFrameProxy getProxy() {return myproxy;}

	public ImageStackFrameEffigy(ImageStackFrameProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("ImageStackFrameEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj instanceof ImageStackFrameEffigy ? ((ImageStackFrameEffigy)obj).getProxy() : obj);}

	public ImagePointer getProcedureAddress() throws CorruptDataException
	{
		// The proxy builds a fresh ImagePointerProxy from its program counter on every call, and
		// each call wraps it in a new effigy, so repeated calls return distinct objects.
		return (ImagePointer)Effigy.create("ImagePointerEffigy", myproxy.getProcedureAddress(), context, context.getPlatformName());
	}

	public ImagePointer getBasePointer() throws CorruptDataException
	{
		// Works like the procedure address, but is built from the frame's base pointer value.
		return (ImagePointer)Effigy.create("ImagePointerEffigy", myproxy.getBasePointer(), context, context.getPlatformName());
	}

	public String getProcedureName() throws CorruptDataException {return myproxy.getProcedureName();}
}
