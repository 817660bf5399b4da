package com.ibm.dtfj.sov.data;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * The layout of one named structure (a DataObject element of the structure XML): its name, type,
 * byte size and members.
 */
public class DataObjectDescriptor extends StructUnionDescriptor implements StructuredObjectDescriptor {

	public DataObjectDescriptor(String name, String type, int size) {
		super();
		setName(name);
		setType(type);
		setByteSize(size);
	}

	/**
	 * @return the names of the members, in document order
	 */
	public Iterator getMemberNames() {
		List names = new ArrayList();
		for (Enumeration e = getEnumeration(); e.hasMoreElements();) {
			names.add(((DescriptorMember) e.nextElement()).getName());
		}
		return names.iterator();
	}
}
