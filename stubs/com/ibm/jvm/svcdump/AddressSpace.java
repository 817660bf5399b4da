/*
 * Stand-in for the mainframe SVC dump format reader (a separate formatter library that is not
 * available here). It has only the members the svcReader package calls; no SVC dump can be
 * opened with it: Dump(String) always fails, so nothing else here is ever reached.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.DvAddress;

import java.io.IOException;

public class AddressSpace {
	private AddressSpace() {
	}

	public int getId() {
		throw new UnsupportedOperationException();
	}

	public Tcb[] tcbs() {
		throw new UnsupportedOperationException();
	}

	public Dll[] dlls() throws IOException {
		throw new UnsupportedOperationException();
	}

	public boolean isValid(DvAddress address) {
		throw new UnsupportedOperationException();
	}

	public byte readByte(long address) throws IOException {
		throw new UnsupportedOperationException();
	}

	public int readUnsignedByte(long address) throws IOException {
		throw new UnsupportedOperationException();
	}

	public short readShort(long address) throws IOException {
		throw new UnsupportedOperationException();
	}

	public int readInt(long address) throws IOException {
		throw new UnsupportedOperationException();
	}

	public long readLong(long address) throws IOException {
		throw new UnsupportedOperationException();
	}

	public String readString(long address) throws IOException {
		throw new UnsupportedOperationException();
	}

	public byte[] readBytes(long address, long length) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void seek(long address) throws IOException {
		throw new UnsupportedOperationException();
	}

	public short readShort() throws IOException {
		throw new UnsupportedOperationException();
	}

	public int readInt() throws IOException {
		throw new UnsupportedOperationException();
	}

	public long readLong() throws IOException {
		throw new UnsupportedOperationException();
	}
}
