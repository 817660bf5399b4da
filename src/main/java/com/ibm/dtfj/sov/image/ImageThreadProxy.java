package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;

import java.util.Iterator;
import java.util.Properties;

/**
 * A native thread of a dump as a reader provides it.
 */
public interface ImageThreadProxy {
	public String getID() throws CorruptDataException;
	/** @return whether the thread runs Java code (it has an execution environment) */
	public boolean getIsJava();
	/** @return the address of the thread's Java execution environment */
	public long getEEAddress();
	/** @return the ImageRegisterProxys of the thread, or CorruptData */
	public Iterator getRegisters();
	/** @return the ImageStackFrameProxys of the native stack */
	public Iterator getStackFrames();
	/** @return the ImageSections of the stack */
	public Iterator getStackSections();
	public Properties getProperties();
	/** @return the JavaStackFrameProxys of the Java stack */
	public Iterator getJavaFrames();
	public void setRuntime(JavaRuntimeProxyImpl jvm);
}
