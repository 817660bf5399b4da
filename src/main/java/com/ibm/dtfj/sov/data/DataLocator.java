package com.ibm.dtfj.sov.data;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;

import java.lang.reflect.Method;
import java.util.StringTokenizer;

/**
 * Resolves mapto locator strings against descriptors and an owner object,
 * reading the located values from the address space.
 */

public class DataLocator implements StructuredDataLocator 
{
	// These states are used during the parsing of a maptoList locator string
	// STATE_BEGIN is scanning for a cast "(" or a name "x"
	final static int STATE_BEGIN=0; 
	
	// STATE_CAST is scanning for end of cast "(xyz)"
	final static int STATE_CAST=1; 
	
	// STATE_NAME is scanning for the end of a name, either "." or "(" of a method
	final static int STATE_NAME=2; 
	
	// STATE_METHOD is scanning for end of method invocation, 
	// eg STATE_NAME scanning "xyz()" which ends with ")"
	final static int STATE_METHOD=3; 
	
	// STATE_POINTER is scanning for end of pointer cast, eg "(xyz**)";
	// each further * adds a level of indirection, and the closing ")"
	// changes the state to STATE_NAME.
	final static int STATE_POINTER=4; 
	
	// STATE_END is in accepting state.
	final static int STATE_END=5; 
	
	String type = null;
	StructuredObjectDescriptor descriptor = null;
	long Address = 0;

	DescriptorMember member = null;  // the last member resolved while parsing
	AddressSpaceProxy context = null; // this is for memory/image access
	Object owner = null;		// the object the locator is resolved against
	String mapto = null; // this is updated by every parse call

	boolean atPrimitive=false;	// used during iterating descriptor members
	boolean atConstant=false;	// set when the mapto is a quoted constant
	long constantLong = 0;		// used to return this constant as a long
	String constantString = null; // used to return this constant as a string
	
	// These are used in parsing, and error messages, 
	// to help the user understand exactly what went wrong...
	StringBuffer parseTrace = null; 
	int entryNum = 0;
	
	/**
	 * Creates a DataLocator that will start parsing either from a descriptor
	 * name, or from the address of the owner object.  Entry level names are
	 * looked up first as descriptors and then as members of the owner.
	 * 
	 * @param owner - a DataObject owner or another owning object
	 * @param context - the address space used for accessing memory
	 */
	public DataLocator(Object owner, AddressSpaceProxy context)
	{
		this.owner = owner;
		this.context = context;
		if (context == null)
			throw new NullPointerException("DataLocator Constructor: AddressSpace context is null.");
	}

/**
 * Sets the object that following mapto strings are resolved against.
 * @param newOwner - the new owner
 */
	public void setOwner(Object newOwner) {
		owner = newOwner;
	}

	/**
	 * maptoList holds alternatives separated by "|", tried left to right. The first alternative
	 * that fully resolves wins. A failing alternative's CorruptDataException is dropped and the
	 * next one is tried. An empty list throws, and the message carries only the trace of the last
	 * attempt.
	 */
	public void parse(String maptoList) throws CorruptDataException
	{
		StringTokenizer maptoSplitter = new StringTokenizer(maptoList, "|");
		
		while (maptoSplitter.hasMoreTokens()) {
			try {
				if (parseMapto(maptoSplitter.nextToken()))
					return;
			} catch (CorruptDataException e) {}
		}

		throw new CorruptDataException(new CorruptDataImpl(
			"can't parse \"" + maptoList + "\"" + parseTrace));
	}
	
