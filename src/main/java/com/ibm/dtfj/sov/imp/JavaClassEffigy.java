package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaClassProxy;

/**
 * Wraps a JavaClassProxy. The members of the JavaClass interface are delegated to the proxy by the Java
 * runtime model; here is only what the proxies use: the proxy behind the effigy.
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
}
