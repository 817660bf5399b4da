package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.MemoryAccessException;

/**
 * Reads the elements of a Java array in the image.
 */
public interface ArrayAccessor {
	public Object getElement(int elementNumber) throws MemoryAccessException;
}