	/**
	 * Grammar: entries separated by ".", each an optional "(Type)" or "(Type**)" cast followed by
	 * a name. An entry may also be "(Type)method()". For example, "(Foo*)bar.baz" resolves bar as
	 * type Foo through one pointer, then baz inside it. Returns false on a syntax error.
	 * Resolution errors propagate as CorruptDataException.
	 */
	private boolean parseMapto(String mapto) throws CorruptDataException
	{
		char thisChar = 0;
		int state = STATE_BEGIN;
		int start=0;
		String name = null;
		String cast = null;
		boolean isMethod=false;
		int indirection=0;
		
		this.mapto = mapto;
		
		// Every per-parse field is reset so that nothing from an earlier or failed alternative
		// leaks into this one.
		type = null;
		descriptor = null;
		Address = 0;
		member = null;
		atPrimitive=false;
		atConstant = false;
		constantLong = 0;
		constantString = null;
		parseTrace = new StringBuffer();
		
		// trivial parse for "1234" style
		if (mapto.endsWith("\"") && mapto.startsWith("\"")) {
			atConstant = true;
			constantString = mapto.substring(1, mapto.length() - 1);
			try {
				constantLong = Long.parseLong(constantString);
			} catch (NumberFormatException n) {
				constantLong = 0;
			}
			return true;
		}

		// The appended "." ends the last entry like every other one, so it is processed inside the
		// loop.
		mapto = mapto + ".";	// terminate parsing gracefully
		int maplen = mapto.length();
		
		entryNum = 1;
		
		// go through the string character by character
		// modifying the parse state
		for (int ix=0; ix < maplen; ix++) {
			thisChar = mapto.charAt(ix);
			switch (state) {
			case STATE_BEGIN:
				start = ix;
				if (thisChar == '(') {
					state = STATE_CAST;
					start++;
				} else if (thisChar == '.') {
					// A leading or doubled "." means an empty entry and rejects this alternative.
					return false;
				} else {
					state = STATE_NAME;
				}
				break;
			case STATE_CAST:
				if (thisChar == ')') {
					cast = mapto.substring(start, ix);
					state = STATE_NAME;
					start = ix+1;
				} else if (thisChar == '*') {
					cast = mapto.substring(start, ix);
					indirection++;
					state = STATE_POINTER;
				} else if (thisChar == '.') {
					return false;
				}
				break;
			case STATE_NAME:
				if (thisChar == '(') {
					// A method call needs a cast, because the cast names the descriptor for the
					// returned address.
					if (cast == null)
						return false;
					name = mapto.substring(start, ix);
					state = STATE_METHOD;
				} else if (thisChar == '.') {
					name = mapto.substring(start, ix);
					if (name.length() == 0)
						return false;
					try {
						processMemberEntry(name, cast, indirection);
					} catch (IllegalArgumentException e) {
						return false;
					}
					state = STATE_BEGIN;
					cast = null;
					name = null;
					indirection = 0;
					entryNum++;
				}
				break;
			case STATE_METHOD:
				if (thisChar == ')') {
					isMethod = true;
					state = STATE_END;
				} else {
					return false;
				}
				break;
			case STATE_POINTER:
				if (thisChar == ')') {
					state = STATE_NAME;
					start = ix+1;
				} else if (thisChar == '*') {
					indirection++;
				} else if (thisChar == '.') {
					return false;
				}
				break;
			case STATE_END:
				if (thisChar == '.') {
					if (isMethod) {
						try {
							processMethodEntry(name, cast, indirection);
						} catch (CorruptDataException e) {
							return false;	
						}
					} else {
						try {
							processMemberEntry(name, cast, indirection);
						} catch (CorruptDataException e) {
							return false;
						}
					}
					state = STATE_BEGIN;
					cast = null;
					name = null;
					isMethod = false;
					indirection = 0;
					entryNum++;
				} else {
					return false;
				}
				break;
			}
		}
		
		// Input that stops partway through an entry never gets back to STATE_BEGIN and is
		// rejected.
		if (state != STATE_BEGIN)
			return false;
		
		return true;
	}

	
	/**
	 * Once a method name has been identified, it is invoked on the owner
	 * object and its Long result is used as the address, typed by the cast.
	 * 
	 * @throws CorruptDataException
	 */
	private void processMethodEntry(String name, String cast, int indirection) throws CorruptDataException {
		// The method is found and invoked reflectively with no arguments and must return a Long,
		// which becomes Address. Each cast "*" then dereferences one pointer level. The cast's
		// descriptor stays current for the following entries.
		parseTrace.append("(" + (cast==null ? "" : cast) + ")" + (name==null ? "" : name) + " ");
		
		if (atPrimitive) 
			throw new CorruptDataException(new CorruptDataImpl(
					"Cannot reference a member when previous is a primitive type"));
		
		Method mthd = null;
		
		try {
			mthd = owner.getClass().getMethod(name);
		} catch (Exception e) {
			throw new CorruptDataException(new CorruptDataImpl(
					"Method \"" + name + "\" is not a valid method for the recieved owner proxy:" +
					owner.getClass().getName()));		
		}
		
		try {
			Address = ((Long)mthd.invoke(owner, (Object[])null)).longValue();
		} catch (Exception e) {
			throw new CorruptDataException(new CorruptDataImpl(
					"Method \"" + name + "\" is not a valid method for the recieved owner proxy:" +
					owner.getClass().getName()));		
		}
		
		type = cast;
		descriptor = context.getDescriptor(type);
		if (descriptor == null) {
			throw new CorruptDataException(new CorruptDataImpl(
					"Could not find descriptor matching cast"));
		}
		
		parseTrace.append("[0x" + Long.toHexString(Address) + "], ");
		
		while (indirection > 0) {
			try {
				Address = context.readPointer(Address);
				parseTrace.append("[" + Long.toHexString(Address) + "], ");
				indirection--;
			} catch (MemoryAccessException ae) {
				throw new CorruptDataException(new CorruptDataImpl(
						"Unable to access address, trace: " + parseTrace));
			}
		}

		
	}
	
