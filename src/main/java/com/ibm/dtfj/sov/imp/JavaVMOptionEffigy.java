/*
 * Wraps a JavaVMOptionProxy as a JavaVMOption. Equality and hashing are delegated to the proxy.
 * The option string and the extra-info pointer are read from the proxy on first request and then
 * cached. The platform subclass adds only a constructor.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaVMOption;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaVMOptionProxy;

public abstract class JavaVMOptionEffigy extends Effigy implements JavaVMOption 
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaVMOptionProxy";
	
	protected JavaVMOptionProxy myproxy;
	public JavaVMOptionProxy getProxy() {return myproxy;}
	
	public JavaVMOptionEffigy(JavaVMOptionProxy proxy, AddressSpaceProxy context)
	{
		super(context); 
		myproxy = proxy;
		// This check runs after super(context), because Java requires that call first, so a null
		// proxy still fails construction.
		if (myproxy == null) throw new NullPointerException("JavaVMOptionEffigy Constructor: proxy is null.");
	}
	
	public int hashCode() {return myproxy.hashCode();}
	/**
	 * An effigy equals another effigy with an equal proxy, or the bare proxy itself; hashCode
	 * delegates to the proxy to match both cases.
	 */
	public boolean equals(Object obj) {return (obj instanceof JavaVMOptionEffigy) ? myproxy.equals(((JavaVMOptionEffigy)obj).getProxy()) : myproxy.equals(obj);}
	
	protected StructuredDataLocator MyDataLocator = null;
	
	private ImagePointerEffigy myExtraInfo= null;
	
	public ImagePointer getExtraInfo() throws CorruptDataException,	DataUnavailable 
	{
		if (myExtraInfo==null) myExtraInfo = (ImagePointerEffigy)com.ibm.dtfj.sov.Effigy.create("ImagePointerEffigy", myproxy.getExtraInfo(), context, context.getPlatformName());
		return myExtraInfo;

	}
	
	private String myOptionString = null;
	
	public String getOptionString() throws CorruptDataException,DataUnavailable 
	{
		// A null result is not cached, so the proxy is asked again on the next call.
		if (myOptionString==null) myOptionString = myproxy.getOptionString();
		return myOptionString;
	}

}
