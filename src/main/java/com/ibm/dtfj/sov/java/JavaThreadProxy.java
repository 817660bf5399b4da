/*
 * Declares the view of one Java thread: its JNI env pointer, priority, state, name, backing Java
 * object and native image thread, and iterators over its stack sections and frames.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageThreadProxy;

import java.util.Iterator;

public interface JavaThreadProxy {
	public ImagePointerProxy getJNIEnv() throws CorruptDataException;
	public int getPriority() throws CorruptDataException;
	public JavaObjectProxy getObject() throws CorruptDataException;
	public int getState() throws CorruptDataException;
	public ImageThreadProxy getImageThread() throws CorruptDataException;
	public Iterator getStackSections();
	public Iterator getStackFrames();
	public String getName() throws CorruptDataException;
	public boolean equals(Object obj);
	public int hashCode();
}
