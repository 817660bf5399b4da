/*
 * Builds proxy implementations by reflection. getProxy maps a proxy name to a class in the imp
 * subpackage and calls its constructor taking a DataObject and an AddressSpaceProxy. setImageType
 * accepts one image type and rejects every other. The constructor is private, so only this class
 * itself creates an instance.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ProxyFactory {

	private static String imageTypeName;

	private ProxyFactory() {
	}

	public static void setImageType(int imageType) throws UnsupportedFormatException {

		// Only type 1 is accepted; any other value, for example 2, throws an
		// UnsupportedFormatException whose message names that value.
		if (imageType == 1) {
			imageTypeName = "sov";
		} else {
			throw new UnsupportedFormatException("Can't generate proxies for image type " + imageType + ", check the version of jextract used to create sdff");
		}
	}

	/**
	 * The package comes from this class, so proxyName JavaThreadProxy resolves to
	 * com.ibm.dtfj.sov.java.imp.JavaThreadProxyImpl.
	 */
	public static Object getProxy(String proxyName, DataObject dobj,
			AddressSpaceProxy context) {
		// Call the relevant constructor
		String name = new ProxyFactory().getClass().getPackage().getName()
				+ ".imp." + proxyName + "Impl";
		try {
			Class o = Class.forName(name);
			Class co[] = { Class
					.forName("com.ibm.dtfj.sov.data.DataObject"), Class
					.forName("com.ibm.dtfj.sov.image.AddressSpaceProxy")
			};
			// getConstructor finds only public constructors, so the implementation must declare a
			// public one taking exactly these two types or the lookup throws.
			Constructor oc = o.getConstructor(co);
			Object aco[] = { dobj, context };
			return oc.newInstance(aco);
		} catch (Exception e) {
			// Runtime exceptions pass through unchanged. Checked ones, such as a missing class,
			// are wrapped with the cause kept, and when the constructor itself threw, that inner
			// exception's stack trace is printed to stderr.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			RuntimeException re = new RuntimeException(
					"Exception while trying to instantiate proxy \"" + name + "\"  " + e);
			re.initCause(e);
			// print the constructor's own exception as a diagnostic aid
			if (e instanceof InvocationTargetException) {
				((InvocationTargetException) e).getTargetException().printStackTrace(System.err);
			}
			throw re;
		}
	}
}
