package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

import java.util.Iterator;
import java.util.Properties;

/**
 * A process of a dump as a reader provides it.
 */
public interface ImageProcessProxy {
	public String getID() throws DataUnavailable, CorruptDataException;
	/** @return the ImageThreadProxys of the process, or CorruptData */
	public Iterator getThreads();
	public ImageThreadProxy getCurrentThread() throws CorruptDataException;
	public Properties getEnvironment() throws DataUnavailable, CorruptDataException;
	public String getCommandLine() throws DataUnavailable, CorruptDataException;
	public ImageModuleProxy getExecutable() throws DataUnavailable, CorruptDataException;
	/** @return the ImageModuleProxys of the libraries loaded into the process */
	public Iterator getLibraries() throws DataUnavailable, CorruptDataException;
	/** @return the JavaRuntime effigies found in the process */
	public Iterator getRuntimes();
	public int getSignalNumber() throws DataUnavailable, CorruptDataException;
	public String getSignalName() throws DataUnavailable, CorruptDataException;
	public int getPointerSize();
	/** @return the JavaThreadProxys of the process's Java runtime */
	public Iterator getJavaThreads();
	public JavaThreadProxy getJavaThread(Long eeAddress);
}
