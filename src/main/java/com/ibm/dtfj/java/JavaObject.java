package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;

/**
 * An object on a Java heap of the image.
 */
public interface JavaObject {
    public JavaClass getJavaClass() throws CorruptDataException;
    public ImagePointer getID();
    public long getSize() throws CorruptDataException;
    public long getHashcode() throws DataUnavailable, CorruptDataException;
    public boolean isArray() throws CorruptDataException;
    public int getArraySize() throws CorruptDataException;
    /**
     * Copies elements of this array into dst, an array of the element type (JavaObject[] for
     * arrays of objects).
     */
    public void arraycopy(int srcStart, Object dst, int dstStart, int length) throws CorruptDataException, MemoryAccessException;
}
