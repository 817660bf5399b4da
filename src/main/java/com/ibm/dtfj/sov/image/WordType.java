package com.ibm.dtfj.sov.image;

/**
 * The byte order of a dump: turns the bytes of a value as they lie in memory into a number.
 */
public abstract class WordType {
	public abstract long toLong(byte[] bytes);
}
