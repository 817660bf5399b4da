/*
 * Declares a position in a method: address, source file and line, compilation level and method.
 * File and line also declare DataUnavailable.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.sov.image.ImagePointerProxy;

public interface JavaLocationProxy {
	public ImagePointerProxy getAddress() throws CorruptDataException;
	public int getLineNumber() throws DataUnavailable, CorruptDataException;
	public String getFilename() throws DataUnavailable, CorruptDataException;
	public int getCompilationLevel() throws CorruptDataException;
	public JavaMethodProxy getMethod() throws CorruptDataException;
	public int hashCode();
	public boolean equals(Object other);
}
