package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;

/**
 * A frame of a Java stack in the image.
 */
public interface JavaStackFrame {
    public ImagePointer getBasePointer() throws CorruptDataException;
    public JavaLocation getLocation() throws CorruptDataException;
}
