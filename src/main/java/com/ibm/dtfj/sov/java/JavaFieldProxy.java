/*
 * Declares the view of one field read from a dump: typed getters that take the JavaObject holding
 * the value, plus its name, signature, modifiers and declaring class.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaObject;

public interface JavaFieldProxy {
	/**
	 * Untyped read of this field's value in the given object; the typed getters below read it as
	 * one primitive type or as a String, and each declares both CorruptDataException and
	 * MemoryAccessException.
	 */
	public Object get(JavaObject obj) throws CorruptDataException, MemoryAccessException;
	public boolean getBoolean(JavaObject obj) throws CorruptDataException, MemoryAccessException;
	public byte getByte(JavaObject obj) throws CorruptDataException, MemoryAccessException;
	public double getDouble(JavaObject obj) throws CorruptDataException, MemoryAccessException;
	public float getFloat(JavaObject obj) throws CorruptDataException, MemoryAccessException;
	public String getString(JavaObject obj) throws CorruptDataException, MemoryAccessException;
	/**
	 * The metadata accessors need no object and declare no checked exceptions.
	 */
	public int getModifiers();
	public JavaClassProxy getDeclaringClass();
	public String getSignature();
	public long getLong(JavaObject obj) throws CorruptDataException, MemoryAccessException;
	public short getShort(JavaObject obj) throws CorruptDataException, MemoryAccessException;
	public char getChar(JavaObject obj) throws CorruptDataException, MemoryAccessException;
	public int getInt(JavaObject obj) throws CorruptDataException, MemoryAccessException;
	public String getName();
	public int hashCode();
	public boolean equals(Object other);
}
