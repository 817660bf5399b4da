package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaStackFrameProxy;

/**
 * Wraps a JavaStackFrameProxy. The members of the JavaStackFrame interface are delegated to the proxy by the Java
 * runtime model; here is only what the proxies use: the proxy behind the effigy.
 */
public abstract class JavaStackFrameEffigy extends Effigy implements JavaStackFrame
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaStackFrameProxy";

	protected JavaStackFrameProxy myproxy;
	public JavaStackFrameProxy getProxy() {return myproxy;}

	public JavaStackFrameEffigy(JavaStackFrameProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("JavaStackFrameEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}
}
