package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaFieldProxy;

/**
 * Wraps a JavaFieldProxy. The members of the JavaField interface are delegated to the proxy by the Java
 * runtime model; here is only what the proxies use: the proxy behind the effigy.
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
}
