/*
 * Presents a heap from the proxy layer through the JavaHeap interface. Each JavaHeap method calls
 * the held JavaHeapProxy, and getObjects wraps the proxy's object iterator in an
 * EffigyProxyIterator built from the address-space context given to the constructor.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaHeapProxy;

import java.util.Iterator;

/**
 * Wraps a JavaHeapProxy. Results that are proxies are wrapped in effigies; sections, values and
 * CorruptData elements pass through.
 */
public abstract class JavaHeapEffigy extends Effigy implements JavaHeap
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaHeapProxy";

	protected JavaHeapProxy myproxy;
	public JavaHeapProxy getProxy() {return myproxy;}

	public JavaHeapEffigy(JavaHeapProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		// Java requires super(context) to run first, so this null check comes after the base class
		// has taken the context. A null proxy still fails at construction rather than on the first
		// delegated call.
		if (myproxy == null) throw new NullPointerException("JavaHeapEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}

	public String getName()
	{
		return myproxy.getName();
	}

	public Iterator getSections()
	{
		return myproxy.getSections();
	}

	public Iterator getObjects()
	{
		return new EffigyProxyIterator("JavaObjectEffigy", myproxy.getObjects(), context, context.getPlatformName());
	}
}
