/*
 * Declares the accessors for one place in Java code: its address, method, source file, line and
 * compilation level.
 */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;

/**
 * A place in Java code in the image.
 */
public interface JavaLocation {
    public ImagePointer getAddress() throws CorruptDataException;
    public JavaMethod getMethod() throws CorruptDataException;
    /**
     * File and line throw DataUnavailable when the image lacks them.
     */
    public String getFilename() throws DataUnavailable, CorruptDataException;
    public int getLineNumber() throws DataUnavailable, CorruptDataException;
    public int getCompilationLevel() throws CorruptDataException;
}
