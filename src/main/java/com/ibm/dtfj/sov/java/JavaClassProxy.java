/*
 * Declares the view of one class read from a dump, linking to its superclass, interfaces,
 * component type, class loader and backing object. Fields, methods, constant pool entries and
 * references come back as untyped iterators. Several accessors declare CorruptDataException for
 * data that cannot be read.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.ImagePointerProxy;

import java.util.Iterator;

public interface JavaClassProxy {
	public String getName() throws CorruptDataException;
	public JavaClassProxy getComponentType() throws IllegalArgumentException, CorruptDataException;
	public Iterator getInterfaces();
	public ImagePointerProxy getID();
	public Iterator getDeclaredFields();
	public Iterator getDeclaredMethods();
	public Iterator getConstantPoolReferences();
	public boolean isArray() throws CorruptDataException;
	public JavaObjectProxy getObject() throws CorruptDataException;
	public JavaClassProxy getSuperclass() throws CorruptDataException;
	public int getModifiers() throws CorruptDataException;
	public JavaClassLoaderProxy getClassLoader() throws CorruptDataException;
	/**
	 * @see com.ibm.dtfj.java.JavaClass#getReferences()
	 * @return an iterator over objects references.  Class proxies.
	 */
	public Iterator getReferences();
}
