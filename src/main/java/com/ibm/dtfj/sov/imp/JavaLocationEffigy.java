/*
 * Adapts a JavaLocationProxy to the JavaLocation interface. Address and method results are passed
 * to Effigy.create with a type name and the platform name of the context. File name, line number
 * and compilation level come straight from the proxy, and its exceptions propagate unchanged.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaLocationProxy;

/**
 * Wraps a JavaLocationProxy. Results that are proxies are wrapped in effigies; sections, values and
 * CorruptData elements pass through.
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

	public ImagePointer getAddress() throws CorruptDataException
	{
		// The proxy's pointer is handed to Effigy.create under the name ImagePointerEffigy. The
		// cast holds only if Effigy.create returns an ImagePointer for that name.
		return (ImagePointer)Effigy.create("ImagePointerEffigy", myproxy.getAddress(), context, context.getPlatformName());
	}

	public JavaMethod getMethod() throws CorruptDataException
	{
		return (JavaMethod)Effigy.create("JavaMethodEffigy", myproxy.getMethod(), context, context.getPlatformName());
	}

	public String getFilename() throws DataUnavailable, CorruptDataException
	{
		return myproxy.getFilename();
	}

	public int getLineNumber() throws DataUnavailable, CorruptDataException
	{
		return myproxy.getLineNumber();
	}

	public int getCompilationLevel() throws CorruptDataException
	{
		return myproxy.getCompilationLevel();
	}
}
