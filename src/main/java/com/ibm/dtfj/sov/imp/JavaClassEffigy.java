/*
 * Presents a JavaClassProxy through the JavaClass interface. Name, modifiers and the array flag
 * pass through. Each result that is a proxy is wrapped using this effigy's context and that
 * context's platform name. Single results go through Effigy.create and collections through
 * EffigyProxyIterator, each with the effigy class name that fits what the proxy returns.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaClassProxy;

import java.util.Iterator;

/**
 * Wraps a JavaClassProxy. Results that are proxies are wrapped in effigies; sections, values and
 * CorruptData elements pass through.
 */
public abstract class JavaClassEffigy extends Effigy implements JavaClass
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaClassProxy";

	protected JavaClassProxy myproxy;
	public JavaClassProxy getProxy() {return myproxy;}

	public JavaClassEffigy(JavaClassProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("JavaClassEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}

	public String getName() throws CorruptDataException
	{
		return myproxy.getName();
	}

	public JavaClass getSuperclass() throws CorruptDataException
	{
		// The superclass, the component type and each interface all become JavaClassEffigy
		// instances, so moving between classes keeps to effigies of one platform.
		return (JavaClass)Effigy.create("JavaClassEffigy", myproxy.getSuperclass(), context, context.getPlatformName());
	}

	public Iterator getInterfaces()
	{
		return new EffigyProxyIterator("JavaClassEffigy", myproxy.getInterfaces(), context, context.getPlatformName());
	}

	public int getModifiers() throws CorruptDataException
	{
		return myproxy.getModifiers();
	}

	public boolean isArray() throws CorruptDataException
	{
		return myproxy.isArray();
	}

	public JavaClass getComponentType() throws CorruptDataException
	{
		return (JavaClass)Effigy.create("JavaClassEffigy", myproxy.getComponentType(), context, context.getPlatformName());
	}

	public JavaClassLoader getClassLoader() throws CorruptDataException
	{
		// The loader is wrapped as a JavaClassLoaderEffigy, and that effigy's own class lookups
		// wrap their results as JavaClassEffigy again.
		return (JavaClassLoader)Effigy.create("JavaClassLoaderEffigy", myproxy.getClassLoader(), context, context.getPlatformName());
	}

	public JavaObject getObject() throws CorruptDataException
	{
		return (JavaObject)Effigy.create("JavaObjectEffigy", myproxy.getObject(), context, context.getPlatformName());
	}

	public ImagePointer getID()
	{
		// The proxy's ID pointer is wrapped as an ImagePointerEffigy with this effigy's context
		// and platform.
		return (ImagePointer)Effigy.create("ImagePointerEffigy", myproxy.getID(), context, context.getPlatformName());
	}

	public Iterator getDeclaredFields()
	{
		// Fields become JavaFieldEffigy instances and methods become JavaMethodEffigy instances;
		// both iterators share this effigy's context.
		return new EffigyProxyIterator("JavaFieldEffigy", myproxy.getDeclaredFields(), context, context.getPlatformName());
	}

	public Iterator getDeclaredMethods()
	{
		return new EffigyProxyIterator("JavaMethodEffigy", myproxy.getDeclaredMethods(), context, context.getPlatformName());
	}
}
