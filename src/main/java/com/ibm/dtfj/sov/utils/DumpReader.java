package com.ibm.dtfj.sov.utils;

import com.ibm.dtfj.sov.image.WordLength;
import com.ibm.dtfj.sov.image.WordType;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Class to help with reading dump data.
 * 
 * Supports reading data of various sizes.
 *
 * Has support for general purpose random access to a dump file with the setAddress method.
 * This allows other classes to read data objects in a somewhat declarative style.
 * 
 */
public class DumpReader { 

	/**
	 * Opens an instance of a Dump Reader. Stores the endianness and size for later reference.
	 * 
	 * @param core
	 * @param byteOrder
	 * @param wordLength
	 * @param mapper
	 */
	public DumpReader (RandomAccessFile core, WordType byteOrder, WordLength wordLength, 
			Mapper mapper){
		/** A RandomAccessFile, which we will use almost exclusively for selecting and reading **/
		this.core = core;
		/** Endianness we assume while  reading **/
		this.endType = byteOrder;
		/** Word Length we assume while reading **/
		this.wordLength = wordLength;
		/** Used to convert between AddressSpace level addresses and file offsets **/
		this.mapper = mapper; 
	}
	
	/**
	 * Reads a buffer at the current file position.
	 * 
	 * @param b array of bytes to be filled
	 * @throws IOException
	 */
	 public void read(byte[] b) throws IOException {
	 // readFully blocks until the whole array is filled or throws EOFException at end of file.
	 core.readFully(b);
	 }
	 
	 public void read(byte[] b, int off, int len) throws IOException {
		 			// Reads at most len bytes and does not report how many were actually read.
		 			core.read(b, off, len);
	 }
	 /**
	 * Reads a value of length len from the current location.
	 * 
	 * @param len the length (in bytes) of this value.
	 * @return the value.
	 * @throws IOException
	 */
	public long readBytes(int len) throws IOException { 
	 
		byte[] b = new byte[len];
		core.readFully(b);
 		// How the bytes combine into a number is decided by the dump's byte order, endType.
 		return endType.toLong(b);
	}
	 
	/**
	 * Reads a bunch of bytes at the given address into an array.
	 * 
	 * @param len the length of the stuff
	 * @return the array.
	 * @throws IOException
	 */
	public byte[] readBytes(long addr, long len) throws IOException { 
	 
		// The length is narrowed to int, and the address is mapped to a file offset before
		// reading.
		byte[] b = new byte[(int)len];
		setAddress(addr);
		core.readFully(b);
 		return b;
	}

	/**
	 * Reads a bunch of bytes at the current position into an array.
	 * 
	 * @param len the length of the stuff
	 * @return the array. 
	 * @throws IOException
	 */
	public byte[] readBytes(long len) throws IOException { 
		byte[] b = new byte[(int)len];
		core.readFully(b);
		return b;
   	}
	
	/**
	 * Reads a pointer from the current position, sets the current position to the pointer and then reads a null 
	 * terminated String.
	 * 
	 * @return the string that is pointed to.
	 * @throws IOException
	 */	
	public String readStringPtr() throws IOException {
		
		// The pointer is one machine word. The position after it is saved so the caller resumes
		// just past the pointer.
		long addr = readAddress();		

		long pos= core.getFilePointer();
		Trace.writeToTrace("Ptr = " + Long.toHexString(addr) + " filepos = " + Long.toHexString(pos));
		setAddress(addr);
		int i = 0;
		// At most 512 bytes are scanned; a string with no zero byte in that range is returned as
		// its first 512 bytes.
		int size = 512;		
		byte[] b = new byte[size];
		while (i < size && (b[i] = core.readByte()) != '\0'){
			i++;
		}
		Trace.writeToTrace("String = " + new String(b,0, i));
		// Restores the position saved after the pointer, not the position of the string.
		setPos(pos);
		return new String(b,0,i);
	}
	
