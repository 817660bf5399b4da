/*
 * Declares the view of one method read from a dump: its bytecode and compiled sections as
 * iterators, plus its name, signature, modifiers and declaring class.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;

import java.util.Iterator;

public interface JavaMethodProxy {
	public Iterator getBytecodeSections();
	public Iterator getCompiledSections();
	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaMember#getModifiers()
	 */
	public int getModifiers() throws CorruptDataException;
	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaMember#getDeclaringClass()
	 */
	public JavaClassProxy getDeclaringClass() throws CorruptDataException, DataUnavailable;
	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaMember#getName()
	 */
	public String getName() throws CorruptDataException;
	public String getSignature() throws CorruptDataException;
	public int hashCode();
	public boolean equals(Object obj);
}
