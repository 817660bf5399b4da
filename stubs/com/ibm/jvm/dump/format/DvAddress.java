/*
 * Stand-in for a dump address of the mainframe SVC dump format reader (a separate dump-format
 * library that is not available here): a 32-bit address, read unsigned.
 */
package com.ibm.jvm.dump.format;

public class DvAddress {
	private long address;

	public DvAddress(int address) {
		this.address = address & 0xFFFFFFFFL;
	}

	public long getAddress() {
		return address;
	}
}