	/**
	 * Once a descriptor member name has been identified, then the address of this member
	 * is read from the parent object using the name to read from the underlying
	 * descriptor or object address.  If a cast is specified on the member, then
	 * this overrides any real type from the member.
	 * 
	 * @param name
	 * @param cast
	 * @param indirection
	 * @throws CorruptDataException
	 */
	private void processMemberEntry(String name, String cast, int indirection) throws CorruptDataException {
		parseTrace.append("(" + (cast==null ? "" : cast) + ")" + (name==null ? "" : name) + " ");
		
		if (atPrimitive) 
			throw new CorruptDataException(new CorruptDataImpl(
					"Cannot reference a member when previous is a primitive type"));

		// Only the first entry may name a descriptor (type) directly. Address then stays 0. If the
		// owner is a DataObject whose descriptor has a member of the same name, the member
		// interpretation wins.
		if (entryNum == 1) {
			descriptor = context.getDescriptor(name); // could be class name
			if (descriptor != null) {
				type = name;
				if (owner != null && owner instanceof DataObject) {
					if (((DataObject)owner).getDescriptor().getMember(name) != null) {
						descriptor = null;
					} else {
						return;
					}
				} else {
					return;
				}
			}
			if (owner == null) {
				throw new CorruptDataException(new CorruptDataImpl(
					"Could not find descriptor matching entry"));
			}
		}
		
		// The previous entry was a struct or union member, so this name is looked up inside it.
		if (member != null && member instanceof StructUnionDescriptor)
		{
			member = ((StructUnionDescriptor)member).getMember(name);
		}
		
		if (member == null && descriptor != null) {
			member = descriptor.getMember(name);
		}
		
		// Falls back to the owner's descriptor and rebases Address at the owner. This can happen
		// on any entry, not only the first.
		if (member == null && owner != null && owner instanceof DataObject) {
			descriptor = ((DataObject)owner).getDescriptor();
			Address = ((DataObject)owner).getAddress();
			member = descriptor.getMember(name);			
		}
		
		if (member == null) {
			throw new CorruptDataException(new CorruptDataImpl(
					"Unable to find matching member named '" + name +
					"'. Check spelling (this is case-sensitive).")); 
		}
		
		descriptor = null;
		type = member.getType();
		int ptrLevel = member.getIndirection();
		// An explicit cast replaces both the member's type and its pointer level.
		if (cast != null) {
			type = cast;
			ptrLevel = indirection;
		}
		// For example, base 0x1000 plus member offset 0x18 gives 0x1018.
		Address = Address + member.getByteOffset();
		parseTrace.append("[0x" + Long.toHexString(Address) + "], ");
		
		// Each pointer level replaces Address with the pointer stored at it.
		while (ptrLevel > 0) {
			try {
				Address = context.readPointer(Address);
				parseTrace.append("[" + Long.toHexString(Address) + "], ");
				ptrLevel--;
			} catch (MemoryAccessException ae) {
				throw new CorruptDataException(new CorruptDataImpl(
						ae.getPointer(), 
						"Unable to access address 0x" + Long.toHexString(Address) + " for member '" + member.getName()));
			}
		}
		
		// For Union and Structure, member is kept so the next name is looked up inside it. A type
		// with a descriptor becomes the new descriptor. Any other type is primitive, and no
		// further entry may follow it.
		if (!type.equals("Union") && !type.equals("Structure")) {
			descriptor = context.getDescriptor(type);
			if (descriptor == null) {
				atPrimitive = true;
			} else {
				member = null;
			}
		}
	}

	public Long getPointerAt(long address)
	{
		try{
			return new Long(context.readPointer(address));
		}catch (MemoryAccessException ae){
			// unreadable addresses are reported as 0
		}
		return new Long(0);
	}

	/**
	 * Returns the descriptor resolved by the last parse.
	 */
	public StructuredObjectDescriptor getDescriptor() {
		return descriptor;
	}

	public long getAddress() {
		return Address;
	}

	public DescriptorMember getMember() {
		return member;
	}

	public String getString(String mapto) throws CorruptDataException, MemoryAccessException
	{
		parse(mapto);
		
		if (atConstant)
		{
			return constantString;
		}
		
		char[] c = null;
		// HArrayOfChar is read as a char array. Every other type is read as a NUL-terminated byte
		// string.
		if (type.equals("HArrayOfChar"))
		{
			c = context.readCharArray(Address);
			return new String(c);
		}
			
		return getCString();
	}

	public Long getLong(String mapto) throws CorruptDataException
	{
		parse(mapto);
		
		if (atConstant)
		{
			return new Long(constantLong);
		}
		
		// Reads as many bytes as the last resolved member's size, so the mapto must end at a
		// member, not at a bare descriptor.
		return readPrimitiveValue(Address, member.getByteSize());
	}

