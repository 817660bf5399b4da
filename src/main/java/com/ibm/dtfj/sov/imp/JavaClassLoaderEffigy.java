/*
 * Presents a JavaClassLoaderProxy through the JavaClassLoader interface. Each result is a proxy
 * and is wrapped: the defined and cached classes through EffigyProxyIterator, and the found class
 * and the loader object through Effigy.create. All of them use this effigy's context and its
 * platform name.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaClassLoaderProxy;

import java.util.Iterator;

/**
 * Wraps a JavaClassLoaderProxy. Results that are proxies are wrapped in effigies; sections, values and
 * CorruptData elements pass through.
 */
public abstract class JavaClassLoaderEffigy extends Effigy implements JavaClassLoader
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaClassLoaderProxy";

	protected JavaClassLoaderProxy myproxy;
	public JavaClassLoaderProxy getProxy() {return myproxy;}

	public JavaClassLoaderEffigy(JavaClassLoaderProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("JavaClassLoaderEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}

	public Iterator getDefinedClasses()
	{
		// Defined and cached classes both become JavaClassEffigy instances; the two calls differ
		// only in which iterator the proxy returns.
		return new EffigyProxyIterator("JavaClassEffigy", myproxy.getDefinedClasses(), context, context.getPlatformName());
	}

	public Iterator getCachedClasses()
	{
		return new EffigyProxyIterator("JavaClassEffigy", myproxy.getCachedClasses(), context, context.getPlatformName());
	}

	public JavaClass findClass(String name) throws CorruptDataException
	{
		// The name goes to the proxy unchanged, and whatever the proxy finds is wrapped as a
		// JavaClassEffigy.
		return (JavaClass)Effigy.create("JavaClassEffigy", myproxy.findClass(name), context, context.getPlatformName());
	}

	public JavaObject getObject() throws CorruptDataException
	{
		return (JavaObject)Effigy.create("JavaObjectEffigy", myproxy.getObject(), context, context.getPlatformName());
	}
}
