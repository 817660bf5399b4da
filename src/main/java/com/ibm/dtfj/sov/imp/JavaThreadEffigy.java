/*
 * Adapts a JavaThreadProxy to the JavaThread interface. Name, state and priority are returned from
 * the proxy as they are. The thread's object goes through Effigy.create and its stack frames
 * through EffigyProxyIterator, each using the context's platform name.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

import java.util.Iterator;

/**
 * Wraps a JavaThreadProxy. Results that are proxies are wrapped in effigies; sections, values and
 * CorruptData elements pass through.
 */
public abstract class JavaThreadEffigy extends Effigy implements JavaThread
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaThreadProxy";

	protected JavaThreadProxy myproxy;
	public JavaThreadProxy getProxy() {return myproxy;}

	public JavaThreadEffigy(JavaThreadProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("JavaThreadEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}

	public String getName() throws CorruptDataException
	{
		return myproxy.getName();
	}

	public int getState() throws CorruptDataException
	{
		return myproxy.getState();
	}

	public int getPriority() throws CorruptDataException
	{
		return myproxy.getPriority();
	}

	public JavaObject getObject() throws CorruptDataException
	{
		// The proxy's getObject is evaluated first, so its CorruptDataException propagates and no
		// effigy is created.
		return (JavaObject)Effigy.create("JavaObjectEffigy", myproxy.getObject(), context, context.getPlatformName());
	}

	public Iterator getStackFrames()
	{
		return new EffigyProxyIterator("JavaStackFrameEffigy", myproxy.getStackFrames(), context, context.getPlatformName());
	}
}
