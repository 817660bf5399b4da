package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaLocationProxy;

/**
 * Wraps a JavaLocationProxy. The members of the JavaLocation interface are delegated to the proxy by the Java
 * runtime model; here is only what the proxies use: the proxy behind the effigy.
 */
public abstract class JavaLocationEffigy extends Effigy implements JavaLocation
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaLocationProxy";

	protected JavaLocationProxy myproxy;
	public JavaLocationProxy getProxy() {return myproxy;}

	public JavaLocationEffigy(JavaLocationProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("JavaLocationEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}
}
