/*
 * Stand-in for the address space of the mainframe SVC dump format reader (a separate dump-format
 * library that is not available here): the TCBs, DLLs and memory ranges of one address space of
 * the stand-in's file format (see Dump). Memory is read from the file; an address outside every
 * range gives an IOException. Addresses are 32 bits: only the low 32 bits of an address count.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.DvAddress;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AddressSpace {
	private RandomAccessFile file;
	private int id;
	private Tcb[] tcbs;
	private Dll[] dlls;
	private long[] starts, lengths, offsets;
	/** the address of the next sequential read */
	private long position;

	AddressSpace(RandomAccessFile file) throws IOException {
		this.file = file;
		id = file.readInt();
		List list = new ArrayList();
		for (int i = file.readInt(); i > 0; i--) {
			list.add(new Tcb(file));
		}
		tcbs = (Tcb[]) list.toArray(new Tcb[list.size()]);
		list.clear();
		for (int i = file.readInt(); i > 0; i--) {
			list.add(new Dll(file.readUTF(), file.readInt()));
		}
		dlls = (Dll[]) list.toArray(new Dll[list.size()]);
		int count = file.readInt();
		if (count < 0 || count > file.length() / 8) {
			throw new IOException("bad memory range count " + count);
		}
		starts = new long[count];
		lengths = new long[count];
		offsets = new long[count];
		for (int i = 0; i < count; i++) {
			starts[i] = file.readInt() & 0xFFFFFFFFL;
			lengths[i] = file.readInt() & 0xFFFFFFFFL;
			offsets[i] = file.getFilePointer();
			if (offsets[i] + lengths[i] > file.length()) {
				throw new IOException("memory range at 0x" + Long.toHexString(starts[i]) + " goes past the end of the file");
			}
			file.seek(offsets[i] + lengths[i]);
		}
	}

	public int getId() {
		return id;
	}

	public String toString() {
		return "ASID 0x" + Integer.toHexString(id);
	}

	public Tcb[] tcbs() {
		return tcbs;
	}

	public Dll[] dlls() throws IOException {
		return dlls;
	}

	public boolean isValid(DvAddress address) {
		return range(address.getAddress()) >= 0;
	}

	/**
	 * @return the index of the memory range that holds the address, or -1
	 */
	private int range(long address) {
		for (int i = 0; i < starts.length; i++) {
			if (address >= starts[i] && address - starts[i] < lengths[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads bytes that may span adjacent memory ranges.
	 */
	public byte[] readBytes(long address, long length) throws IOException {
		if (length < 0 || length > Integer.MAX_VALUE) {
			throw new IOException("bad length " + length);
		}
		byte[] bytes = new byte[(int) length];
		int done = 0;
		while (done < length) {
			long at = (address + done) & 0xFFFFFFFFL;
			int r = range(at);
			if (r < 0) {
				throw new IOException("address 0x" + Long.toHexString(at) + " is not in the dump");
			}
			int n = (int) Math.min(length - done, starts[r] + lengths[r] - at);
			synchronized (file) {
				file.seek(offsets[r] + at - starts[r]);
				file.readFully(bytes, done, n);
			}
			done += n;
		}
		return bytes;
	}

	public byte readByte(long address) throws IOException {
		return readBytes(address, 1)[0];
	}

	public int readUnsignedByte(long address) throws IOException {
		return readByte(address) & 0xFF;
	}

	public short readShort(long address) throws IOException {
		return ByteBuffer.wrap(readBytes(address, 2)).getShort();
	}

	public int readInt(long address) throws IOException {
		return ByteBuffer.wrap(readBytes(address, 4)).getInt();
	}

	public long readLong(long address) throws IOException {
		return ByteBuffer.wrap(readBytes(address, 8)).getLong();
	}

	/**
	 * Reads a NUL-terminated string, one byte a character (ISO-8859-1).
	 */
	public String readString(long address) throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int c; (c = readUnsignedByte(address++)) != 0;) {
			sb.append((char) c);
		}
		return sb.toString();
	}

	/**
	 * Sets the address of the sequential reads below.
	 */
	public void seek(long address) throws IOException {
		if (range(address & 0xFFFFFFFFL) < 0) {
			throw new IOException("address 0x" + Long.toHexString(address) + " is not in the dump");
		}
		position = address;
	}

	public short readShort() throws IOException {
		short value = readShort(position);
		position += 2;
		return value;
	}

	public int readInt() throws IOException {
		int value = readInt(position);
		position += 4;
		return value;
	}

	public long readLong() throws IOException {
		long value = readLong(position);
		position += 8;
		return value;
	}
}
