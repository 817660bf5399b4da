package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;

/**
 * A field of a Java class in the image.
 */
public interface JavaField {
    public String getName() throws CorruptDataException;
    public String getSignature() throws CorruptDataException;
    public int getModifiers() throws CorruptDataException;
    public JavaClass getDeclaringClass() throws CorruptDataException;
    /**
     * @param object the object holding the field, null for a static field
     * @return the value: a boxed primitive, or a {@link JavaObject} (null for a null reference)
     */
    public Object get(JavaObject object) throws CorruptDataException, MemoryAccessException;
    /** @return the text of a java/lang/String field */
    public String getString(JavaObject object) throws CorruptDataException, MemoryAccessException;
}
