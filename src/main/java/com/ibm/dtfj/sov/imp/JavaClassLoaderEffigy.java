package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaClassLoaderProxy;

/**
 * Wraps a JavaClassLoaderProxy. The members of the JavaClassLoader interface are delegated to the proxy by the Java
 * runtime model; here is only what the proxies use: the proxy behind the effigy.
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
}
