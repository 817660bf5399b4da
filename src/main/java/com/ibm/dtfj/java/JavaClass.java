package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;

import java.util.Iterator;

/**
 * A Java class in the image.
 */
public interface JavaClass {
    public String getName() throws CorruptDataException;
    public JavaClass getSuperclass() throws CorruptDataException;
    /** @return the {@link JavaClass}es of the interfaces the class implements */
    public Iterator getInterfaces();
    public int getModifiers() throws CorruptDataException;
    public boolean isArray() throws CorruptDataException;
    public JavaClass getComponentType() throws CorruptDataException;
    public JavaClassLoader getClassLoader() throws CorruptDataException;
    public JavaObject getObject() throws CorruptDataException;
    public ImagePointer getID();
    /** @return the {@link JavaField}s declared by the class, static and instance */
    public Iterator getDeclaredFields();
    /** @return the {@link JavaMethod}s declared by the class */
    public Iterator getDeclaredMethods();
}