	/**
	 * Reads a null terminated String at the current position.
	 * 
	 * @return the string present at the current position.
	 * @throws IOException 
	 */	
	public String readString() throws IOException {
		// First pass only counts bytes up to the zero byte, then the string is reread from the
		// start. End of file before a zero byte throws EOFException.
		final long stringStart = getPos();
		final int maxlen = Integer.MAX_VALUE;
		int stringSize = 0;

		while(stringSize < maxlen && core.readByte() != 0){
			stringSize++;
		}
		
		// we've found the null byte, let's go back to the start
		setPos(stringStart);
		byte b[] = new byte[stringSize];
		// Leaves the position on the terminating zero byte, not past it.
		core.readFully(b);

		return new String(b,0,stringSize);
 	}
	
	/**
	 * Reads a null terminated String at the address specified.
	 * 
	 * @param address the address of the string
	 * @return the string at the address
	 * @throws IOException
	 */
	public String readString(long address) throws IOException {
		setAddress(address);
		return readString();
	}
	/**
	 * Reads a char[] at the current location. Discards the word following the array length.
	 * @throws IOException 
	 */
	public char[] readCharArray() throws IOException {
		Trace.writeToTrace("DumpReader.readCharArray at "+getPos()) ;
		int arraySize;
		// The header is a length word plus one discarded word, each of machine word size: 8 bytes
		// total on 4-byte words, 16 on 8-byte words.
		if( wordLength.size == 4){
			arraySize = (int) readInt();
			readInt();
		}else{
			arraySize = (int) readLong();
			readLong();
		}
		Trace.writeToTrace("DumpReader.readCharArray - length is " + arraySize);
		long remaining = core.length() - getPos();
		// Each char takes 2 bytes, so with 100 bytes left at most 50 chars are allowed. Negative
		// or larger lengths are rejected before allocating.
		if (arraySize < 0 || arraySize > remaining / 2) {
			throw new IOException("Invalid char array length " + arraySize + " at file position " + getPos());
		}
		char[] result = new char[arraySize];
		for (int i = 0; i < arraySize; i++) {
			Trace.writeToTrace("DumpReader.readCharArray - reading at address 0x" + Long.toHexString(getAddress(getPos())));
			result[i] = readChar();
			Trace.writeToTrace("DumpReader.readCharArray - char["+i+"] is '" + result[i] +"'");	
		}		
		return result;
	}
	
	/**
	 * Reads a 2 byte wide char at the current location.
	 * 
	 * @return the char at the location.
	 * @throws IOException
	 */
	public char readChar() throws IOException {
		// Two bytes, ordered by endType, form one char.
		char c = (char) readBytes(2);
		return c;
	}
	
	/**
	 * Reads len bytes at the current location as a String.
	 * 
	 * @param len the number of bytes to read.
	 * @return the string formed from the bytes read.
	 * @throws IOException
	 */
	public String readString(int len) throws IOException {
		byte[] b = new byte[len];
		core.readFully(b);
		// Decoded with the platform default charset.
		return new String(b);
	}
	
	/**
	 * Shorthand for readBytes with (len = 1).
	 * 
	 * @return (len=1) value at the current file location.
	 * @throws IOException
	 */
	public long readByte() throws IOException {
		return readBytes(1);
	}
	
	/**
	 * Shorthand for readBytes with (len=2).
	 * 
	 * @return (len = 2) value at the current file location.
	 * @throws IOException
	 */
	public long readShort() throws IOException {
		return readBytes(2);
	}

	/**
	 * Shorthand for readBytes with (len = 4).
	 * 
	 * @return (len = 4) value at the current file location.
	 * @throws IOException
	 */
	public long readInt() throws IOException {
		return readBytes(4);
	}

	/**
	 * Shorthand for readBytes with (len = 8).
	 * 
	 * @return (len = 8) value at the current file location.
	 * @throws IOException
	 */
	public long readLong() throws IOException {
		return readBytes(8);
	}

