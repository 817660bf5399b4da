/*
 * Holds a structure's or union's members in insertion order, which DescriptorManager appends as
 * Member elements nest under it.
 */
package com.ibm.dtfj.sov.data;

import java.util.Enumeration;
import java.util.Vector;

public class StructUnionDescriptor extends DescriptorMember {

	private Vector members = new Vector();
	
	public StructUnionDescriptor() {
		super();
	}
	
	public void add(DescriptorMember element) {
		members.add(element);
	}
	
	public Enumeration getEnumeration() {
		return members.elements();
	}
	
	/**
	 * Linear scan in insertion order; the first member whose name equals the argument wins,
	 * otherwise null.
	 */
	public DescriptorMember getMember(String name) {
		Enumeration theEnum = getEnumeration();
		while(theEnum.hasMoreElements()) {
			DescriptorMember member = (DescriptorMember)theEnum.nextElement();
			if (member.getName().equals(name))
				return member;
		}
		return null;
	}
}
