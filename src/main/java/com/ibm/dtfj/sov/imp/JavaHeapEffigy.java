package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaHeapProxy;

/**
 * Wraps a JavaHeapProxy. The members of the JavaHeap interface are delegated to the proxy by the Java
 * runtime model; here is only what the proxies use: the proxy behind the effigy.
 */
public abstract class JavaHeapEffigy extends Effigy implements JavaHeap
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaHeapProxy";

	protected JavaHeapProxy myproxy;
	public JavaHeapProxy getProxy() {return myproxy;}

	public JavaHeapEffigy(JavaHeapProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("JavaHeapEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}
}