	/**
	 * Gets the current location of the dump file.
	 * 
	 * @return the current location.
	 * @throws IOException
	 */
	public long getPos() throws IOException {
		return core.getFilePointer();
	}
	/**
	 * Sets the current location of the dump file. Primary use should be to allow another method to 
	 * store and store and restore current location.
	 * 
	 * @param newOffset absolute file location.
	 * @throws IOException
	 */
	public void setPos(long newOffset) throws IOException {
		Trace.writeToTrace("DumpReader.setPos(): Seeking to " +newOffset);
		core.seek(newOffset);
	}
	
	/**
	 * Uses the given address space level address to find the offset in the dump and sets this
	 * as the current location in the dump.
	 * 
	 * @param Address the address space level address.
	 * @throws IOException
	 */
	public void setAddress(long Address) throws IOException {
		// Address-space addresses are not file offsets; the mapper translates them.
		long newOffset = mapper.getOffset(Address);	
		Trace.writeToTrace("DumpReader.setAddress(): address is 0x"+Long.toHexString(Address) + " offset is " + newOffset ); 
		setPos(newOffset);
	}
	
	/**
	 * return the Address space address for a given file offset
	 */
	public long getAddress(long pos) {
		try {
			return mapper.getAddress(pos);
		} catch (IOException e) {
			//TODO Handle this
			e.printStackTrace();
		}
		// Callers get -1 when the mapper throws.
		return -1;
	}
	
	/**
	 * Gets an offset according to the word length at the current position.
	 * @return
	 * @throws IOException
	 */
	public long readAddressOffset() throws IOException {
		// On 4-byte words the int cast sign-extends, so 0xFFFFFFF0 becomes -16. readAddress
		// applies no such cast.
		long offset = readBytes(wordLength.size);
		if (wordLength.size == 4){
			int off = (int)offset;			
			Trace.writeToTrace("Offset is l:" + offset + " i:" + off);
			offset = off;
			Trace.writeToTrace("Offset is l:" + offset);
		}
		return offset;
	}
	
	/**
	 * Get an machine word at the current position.
	 * @return the address formed from the WordLength bytes at the current position
	 * @throws IOException
	 */
	public long readAddress() throws IOException { 
		return readBytes(wordLength.size);
	}
	
	/*
	 * following methods are (setAddress(address) + method ) - mostly created for the convenience of
	 * classes outside of the utils package 
	 */

	/**
	 * see {@link readByte}
	 * @throws IOException 
	 */
	public  long readByte(long address) throws IOException {
		setAddress(address);
		return readByte();
	}

	/**
	 * see {@link readInt}
	 * @throws IOException 
	 */
	public long readInt(long address) throws IOException {
		setAddress(address);
		return readInt();
	}

	/**
	 * see {@link readLong}
	 * @throws IOException 
	 */
	public long readLong(long address) throws IOException {
		setAddress(address);
		return readLong();
	}

	/**
	 * see {@link readShort}
	 * @throws IOException 
	 */
	public long Short(long address) throws IOException {
		// Same as readShort after seeking to the mapped address.
		setAddress(address);
		return readShort();
	}

	/**
	 * see {@link readAddress}
	 */
	public long readPointer(long address) throws IOException {
		setAddress(address);
		// Same as readAddress after seeking to the mapped address.
		return readBytes(wordLength.size);
	}
	
	/**
	 * see {@link readCharArray}
	 */
	public char[] readCharArray(long address) throws IOException {
		setAddress(address);
		return readCharArray();
	}

	/** The underlying RandomAccessFile */
	RandomAccessFile core; 
	/** The endianess read from core */
	public WordType endType; 
	/** A WordLength object giving the word size used while reading. */
	public WordLength wordLength; 
	/** The mapper which help us to map between addresses and offsets in the file. Supplied to the constructor */
	Mapper mapper; 
		
}
