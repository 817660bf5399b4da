/*
 * Declares one VM startup option as its option string and an extra-info pointer, either of which
 * may be unavailable.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.sov.image.ImagePointerProxy;

public interface JavaVMOptionProxy {
	public String getOptionString() throws DataUnavailable, CorruptDataException;
	public ImagePointerProxy getExtraInfo() throws DataUnavailable, CorruptDataException;
}
