package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;

/**
 * A Java class in the image.
 */
public interface JavaClass {
    public String getName() throws CorruptDataException;
}
