package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;

/**
 * Static methods dealing with Java heap chunks
 * 
 */
class HeapChunk {

	/** private constructor to prevent instantiation */
	private HeapChunk() { };
	
	/** mask used to extract the thread ID */
	private static final long threadMask    = 0x7FFF0000L;
	/** mask used to extract the lock count */
	private static final long monitorMask   = 0x7FFFFF00L;
	/** mask used to extract our shape data */
	private static final long shapeMask    = 0xFFFFFFFF80000000L;
	/**
	 * These shifts go with the masks above: the thread ID is in bits 16-30 and the lock count in
	 * bits 8-30.
	 */
	private static final long threadShift   = 16L;
	private static final long monitorShift  = 8L;
	/**
	 * Object grain
	 */
	private static final long OBJECTGRAIN = 0x08L;
	
	/**
	 * Is a given address an object in the heap?
	 * 
	 * @param addr The address to be checked
	 * @return true if and only if the runtime reports a live chunk at the given address.
	 * @throws CorruptDataException if there is a problem determining whether this is a
	 *  valid object, or if the address is invalid.
	 */
	static boolean isObject(long addr, AddressSpaceProxy context) throws CorruptDataException {
		return context.getJavaRuntimeProxy().isLiveChunk(addr);
	}
	
	/**
	 * Is a given address the start of a locked object in the heap?
	 * 
	 * @param addr The address to be checked
	 * @return true if and only if addr is the address of an object whose lock word
	 *  holds a non-zero thread ID or lock count.
	 * @throws CorruptDataException if there is a problem determining whether this is a
	 *  valid object, or if the address is invalid.
	 */
	static boolean isLocked(long addr, AddressSpaceProxy context) throws CorruptDataException {
		if (!isObject(addr, context))
			return false;
		int locknflags;
		try {
			// the lock word follows two header words
			locknflags = (int) context.readInt(addr + context.getWordLength().size*2);
		} catch(MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}

		// When the shape bits are clear, the lock word holds a thread ID; otherwise it holds a
		// lock count. Either one being non-zero means the object is locked.
		if ((locknflags & shapeMask) == 0) {
			if ((int)(locknflags & threadMask) >> threadShift == 0x0) {
				return false;
			} else {
				return true;
			}
		} else {
			if ((int)(locknflags & monitorMask) >> monitorShift == 0x0) {
				return false;
			}
		} 	
		return true;
	}
	
	/**
	 * Get the total size of a heap chunk, using the TLH chunk length when
	 * the runtime knows it and the olink length otherwise.
	 *
	 */
	static long olinkLen(long addr, AddressSpaceProxy context) throws CorruptDataException { 
		
		JavaRuntimeProxyImpl jvmProxyImpl = (JavaRuntimeProxyImpl) context.getJavaRuntimeProxy();
		long len = jvmProxyImpl.tlhChunkLength(addr);
		
		// -1 means the runtime has no TLH length for this chunk, so the length comes from the
		// olink word at addr.
		if (len == -1) {

			long olink;
			try {
				olink = context.readPointer(addr);
			} catch(MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
			}
		
			int WORD_LENGTH = context.getWordLength().size;
			long OLINK_IsHashed = 1L << (WORD_LENGTH*8 - 1);
			long OLINK_IsContendedFor = 1L << (WORD_LENGTH*8 - 2);
			// Clears the two flag bits and the low three bits. For example, with 4-byte words an
			// olink of 0x80000123 gives a length of 0x120.
			long OLINK_LenMask = ~(OLINK_IsHashed | OLINK_IsContendedFor | 0x07);
			return olink & OLINK_LenMask;
		}
		
		return len;
	}
}
