package com.ibm.dtfj.sov.image;

/**
 * The word size of a dump.
 */
public class WordLength {
	/** word size in bytes */
	public int size;

	/**
	 * @param bits word size in bits (32 or 64)
	 */
	public WordLength(int bits) {
		size = bits / 8;
	}
}
