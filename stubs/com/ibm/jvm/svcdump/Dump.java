/*
 * Stand-in for the mainframe SVC dump format reader (a separate formatter library that is not
 * available here). It has only the members the svcReader package calls; no SVC dump can be
 * opened with it: Dump(String) always fails, so nothing else here is ever reached.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.DvRas;

import java.io.IOException;

public class Dump {
	public Dump(String fileName) throws IOException {
		throw new IOException(fileName + ": the SVC dump format reader is not available");
	}

	public Object[] getAddressSpaces() {
		throw new UnsupportedOperationException();
	}

	public int getProcessorCount() {
		throw new UnsupportedOperationException();
	}

	public byte[] getCTypedefs() {
		throw new UnsupportedOperationException();
	}

	public DvRas getRas() {
		throw new UnsupportedOperationException();
	}

	public long getInstalledMemory() {
		throw new UnsupportedOperationException();
	}

	public long getCreationTime() {
		throw new UnsupportedOperationException();
	}
}
