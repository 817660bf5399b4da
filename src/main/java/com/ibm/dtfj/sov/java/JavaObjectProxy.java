/*
 * Declares the view of one object in a dump. Identity comes as a raw address and an
 * ImagePointerProxy ID. Type comes as a class address, a class name and a JavaClassProxy. Fields,
 * sections and references come as iterators. Array contents are reached through getArraySize,
 * getArrayAccessor or arraycopy, and a set of boolean flags reports heap and lock states.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.ImagePointerProxy;

import java.util.Iterator;

public interface JavaObjectProxy {
	public long getAddress();
	public long getHashcode() throws DataUnavailable, CorruptDataException;
	public String getHeapAttributes() throws CorruptDataException;
	public String getLockAttributes();
	public long getClassAddress();
	public String getClassName() throws CorruptDataException;
	public int getArraySize() throws IllegalArgumentException, CorruptDataException;
	public Iterator getFields() throws CorruptDataException;
	public ArrayAccessor getArrayAccessor() throws CorruptDataException;
	public long getSize();
	public boolean isClass();
	public boolean isPinned();
	public boolean isDosed();
	public boolean isSwapped();
	public boolean isMarked() throws CorruptDataException;
	public boolean isHashed();
	public boolean isMoved();
	public boolean isContendedFor();
	public boolean isFlatLocked();
	public boolean isInflatedLocked();
	public ImagePointerProxy getID();
	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaObject#getPersistentHashcode()
	 */
	public long getPersistentHashcode() throws DataUnavailable, CorruptDataException;
	/**
	 * Copies count elements, starting at fromIndex of this array, into the target to, beginning at
	 * toIndex. It declares MemoryAccessException alongside CorruptDataException.
	 */
	public void arraycopy(int fromIndex, Object to, int toIndex, int count) throws CorruptDataException, MemoryAccessException;
	public JavaClassProxy getJavaClass() throws CorruptDataException;
	public Iterator getSections();
	public boolean isArray() throws CorruptDataException;
	public int hashCode();
	public boolean equals(Object obj);
	/**
	 * @see com.ibm.dtfj.java.JavaObject#getReferences()
	 */
	public Iterator getReferences();

	/**
	 * Unlike the hashcode accessors, this one declares only DataUnavailable, with no
	 * CorruptDataException.
	 */
	public JavaHeapProxy getHeap() throws DataUnavailable;
}
