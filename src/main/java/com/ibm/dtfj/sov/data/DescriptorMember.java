package com.ibm.dtfj.sov.data;

/**
 * One entry in a structure layout: name, type, byte offset, byte size and indirection. Size and
 * indirection stay 0 unless set.
 */
public class DescriptorMember {

	private String Name;
	private String Type;
	private int ByteOffset = 0;
	private int ByteSize = 0;
	/**
	 * Filled from indirectionCount only for ReferenceTo members.
	 */
	private int Indirection = 0;
	
	public DescriptorMember(String name, String type) {
		Name = name;
		Type = type;
	}
	
	public DescriptorMember() {
		Name = null;
		Type = null;
	}
	
	public String getName() {
		return Name;
	}
	
	public void setName(String n) {
		Name = n;
	}
	
	public String getType() {
		return Type;
	}
	
	public void setType(String t) {
		Type = t;
	}

	public int getByteOffset() {
		return ByteOffset;
	}
	
	public void setByteOffset(int bo) {
		ByteOffset = bo;
	}
	
	public int getByteSize() {
		return ByteSize;
	}

	/** Set the byte size of the Member.
	 * @param bs the size in bytes of this member.
	 */
	public void setByteSize(int bs) {
		ByteSize = bs;
	}
	
	public int getIndirection() {
		return Indirection;
	}

	public void setIndirection(int d) {
		Indirection = d;
	}

	/** The idea here is that sub classes that have members, e.g., StructUnionDescriptor,
	 * will be pushed on a stack and then their children added to them with this API.
	 * @param dm A DescriptorMember to add to the this member, e.g., a structure.
	 */
	public void add(DescriptorMember dm) {

	}
}
