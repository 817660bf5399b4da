/*
 * Stand-in for a DLL of the mainframe SVC dump format reader (a separate dump-format library that
 * is not available here): one dll record of the stand-in's file format (see Dump), its name and
 * the address of its writable static area (WSA).
 */
package com.ibm.jvm.svcdump;

public class Dll {
	private String name;
	private int wsa;

	Dll(String name, int wsa) {
		this.name = name;
		this.wsa = wsa;
	}

	public String getName() {
		return name;
	}

	public long getWsa() {
		return wsa & 0xFFFFFFFFL;
	}
}
