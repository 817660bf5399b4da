package com.ibm.dtfj.image;

/**
 * An address in an address space of the image, and the reads of memory at an offset from it.
 */
public interface ImagePointer {
    public long getAddress();
    /** @return the pointer (one word of the address space) held at this address plus index */
    public ImagePointer getPointerAt(long index) throws MemoryAccessException, CorruptDataException;
    public long getLongAt(long index) throws MemoryAccessException, CorruptDataException;
    public int getIntAt(long index) throws MemoryAccessException, CorruptDataException;
    public short getShortAt(long index) throws MemoryAccessException, CorruptDataException;
    public byte getByteAt(long index) throws MemoryAccessException, CorruptDataException;
    /** @return the NUL-terminated string held at this address plus index */
    public String getStringAt(long index) throws MemoryAccessException, CorruptDataException;
}
