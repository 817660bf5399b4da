package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;

/**
 * Wraps a JavaObjectProxy. The members of the JavaObject interface are delegated to the proxy by the Java
 * runtime model; here is only what the proxies use: the proxy behind the effigy.
 */
public abstract class JavaObjectEffigy extends Effigy implements JavaObject
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaObjectProxy";

	protected JavaObjectProxy myproxy;
	public JavaObjectProxy getProxy() {return myproxy;}

	public JavaObjectEffigy(JavaObjectProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("JavaObjectEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}
}
