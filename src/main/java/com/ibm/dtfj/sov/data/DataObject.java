package com.ibm.dtfj.sov.data;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;

/**
 * DataObject is a base class for objects located in the image through
 * a mapto pattern.
 * 
 * It resolves its descriptor and address from the mapto pattern, and
 * reads its fields through a DataLocator owned by this object.
 *
 */
public class DataObject implements StructuredObject
{

	StructuredObjectDescriptor descriptor = null;
	long address = 0;
	AddressSpaceProxy context=null;
	DataLocator reader=null;
	
	/**
	 * Constructs a DataObject on top of the associated owner object.
	 * See DataLocator for details on the mapto pattern.
	 * 
	 * @param owner - an owning entity that the mapto pattern is associated with
	 * @param mapto - a dtfj locator pattern that will instantiate the descriptor.
	 * @param context - image address space (for memory access)
	 * @throws CorruptDataException 
	 */
	public DataObject(Object owner, String mapto, AddressSpaceProxy context) 
	throws CorruptDataException
	{
		this.context = context;
		reader = new DataLocator(owner, context);
		// Throws CorruptDataException if no alternative in mapto resolves.
		reader.parse(mapto);
		descriptor = reader.getDescriptor();
		address = reader.getAddress();
		generateHashCode(address);
		// The mapto must end at a structure with a descriptor, not at a primitive member.
		if (descriptor == null)
		{
			throw new CorruptDataException(new CorruptDataImpl("Mapto locator must resolve to a DataObject reference: '" + mapto + "'"));
		}
		// From here on, first-entry names that are not descriptors resolve as members of this
		// object, at this object's address.
		reader.setOwner(this);
	}
	
	public StructuredObjectDescriptor getDescriptor()
	{
		return descriptor;
	}
	
	public long getAddress()
	{
		return address;
	}

	/**
	 * Resolves the mapto pattern against this object and returns the
	 * address it locates, without reading the value stored there.
	 * 
	 * @param mapto
	 * @throws CorruptDataException 
	 */
	public long getMemberAddress(String mapto) throws CorruptDataException
	{
		// This overwrites the shared reader's state from any earlier parse.
		reader.parse(mapto);
		long addr = reader.getAddress();
		return addr;
	}

	public void setAddress(long newAddr)
	{
		address = newAddr;
		// The hash is kept in step with the address, because equals compares addresses only.
		generateHashCode(newAddr);
	}

	public com.ibm.dtfj.sov.data.StructuredDataLocator getReader()
	{
		return reader;
	}

	public String toString() {
		return 
			"D: `" + descriptor + 
			"', A: `" + address + 
			"', C:`" + context + 
			"', R:`" + reader + "'";
	}

	protected int myHashCode;
	
	public int hashCode()
	{
		return myHashCode;
	}

	private void generateHashCode(long address)
	{
		// Folds the high and low 32 bits together. For example, 0x1_00000010 gives 1 + 0x10 = 17.
		myHashCode = (int)(address >> 32) + (int)address;
	}
	
	/**
	 * Tests if obj is a DataObject at the same address as this.
	 */
	public boolean equals(Object obj)
	{
		// Descriptors are not compared, so DataObjects of different types at the same address are
		// equal.
		return ((obj instanceof DataObject) && (((DataObject)obj).getAddress() == address));
	}

}
