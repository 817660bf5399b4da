/*
 * Wraps an iterator of proxy items and turns each item into an effigy object built by
 * Effigy.create, whose class is chosen from the platform and effigy name. The constructor loads
 * that class by reflection and reads its optional static ProxyClassName and MaptoLocator string
 * fields. If loading or reading fails, the wrapped iterator is replaced by a one-element iterator
 * holding the exception message. next returns CorruptData and String items unchanged, so such a
 * message reaches the caller as a String.
 */
package com.ibm.dtfj.sov;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Vector;

public class EffigyProxyIterator implements Iterator {
	private String effigyClassName;
	private Iterator proxy;
	private AddressSpaceProxy context;
	/**
	 * Static, so the prefix is computed once and shared by every instance.
	 */
	private static String packageNameDot = null;
	private Class eclass;
	private Field field;
	private String proxyClassName = null;
	private String mapTo = null;
	private String platform = null;
	private boolean isObject;
	
	private void setPackageName() {
		if (packageNameDot == null) {
			packageNameDot = this.getClass().getPackage().getName();
			// Keeps the text up to and including the last dot, so "com.ibm.dtfj.sov" becomes
			// "com.ibm.dtfj.".
			packageNameDot = packageNameDot.substring(0, packageNameDot.lastIndexOf('.') + 1);
		}
	}
	
	public EffigyProxyIterator(String effigyClass, Iterator proxy, AddressSpaceProxy context, String platform) {
		if (effigyClass == null) {
			throw new NullPointerException("EffigyProxyIterator Constructor: effigyClass is null.");
		}
		if (proxy == null) {
			throw new NullPointerException("EffigyProxyIterator Constructor: proxy is null.");
		}
		setPackageName();
		this.proxy = proxy;
		this.context = context;
		this.platform = platform;
		// For example, platform "p" and "JavaObjectEffigy" give
		// "com.ibm.dtfj.sov.imp.p.JavaObjectEffigy".
		this.effigyClassName = packageNameDot + "sov.imp." + platform + "." + effigyClass;
		isObject = effigyClass.equals("JavaObjectEffigy");
		try {
			eclass = Class.forName(effigyClassName);
			try {
				field = eclass.getField("ProxyClassName");
				proxyClassName = (String)field.get(null);
			} catch (SecurityException e) {
				this.proxy = badProxy(e);
			} catch (NoSuchFieldException e) {
				// A class without this field is not an error, and proxyClassName stays null.
				field = null;
			} catch (IllegalArgumentException e) {
				this.proxy = badProxy(e);
			} catch (IllegalAccessException e) {
				this.proxy = badProxy(e);
			}
			try {
				field = eclass.getField("MaptoLocator");
				mapTo = (String)field.get(null);
			} catch (SecurityException e) {
				this.proxy = badProxy(e);
			} catch (NoSuchFieldException e) {
				mapTo = null;
			} catch (IllegalArgumentException e) {
				this.proxy = badProxy(e);
			} catch (IllegalAccessException e) {
				this.proxy = badProxy(e);
			}
		} catch (ClassNotFoundException e) {
			this.proxy = badProxy(e);
		}
	}

	Iterator badProxy(Exception e) {
		Vector badProxy = new Vector();
		badProxy.add(e.getMessage());
		return badProxy.iterator();
	}
	
	public boolean hasNext() {
		return proxy.hasNext();		
	}

	public Object next() {
		try {
			Object nextObj = proxy.next();
			if (nextObj instanceof CorruptData || nextObj instanceof String) {
				return nextObj;
			} else {
				if (mapTo == null) {
					return Effigy.create(effigyClassName, nextObj, context, platform);
				} else {
					// When a mapto locator is present, each item must be a Long, or the cast
					// fails.
					return Effigy.create(effigyClassName, (Long)nextObj, context, platform);
				}
			}
		} catch (CorruptDataException e) {
			// Corrupt data raised while creating the effigy is returned as the element, not
			// thrown.
			return e.getCorruptData();
		}
	}

	public void remove() {
		proxy.remove();		
	}

}
