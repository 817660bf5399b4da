/*
 * Pairs an address with its address space; each read adds the offset and passes the sum to that
 * space, so nothing is cached here.
 */
package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.MemoryAccessException;

/**
 * An address in an address space, and the reads of memory at an offset from it.
 */
public class ImagePointerProxy {

	private long address;
	private AddressSpaceProxy context;

	public ImagePointerProxy(long address, AddressSpaceProxy context) {
		this.address = address;
		this.context = context;
	}

	public long getAddress() {
		return address;
	}

	public ImagePointerProxy getPointerAt(long index) throws MemoryAccessException {
		// The word read becomes the address of a new pointer in the same space.
		return new ImagePointerProxy(context.readPointer(address + index), context);
	}

	public long getLongAt(long index) throws MemoryAccessException {
		return context.readLong(address + index);
	}

	public int getIntAt(long index) throws MemoryAccessException {
		// The casts keep only the low bits of the long read.
		return (int) context.readInt(address + index);
	}

	public short getShortAt(long index) throws MemoryAccessException {
		return (short) context.readShort(address + index);
	}

	public byte getByteAt(long index) throws MemoryAccessException {
		return (byte) context.readByte(address + index);
	}

	public String getStringAt(long index) throws MemoryAccessException {
		return context.readString(address + index);
	}

	public int hashCode() {
		// Folds the high 32 bits onto the low ones, so address 0x100000001 hashes to 0.
		return (int) (address ^ (address >>> 32));
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ImagePointerProxy)) {
			return false;
		}
		ImagePointerProxy other = (ImagePointerProxy) obj;
		// Equality also needs an equal address space, which hashCode ignores.
		return address == other.address && context.equals(other.context);
	}
}
