/*
 * Keeps an enumeration's named values in a hashtable, filled during map parsing from
 * EnumerationValue elements.
 */
package com.ibm.dtfj.sov.data;

import java.util.Enumeration;
import java.util.Hashtable;

public class EnumerationDescriptor extends DescriptorMember {

	protected Hashtable members = new Hashtable();

	public EnumerationDescriptor() {
		super();
	}
	
	/**
	 * A repeated name replaces its earlier value.
	 */
	public void add(String key, String value) {
		members.put(key, value);
	}
	
	public Enumeration getEnumeration() {
		return members.keys();
	}
	
	public String get(String key) {
		return (String)members.get(key);
	}
}
