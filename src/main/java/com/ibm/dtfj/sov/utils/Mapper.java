package com.ibm.dtfj.sov.utils;

import java.io.IOException;

/**
 * An interface to map between AddressSpace level addresses and file offsets.
 * 
 */
public interface Mapper {	
	/**
	 * Translates an address-space address into an offset in the dump file.
	 */
	public long getOffset(long address) throws IOException;
	public long getAddress(long offset) throws IOException;
}
