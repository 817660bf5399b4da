/*
 * Declares one field slot of an object: its address, descriptor address, attribute map, and value
 * as an Object or a string.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;

import java.util.Map;

public interface ObjectFieldProxy {
	public long getAddress();
	public long getFieldDescriptorAddress();
	public Map getAttributes();
	public Object getValue() throws MemoryAccessException, CorruptDataException;
	public String getValueAsString() throws CorruptDataException, MemoryAccessException;
}
