/*
 * Stand-in for the RAS data of the mainframe SVC dump format reader (a separate dump-format
 * library that is not available here): the ras record of the stand-in's file format (see
 * com.ibm.jvm.svcdump.Dump), the addresses of the typedefs zip, of hpi_ras_t and of the Java VM's
 * RAS structure in dump memory.
 */
package com.ibm.jvm.dump.format;

import java.io.DataInput;
import java.io.IOException;

public class DvRas {
	private int typedefs;
	private int typedefsLength;
	private int hpiRas;
	private int jvmRas;

	public DvRas(DataInput in) throws IOException {
		typedefs = in.readInt();
		typedefsLength = in.readInt();
		hpiRas = in.readInt();
		jvmRas = in.readInt();
	}

	public long getTypedefs() {
		return typedefs & 0xFFFFFFFFL;
	}

	public long getTypedefsLength() {
		return typedefsLength & 0xFFFFFFFFL;
	}

	public long getHpiRas() {
		return hpiRas & 0xFFFFFFFFL;
	}

	public long getJvmRas() {
		return jvmRas & 0xFFFFFFFFL;
	}
}
