/*
 * Stand-in for the CAA (the common anchor area of the language environment) of the mainframe SVC
 * dump format reader (a separate dump-format library that is not available here). A TCB record of
 * the stand-in's file format (see Dump) names the address of its CAA; the chain from it is read
 * from memory by the caller.
 */
package com.ibm.jvm.svcdump;

public class Caa {
	private int address;

	private Caa(int address) {
		this.address = address;
	}

	/**
	 * @return the CAA at the address; the caller checks that the address space's memory holds it
	 */
	public static Caa create(AddressSpace space, int address) {
		return new Caa(address);
	}

	public int caa() {
		return address;
	}
}
