/*
 * Adapts a JavaMethodProxy to the JavaMethod interface. Name, signature and modifiers come
 * straight from the proxy, while the declaring class goes through Effigy.create with the name
 * JavaClassEffigy and the context's platform name.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaMethodProxy;

import java.util.Iterator;

/**
 * Wraps a JavaMethodProxy. Results that are proxies are wrapped in effigies; sections, values and
 * CorruptData elements pass through.
 */
public abstract class JavaMethodEffigy extends Effigy implements JavaMethod
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaMethodProxy";

	protected JavaMethodProxy myproxy;
	public JavaMethodProxy getProxy() {return myproxy;}

	public JavaMethodEffigy(JavaMethodProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("JavaMethodEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}

	public String getName() throws CorruptDataException
	{
		return myproxy.getName();
	}

	public String getSignature() throws CorruptDataException
	{
		return myproxy.getSignature();
	}

	public int getModifiers() throws CorruptDataException
	{
		return myproxy.getModifiers();
	}

	public JavaClass getDeclaringClass() throws CorruptDataException, DataUnavailable
	{
		// The proxy's getDeclaringClass is evaluated as an argument to Effigy.create. Its
		// DataUnavailable or CorruptDataException therefore propagates before any wrapping
		// happens.
		return (JavaClass)Effigy.create("JavaClassEffigy", myproxy.getDeclaringClass(), context, context.getPlatformName());
	}

	public Iterator getBytecodeSections()
	{
		// The bytecode and compiled section iterators are returned as the proxy gives them, not
		// wrapped in EffigyProxyIterator, so their elements keep the proxy layer's types.
		return myproxy.getBytecodeSections();
	}

	public Iterator getCompiledSections()
	{
		return myproxy.getCompiledSections();
	}
}
