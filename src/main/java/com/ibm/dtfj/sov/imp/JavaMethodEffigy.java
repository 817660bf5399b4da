package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaMethodProxy;

/**
 * Wraps a JavaMethodProxy. The members of the JavaMethod interface are delegated to the proxy by the Java
 * runtime model; here is only what the proxies use: the proxy behind the effigy.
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
}
