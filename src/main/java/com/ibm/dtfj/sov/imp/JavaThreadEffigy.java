package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

/**
 * Wraps a JavaThreadProxy. The members of the JavaThread interface are delegated to the proxy by the Java
 * runtime model; here is only what the proxies use: the proxy behind the effigy.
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
}
