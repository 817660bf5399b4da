package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;

import java.util.Iterator;

/**
 * A method of a Java class in the image.
 */
public interface JavaMethod {
    public String getName() throws CorruptDataException;
    public String getSignature() throws CorruptDataException;
    public int getModifiers() throws CorruptDataException;
    public JavaClass getDeclaringClass() throws CorruptDataException, DataUnavailable;
    /** @return the {@link com.ibm.dtfj.image.ImageSection}s of the bytecode */
    public Iterator getBytecodeSections();
    /** @return the {@link com.ibm.dtfj.image.ImageSection}s of the compiled code */
    public Iterator getCompiledSections();
}
