package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;

/**
 * An object on a Java heap of the image.
 */
public interface JavaObject {
    public JavaClass getJavaClass() throws CorruptDataException;
}
