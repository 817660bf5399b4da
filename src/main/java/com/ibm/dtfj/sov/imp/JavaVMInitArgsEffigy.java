package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.java.JavaVMInitArgs;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaVMInitArgsProxy;

/**
 * Wraps a JavaVMInitArgsProxy. The members of the JavaVMInitArgs interface are delegated to the proxy by the Java
 * runtime model; here is only what the proxies use: the proxy behind the effigy.
 */
public abstract class JavaVMInitArgsEffigy extends Effigy implements JavaVMInitArgs
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaVMInitArgsProxy";

	protected JavaVMInitArgsProxy myproxy;
	public JavaVMInitArgsProxy getProxy() {return myproxy;}

	public JavaVMInitArgsEffigy(JavaVMInitArgsProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("JavaVMInitArgsEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}
}
