package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;

import java.util.Iterator;

/**
 * A class loader in the image.
 */
public interface JavaClassLoader {
    /** @return the {@link JavaClass}es the loader defined */
    public Iterator getDefinedClasses();
    /** @return the {@link JavaClass}es in the loader's cache */
    public Iterator getCachedClasses();
    public JavaClass findClass(String name) throws CorruptDataException;
    public JavaObject getObject() throws CorruptDataException;
}
