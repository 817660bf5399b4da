package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaMonitorProxy;

/**
 * Wraps a JavaMonitorProxy. The members of the JavaMonitor interface are delegated to the proxy by the Java
 * runtime model; here is only what the proxies use: the proxy behind the effigy.
 */
public abstract class JavaMonitorEffigy extends Effigy implements JavaMonitor
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaMonitorProxy";

	protected JavaMonitorProxy myproxy;
	public JavaMonitorProxy getProxy() {return myproxy;}

	public JavaMonitorEffigy(JavaMonitorProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("JavaMonitorEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}
}
