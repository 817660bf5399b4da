/*
 * Presents a JavaFieldProxy through the JavaField interface. Name, signature and modifiers pass
 * through. The declaring class is wrapped as a JavaClassEffigy with this effigy's context and its
 * platform name. Field values are read by the proxy and returned as it gives them.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaFieldProxy;

/**
 * Wraps a JavaFieldProxy. Results that are proxies are wrapped in effigies; sections, values and
 * CorruptData elements pass through.
 */
public abstract class JavaFieldEffigy extends Effigy implements JavaField
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaFieldProxy";

	protected JavaFieldProxy myproxy;
	public JavaFieldProxy getProxy() {return myproxy;}

	public JavaFieldEffigy(JavaFieldProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("JavaFieldEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}

	public String getName()
	{
		return myproxy.getName();
	}

	public String getSignature()
	{
		return myproxy.getSignature();
	}

	public int getModifiers()
	{
		return myproxy.getModifiers();
	}

	public JavaClass getDeclaringClass()
	{
		// Wrapping keeps the declaring class on the same context and platform as the field.
		return (JavaClass)Effigy.create("JavaClassEffigy", myproxy.getDeclaringClass(), context, context.getPlatformName());
	}

	public Object get(JavaObject object) throws CorruptDataException, MemoryAccessException
	{
		// The JavaObject is handed to the proxy just as the caller gave it, and the value comes
		// back unwrapped, as the proxy produced it.
		return myproxy.get(object);
	}

	public String getString(JavaObject object) throws CorruptDataException, MemoryAccessException
	{
		return myproxy.getString(object);
	}
}
