package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.java.JavaRuntimeProxy;
import com.ibm.dtfj.sov.java.ProxyFactory;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;

/**
 * Wraps the JavaRuntimeProxy built over the Jvm structure at the data object's address. The
 * members of the JavaRuntime interface are delegated to the proxy by the Java runtime model; here
 * is only what the readers use.
 */
public abstract class JavaRuntimeEffigy extends Effigy implements JavaRuntime
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaRuntimeProxy";

	protected JavaRuntimeProxy myproxy;
	public JavaRuntimeProxy getProxy() {return myproxy;}

	public JavaRuntimeEffigy(DataObject dobj, AddressSpaceProxy context)
	{
		super(dobj, context);
		myproxy = (JavaRuntimeProxy)ProxyFactory.getProxy("JavaRuntimeProxy", dobj, context);
		if (myproxy == null) throw new NullPointerException("JavaRuntimeEffigy Constructor: proxy is null.");
	}

	/**
	 * Tells the runtime which process it lives in and the address of its Jvm structure.
	 */
	public void setProcessAndJVM(ImageProcessProxy process, long jvm)
	{
		((JavaRuntimeProxyImpl)myproxy).setProcessAndJVM(process, jvm);
	}

	public int hashCode() {return myproxy.hashCode();}
	public boolean equals(Object obj) {return myproxy.equals(obj);}
}
