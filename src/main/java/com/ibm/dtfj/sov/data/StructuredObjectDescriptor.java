/*
 * Describes a named layout: its type, offset, size and indirection, plus lookup of its members by
 * name.
 */
package com.ibm.dtfj.sov.data;

import java.util.Iterator;

public interface StructuredObjectDescriptor {
	
	public Iterator getMemberNames();
	public DescriptorMember getMember(String name);
	public String getName();
	public String getType();
	public int getByteOffset();
	public int getByteSize();
	public int getIndirection();
}
