package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;

/**
 * An option the Java VM was started with.
 */
public interface JavaVMOption {
    public String getOptionString() throws DataUnavailable, CorruptDataException;
    public ImagePointer getExtraInfo() throws DataUnavailable, CorruptDataException;
}
