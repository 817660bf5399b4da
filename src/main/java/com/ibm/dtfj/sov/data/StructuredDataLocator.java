package com.ibm.dtfj.sov.data;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;

/**
 * Reads fields of one structure by name, using its descriptor. The getters come in pairs.
 * Capitalised ones such as getLong return wrapper objects, and lower-case ones such as getlong
 * return primitives. Both throw when the field cannot be read or its data is corrupt. getBytes and
 * getbytes read n bytes starting at the field.
 */
public interface StructuredDataLocator {

	/**
	 * Takes an address rather than a field name, and can throw only MemoryAccessException.
	 */
	public Long getPointerAt(long address)
	  throws MemoryAccessException;

	public StructuredObjectDescriptor getDescriptor();
	
	/**
	 * Field lookups go through the same descriptor that getDescriptor returns.
	 */
	public String getString( String fieldName ) 
	  throws CorruptDataException, MemoryAccessException;
	
	// extract a long from the current object using a field name
	public Long getLong( String fieldName ) 
	  throws CorruptDataException, MemoryAccessException;
	// extract an integer from the current object using a field name
	public Integer getInteger( String fieldName ) 
	  throws MemoryAccessException, CorruptDataException;
	// extract a char from the current object using a field name
	public Character getChar( String fieldName ) 
	  throws MemoryAccessException, CorruptDataException;
	// extract a byte from the current object using a field name
	public Byte getByte( String fieldName ) 
	  throws MemoryAccessException, CorruptDataException;
	// extract an array of n bytes from a field
	public Byte[] getBytes( String fieldName, int n ) 
	  throws MemoryAccessException, CorruptDataException;
	// extract a short from the current object using a field name
	public Short getShort( String fieldName ) 
	  throws MemoryAccessException, CorruptDataException;
	// extract a Float from the current object using a field name
	public Float getFloat( String fieldName ) 
	  throws MemoryAccessException, CorruptDataException;
	// extract a Double from the current object using a field name
	public Double getDouble( String fieldName ) 
	  throws MemoryAccessException, CorruptDataException;
	// extract a boolean from the current object using a field name
	public Boolean getBoolean( String fieldName ) 
	  throws MemoryAccessException, CorruptDataException;

	// get the a long from the current object by offset name
	public long getlong( String fieldName ) 
	  throws CorruptDataException, MemoryAccessException;
	// get the an integer from the current object by offset name
	public int getint( String fieldName ) 
	  throws MemoryAccessException, CorruptDataException;
	// get the a char from the current object by offset name
	public char getchar( String fieldName ) 
	  throws MemoryAccessException, CorruptDataException;
	// get the a byte from the current object by offset name
	public byte getbyte( String fieldName ) 
	  throws MemoryAccessException, CorruptDataException;
	// get the an array[n] byte from the current object by offset name
	public byte[] getbytes( String fieldName, int n ) 
	  throws MemoryAccessException, CorruptDataException;
	// get the a short from the current object by offset name
	public short getshort( String fieldName ) 
	  throws MemoryAccessException, CorruptDataException;
	// get the a float from the current object by offset name
	public float getfloat( String fieldName ) 
	  throws MemoryAccessException, CorruptDataException;
	// get the a double from the current object by offset name
	public double getdouble( String fieldName ) 
	  throws MemoryAccessException, CorruptDataException;
	// get the a boolean from the current object by offset name
	public boolean getboolean( String fieldName ) 
	  throws MemoryAccessException, CorruptDataException;

}
