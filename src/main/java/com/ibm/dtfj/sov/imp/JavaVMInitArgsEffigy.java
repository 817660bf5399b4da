/*
 * Adapts a JavaVMInitArgsProxy to the JavaVMInitArgs interface. Version and the
 * ignore-unrecognized flag come straight from the proxy, and options are wrapped through
 * EffigyProxyIterator with the JavaVMOptionEffigy name.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.java.JavaVMInitArgs;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaVMInitArgsProxy;

import java.util.Iterator;

/**
 * Wraps a JavaVMInitArgsProxy. Results that are proxies are wrapped in effigies; sections, values and
 * CorruptData elements pass through.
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
	/**
	 * Unlike the other effigies shown, equality first unwraps another JavaVMInitArgsEffigy to its
	 * proxy, so two effigies over equal proxies compare equal. Any other object is compared with
	 * the proxy as is.
	 */
	public boolean equals(Object obj) {return myproxy.equals(obj instanceof JavaVMInitArgsEffigy ? ((JavaVMInitArgsEffigy)obj).getProxy() : obj);}

	public int getVersion() throws DataUnavailable, CorruptDataException
	{
		return myproxy.getVersion();
	}

	public boolean getIgnoreUnrecognized() throws DataUnavailable, CorruptDataException
	{
		return myproxy.getIgnoreUnrecognized();
	}

	public Iterator getOptions() throws DataUnavailable
	{
		// DataUnavailable from the proxy's getOptions is thrown before the iterator is built.
		return new EffigyProxyIterator("JavaVMOptionEffigy", myproxy.getOptions(), context, context.getPlatformName());
	}
}
