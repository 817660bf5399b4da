/*
 * Adapts a JavaMonitorProxy to the JavaMonitor interface. The identifier pointer, monitored object
 * and owning thread go through Effigy.create, and the two waiter lists go through
 * EffigyProxyIterator. Each wrapper is given an effigy type name plus the platform name of the
 * address-space context, while the name is returned unwrapped.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaMonitorProxy;

import java.util.Iterator;

/**
 * Wraps a JavaMonitorProxy. Results that are proxies are wrapped in effigies; sections, values and
 * CorruptData elements pass through.
 */
public abstract class JavaMonitorEffigy extends Effigy implements JavaMonitor
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaMonitorProxy";

	protected JavaMonitorProxy myproxy;
	public JavaMonitorProxy getProxy() {return myproxy;}

	public JavaMonitorEffigy(JavaMonitorProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("JavaMonitorEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}

	public String getName() throws CorruptDataException
	{
		return myproxy.getName();
	}

	public ImagePointer getID()
	{
		return (ImagePointer)Effigy.create("ImagePointerEffigy", myproxy.getID(), context, context.getPlatformName());
	}

	public JavaObject getObject()
	{
		return (JavaObject)Effigy.create("JavaObjectEffigy", myproxy.getObject(), context, context.getPlatformName());
	}

	public JavaThread getOwner() throws CorruptDataException
	{
		// A CorruptDataException from the proxy's getOwner reaches the caller before Effigy.create
		// runs.
		return (JavaThread)Effigy.create("JavaThreadEffigy", myproxy.getOwner(), context, context.getPlatformName());
	}

	public Iterator getEnterWaiters()
	{
		// Enter waiters and notify waiters come from separate proxy iterators. Both are wrapped
		// with the JavaThreadEffigy name, so neither list is merged with the other.
		return new EffigyProxyIterator("JavaThreadEffigy", myproxy.getEnterWaiters(), context, context.getPlatformName());
	}

	public Iterator getNotifyWaiters()
	{
		return new EffigyProxyIterator("JavaThreadEffigy", myproxy.getNotifyWaiters(), context, context.getPlatformName());
	}
}