	public Integer getInteger(String mapto) throws CorruptDataException {
		return new Integer(getLong(mapto).intValue());
	}
	
	public Character getChar(String mapto) throws CorruptDataException {
		return new Character((char)(getLong(mapto).byteValue() & 0xFF));		
	}

	public Byte getByte(String mapto) throws CorruptDataException {
		return new Byte(getLong(mapto).byteValue());		
	}

	public Byte[] getBytes(String mapto, int len) throws CorruptDataException {
		Byte[] b;
		
		parse(mapto);
		b = new Byte[len];
		for (int i = 0; i < len; i++) {
			// Reads len single bytes starting at Address. len 0 still parses, then returns an
			// empty array.
			b[i] = new Byte(this.readPrimitiveValue(Address + i, 1).byteValue());
		}
		return b; 
	}

	public Short getShort(String mapto) throws CorruptDataException {
		return new Short(getLong(mapto).shortValue());		
	}

	public Float getFloat(String mapto) throws CorruptDataException {
		// Reinterprets the low 32 bits as an IEEE float bit pattern rather than converting the
		// number.
		return new Float(Float.intBitsToFloat(getLong(mapto).intValue()));		
	}

	public Double getDouble(String mapto) throws CorruptDataException {
		return new Double(Double.longBitsToDouble(getLong(mapto).longValue()));		
	}

	public Boolean getBoolean(String mapto) throws CorruptDataException {
		return new Boolean(getLong(mapto).longValue() != 0);		
	}

	private String getCString() 
	throws CorruptDataException
	{
		// Address 0 is treated as a null pointer.
		if (Address == 0)
			throw new CorruptDataException(new CorruptDataImpl(
					"Null address encountered accessing structure member " + member.getName() + ", parseTrace=" + parseTrace));
		StringBuffer txt = new StringBuffer();
		byte[] b = null; 
		long addr = Address;
		try {
			do {
				// Reads one byte at a time up to a NUL byte or an empty read. Each byte becomes a
				// char directly, with no charset decoding.
				b = context.readBytes(addr, 1);
				if ((b != null) && (b.length != 0) && (b[0] != 0)) {
					txt.append((char)(b[0] & 0xFF));
				}
				addr++;
			}
			while ((b != null) && (b.length != 0) && (b[0] != 0));
		} catch (MemoryAccessException ae) {
			throw new CorruptDataException(new CorruptDataImpl(
					ae.getPointer(), ae.getMessage()));
		}
		return txt.toString();
	}


	private Long readPrimitiveValue(long address, int byteSize) 
	throws CorruptDataException
	{
		if (address == 0)
			throw new CorruptDataException(new CorruptDataImpl(
					"Null address encountered accessing structure member " + member.getName() + ", parseTrace=" + parseTrace));
		
		long value = 0;
		try{
			// Sizes other than 1, 2, 4 or 8 read nothing and return 0.
			switch(byteSize){
			case 1:
				value = context.readByte(address);
				break;
			case 2:
				value = context.readShort(address);
				break;
			case 4:
				value = context.readInt(address);
				break;
			case 8:
				value = context.readLong(address);
				break;
			}
			return new Long(value);	
		} catch (MemoryAccessException ae) {
			throw new CorruptDataException(new CorruptDataImpl(
					ae.getPointer(), ((ae.toString()) + ", trace: " + parseTrace)));
		}		
	}

	public long getlong(String mapto) throws CorruptDataException, MemoryAccessException {
		return getLong(mapto);
	}

	public int getint(String mapto) throws MemoryAccessException, CorruptDataException {
		return getInteger(mapto);
	}

	public char getchar(String mapto) throws MemoryAccessException, CorruptDataException {
		return getChar(mapto);
	}

	public byte getbyte(String mapto) throws MemoryAccessException, CorruptDataException {
		return getByte(mapto);
	}

	public byte[] getbytes(String mapto, int len) throws CorruptDataException {
		byte[] b;
		
		parse(mapto);
		b = new byte[len];
		for (int i=0; i < len; i++) {
			b[i] = this.readPrimitiveValue(Address + i, 1).byteValue();
		}
		return b; 
	}

	public short getshort(String mapto) throws MemoryAccessException, CorruptDataException {
		return getShort(mapto);
	}

	public float getfloat(String mapto) throws MemoryAccessException, CorruptDataException {
		return getFloat(mapto);
	}

	public double getdouble(String mapto) throws MemoryAccessException, CorruptDataException {
		return getDouble(mapto);
	}

	public boolean getboolean(String mapto) throws MemoryAccessException, CorruptDataException {
		return getBoolean(mapto);
	}
}
