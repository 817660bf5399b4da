/*
 * Presents an ImageProcessProxy through the ImageProcess interface. Identity, command line,
 * environment, signal and pointer size delegate to the proxy as they are. The executable, the
 * libraries, the threads and the current thread are proxies, so each is wrapped using this
 * effigy's context and its platform name: single results through Effigy.create and iterators
 * through EffigyProxyIterator. The runtimes are returned unwrapped.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;

import java.util.Iterator;
import java.util.Properties;

/**
 * Wraps an ImageProcessProxy. The readers hand out the runtimes as effigies already, so they pass
 * through.
 */
public abstract class ImageProcessEffigy extends Effigy implements ImageProcess
{
	public static final String ProxyClassName = "com.ibm.dtfj.sov.image.ImageProcessProxy";

	protected ImageProcessProxy myproxy;
	public ImageProcessProxy getProxy() {return myproxy;}

	public ImageProcessEffigy(ImageProcessProxy proxy, AddressSpaceProxy context)
	{
		super(context);
		myproxy = proxy;
		if (myproxy == null) throw new NullPointerException("ImageProcessEffigy Constructor: proxy is null.");
	}

	public int hashCode() {return myproxy.hashCode();}
	/**
	 * Unwraps another ImageProcessEffigy before comparing, so two effigies over one proxy are
	 * equal; hashCode comes from the same proxy.
	 */
	public boolean equals(Object obj) {return myproxy.equals(obj instanceof ImageProcessEffigy ? ((ImageProcessEffigy)obj).getProxy() : obj);}

	public String getID() throws DataUnavailable, CorruptDataException {return myproxy.getID();}
	public String getCommandLine() throws DataUnavailable, CorruptDataException {return myproxy.getCommandLine();}
	public Properties getEnvironment() throws DataUnavailable, CorruptDataException {return myproxy.getEnvironment();}

	public ImageModule getExecutable() throws DataUnavailable, CorruptDataException
	{
		// The executable and each library both become ImageModuleEffigy instances, so callers get
		// the same kind of module from either path.
		return (ImageModule)Effigy.create("ImageModuleEffigy", myproxy.getExecutable(), context, context.getPlatformName());
	}

	public Iterator getLibraries() throws DataUnavailable, CorruptDataException
	{
		return new EffigyProxyIterator("ImageModuleEffigy", myproxy.getLibraries(), context, context.getPlatformName());
	}

	public Iterator getThreads()
	{
		// The proxy's iterator holds ImageThreadProxys or CorruptData. It goes to
		// EffigyProxyIterator together with the thread effigy class name.
		return new EffigyProxyIterator("ImageThreadEffigy", myproxy.getThreads(), context, context.getPlatformName());
	}

	public ImageThread getCurrentThread() throws CorruptDataException
	{
		return (ImageThread)Effigy.create("ImageThreadEffigy", myproxy.getCurrentThread(), context, context.getPlatformName());
	}

	/**
	 * The proxy's iterator is passed through unchanged, so its elements reach the caller without
	 * being wrapped.
	 */
	public Iterator getRuntimes() {return myproxy.getRuntimes();}
	public int getSignalNumber() throws DataUnavailable, CorruptDataException {return myproxy.getSignalNumber();}
	public String getSignalName() throws DataUnavailable, CorruptDataException {return myproxy.getSignalName();}
	public int getPointerSize() {return myproxy.getPointerSize();}
}
