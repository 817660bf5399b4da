/*
 * Declares the VM startup arguments: a version, the ignore-unrecognized flag, and an iterator over
 * the options.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;

import java.util.Iterator;

public interface JavaVMInitArgsProxy {
	public int getVersion() throws DataUnavailable, CorruptDataException;
	public boolean getIgnoreUnrecognized() throws DataUnavailable, CorruptDataException;
	public Iterator getOptions() throws DataUnavailable;
}
