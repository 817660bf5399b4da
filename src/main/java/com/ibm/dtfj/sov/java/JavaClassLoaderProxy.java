/*
 * Declares the view of a class loader read from a dump: its cached and defined classes as
 * iterators, a lookup of one class by name, and its backing object.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;

import java.util.Iterator;

public interface JavaClassLoaderProxy {
	public Iterator getCachedClasses();
	/**
	 * Get classes defined by the class loader
	 * 
	 * @see com.ibm.dtfj.sov.java.imp.JavaClassLoaderProxyImpl#getDefinedClasses()
	 */
	public Iterator getDefinedClasses();
	public JavaClassProxy findClass(String name);
	public JavaObjectProxy getObject() throws CorruptDataException;
	
	public int hashCode();
	public boolean equals(Object other);
}
