/*
 * Decodes one field block from the dump into a field view bound to a particular object, or to the
 * class's static storage. The constructor reads the block's name, access bits, flags and instance
 * offset once, and turns each access and flag bit into a Boolean attribute. getValue and
 * getValueAsString then pick the slot address: the static slot for static fields, otherwise object
 * data address plus offset. They read that slot at a width set by the reference and two-word
 * flags. For reference fields the string form follows the pointer to report an array, a
 * class@address, or the contents of a String.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.java.ObjectFieldProxy;

import java.util.Map;
import java.util.TreeMap;

/**
 * Provides an implementation of ObjectFieldProxy 
 */
public class ObjectFieldProxyImpl implements ObjectFieldProxy {
	
	/*
	 * Access flag bits of the field block's member.access value.
	 */
	private static final int JVM_ACC_PUBLIC    = 0x0001;
	private static final int JVM_ACC_PRIVATE   = 0x0002;
	private static final int JVM_ACC_PROTECTED = 0x0004;
	private static final int JVM_ACC_STATIC    = 0x0008; 
	private static final int JVM_ACC_FINAL     = 0x0010;
	private static final int JVM_ACC_SUPER     = 0x0020;
	private static final int JVM_ACC_VOLATILE  = 0x0040;
	private static final int JVM_ACC_TRANSIENT = 0x0080;

	/**
	 * Bits of the field block's member.flags value, as distinct from the access bits above.
	 */
	private static int MBF_FB_IsTwoWordValue = 0x1;
	private static int MBF_FB_IsReferenceValue = 0x2;
	private static int MBF_FB_IsMarkedExcluded = 0x4;
	
	/**
	 * Address the field block was read from, returned unchanged by getFieldDescriptorAddress.
	 */
	private long fieldBlockAddress;
	/**
	 * Base of the owning object's data; instance field slots are found at this address plus
	 * offset.
	 */
	private long objectDataAddress;
	private AddressSpaceProxy context;
	/**
	 * Non-zero marks a field of a shared class, whose static values are not read.
	 */
	private int sharedClassId;
	
	private String name;	
	private int access;
	private int flags;	// two word value / isReference
	private long offset;
	
	private boolean isStatic = false;
	private boolean isReference = false;
	/**
	 * 1 means a 4-byte read in getValue and 2 means an 8-byte read; only non-reference fields use
	 * it.
	 */
	private int slotSize = 1;
	
	/**
	 * Holds one TRUE or FALSE entry per decoded bit, so every key is always present; the TreeMap
	 * iterates them in key order.
	 */
	private TreeMap attributes;
	
	private long static_address;
	
	/**
	 * Cached DataObjects; the class and string ones are created on first use in getValueAsString
	 * and re-pointed with setAddress on each call.
	 */
	private DataObject fieldBlockDO = null;
	private DataObject classBlockDO = null;
	private DataObject stringDO = null;
	
	/**
	 * Read only for non-reference fields, so it stays null for references.
	 */
	private String signature;

	/**
	 * Create new instance
	 * @param fieldBlockAddress address of the field block
	 * @param objectDataAddress address of the object
	 * @param sharedClassId id of the shared class, 0 if not shared
	 * @param context address space to read from
	 */
	public ObjectFieldProxyImpl(long fieldBlockAddress, long objectDataAddress, int sharedClassId, AddressSpaceProxy context)
												throws CorruptDataException, MemoryAccessException {
		this.fieldBlockAddress = fieldBlockAddress;
		this.objectDataAddress = objectDataAddress;
		this.context = context;
		this.sharedClassId = sharedClassId;

		// Lays the "fieldblock" structure over the given address so the members below can be read
		// by name.
		fieldBlockDO = new DataObject(null, "fieldblock", context);
		fieldBlockDO.setAddress(fieldBlockAddress);
		StructuredDataLocator fieldBlockReader = fieldBlockDO.getReader();
		
		name = fieldBlockReader.getString("member.name");
		access = fieldBlockReader.getshort("member.access");
		flags = fieldBlockReader.getshort("member.flags");
		offset = fieldBlockReader.getint("value.instance_offset");
		
		// This is the address of the static slot inside the field block, not a value read from it.
		static_address = fieldBlockDO.getMemberAddress("value.(Hjava_lang_Object*)nonshared_static");

		// Reference fields skip reading the signature because getValue never switches on it for
		// them.
		if ((flags & MBF_FB_IsReferenceValue) == MBF_FB_IsReferenceValue) {
			isReference = true;
		} else {
			signature = fieldBlockReader.getString("member.signature");
		}

		attributes = new TreeMap();

		if ((access & JVM_ACC_PUBLIC) == JVM_ACC_PUBLIC) {
			attributes.put("Public", Boolean.TRUE);
		} else {
			attributes.put("Public", Boolean.FALSE);
		}

		if ((access & JVM_ACC_PRIVATE) == JVM_ACC_PRIVATE) {
			attributes.put("Private", Boolean.TRUE);
		} else {
			attributes.put("Private", Boolean.FALSE);
		}

		if ((access & JVM_ACC_PROTECTED) == JVM_ACC_PROTECTED) {
			attributes.put("Protected", Boolean.TRUE);
		} else {
			attributes.put("Protected", Boolean.FALSE);
		}

		// Besides the attribute, this bit sets isStatic, which chooses the slot address in
		// getAddress, getValue and getValueAsString.
		if ((access & JVM_ACC_STATIC) == JVM_ACC_STATIC) {
			attributes.put("Static", Boolean.TRUE);
			isStatic = true;
		} else {
			attributes.put("Static", Boolean.FALSE);
			isStatic = false;
		}

		if ((access & JVM_ACC_FINAL) == JVM_ACC_FINAL) {
			attributes.put("Final", Boolean.TRUE);
		} else {
			attributes.put("Final", Boolean.FALSE);
		}

		if ((access & JVM_ACC_SUPER) == JVM_ACC_SUPER) {
			attributes.put("Super", Boolean.TRUE);
		} else {
			attributes.put("Super", Boolean.FALSE);
		}

		if ((access & JVM_ACC_VOLATILE) == JVM_ACC_VOLATILE) {
			attributes.put("Volatile", Boolean.TRUE);
		} else {
			attributes.put("Volatile", Boolean.FALSE);
		}

		if ((access & JVM_ACC_TRANSIENT) == JVM_ACC_TRANSIENT) {
			attributes.put("Transient", Boolean.TRUE);
		} else {
			attributes.put("Transient", Boolean.FALSE);
		}

		// slotSize 2 makes the value read in getValue take 8 bytes instead of 4.
		if ((flags & MBF_FB_IsTwoWordValue) == MBF_FB_IsTwoWordValue) {
			attributes.put("TwoWord", Boolean.TRUE);
			slotSize = 2; 
		} else {
			attributes.put("TwoWord", Boolean.FALSE);
			slotSize = 1; 
		}

		if ((flags & MBF_FB_IsReferenceValue) == MBF_FB_IsReferenceValue) {
			attributes.put("Reference", Boolean.TRUE);
		} else {
			attributes.put("Reference", Boolean.FALSE);
		}

		if ((flags & MBF_FB_IsMarkedExcluded) == MBF_FB_IsMarkedExcluded) {
			attributes.put("MarkedExcluded", Boolean.TRUE);
		} else {
			attributes.put("MarkedExcluded", Boolean.FALSE);
		}
	}


	/**
	 * @see com.ibm.dtfj.sov.java.ObjectFieldProxy#getAddress()
	 */
	public long getAddress() {
		// Static fields live at the slot inside the field block; instance fields live at a fixed
		// offset from the object, for example 0x2000 + 12 = 0x200C.
		if (isStatic) {
			return static_address;
		}
		return objectDataAddress + offset;
	}

	/**
	 * @see com.ibm.dtfj.sov.java.ObjectFieldProxy#getFieldDescriptorAddress()
	 */
	public long getFieldDescriptorAddress() {
		return fieldBlockAddress;
	}

	/**
	 * @see com.ibm.dtfj.sov.java.ObjectFieldProxy#getAttributes()
	 */
	public Map getAttributes() {
		return attributes;
	}

	/**
	 * @see com.ibm.dtfj.sov.java.ObjectFieldProxy#getValue()
	 */
	public Object getValue() throws MemoryAccessException, CorruptDataException {
		long returnValueAddress;
		long returnValue;
		
		// Static fields of shared classes return a fixed message string instead of a value, so
		// callers can receive a String here.
		if (isStatic && sharedClassId != 0) {
			return "CANNOT ACCESS SHARED CLASS STATIC DATA YET";			
		}
		
		if (isStatic) {
			returnValueAddress = static_address;
		
		} else {
			returnValueAddress = objectDataAddress + offset;
		}

		// References are read at the image's pointer width and returned as a Long address, not as
		// an object.
		if (isReference) {	// handle reference values
			returnValue = context.readPointer(returnValueAddress);
			return new Long(returnValue);

		} else {
			
			if (slotSize == 2) { // two word values
				returnValue = context.readLong(returnValueAddress);
			} else {
				returnValue = context.readInt(returnValueAddress);
			}
	
			// The first signature character picks the boxed type: byte, short, int and long all
			// come back as Long, float bits are widened to Double, 'C' keeps the low 16 bits as a
			// char, and 'Z' is true for any non-zero value.
			switch (signature.charAt(0)) {
				case 'B':
				case 'S':
				case 'I':
				case 'J':
					return new Long(returnValue);
				case 'C':
					return new Character((char)returnValue);
				case 'F':
					return new Double(Float.intBitsToFloat((int)returnValue));
				case 'D':
					return new Double(Double.longBitsToDouble(returnValue));
				case 'Z':
					return new Boolean(returnValue != 0);
				// Any other first character, such as one seen on a block whose reference flag is
				// clear, is reported as corrupt data.
				default:
					throw new CorruptDataException(new CorruptDataImpl("Invalid field signature " + this));
			}
		}
	}

	public String getValueAsString() throws CorruptDataException, MemoryAccessException {

		if (isStatic && sharedClassId != 0 ) {
			return "CANNOT ACCESS SHARED CLASS STATIC DATA YET";
		}
		
		// Primitive fields reuse getValue, so a float field prints through Double.toString.
		if (!isReference) {
			return this.getValue().toString();
		}
		
		/*
		 * Reference field detected.  First check to see if it is an array or string.
		 */
		long referenceAddress;

		if (isStatic) {
			referenceAddress = static_address;

		} else {
			referenceAddress = objectDataAddress + offset;
		}
		
		long reference;
		// The reference is read at pointer width, as in getValue.
		reference = context.readPointer(referenceAddress);

		// Checking for an array comes first, because arrays are reported by address without
		// looking up a class name.
		JavaObjectProxyImpl hopi = JavaObjectProxyImpl.getInstance(reference, context);
		if (hopi.isArray()) {
			return "Array@0x"+Long.toHexString(reference);
		}
	
		long classBlockAddress = hopi.getClassAddress();
		// The class name comes from the "obj.name" member of the referenced object's class block.
		if (classBlockDO == null) {
			classBlockDO = new DataObject(null, "Hjava_lang_Class", context);
		}
		classBlockDO.setAddress(classBlockAddress);
		String className = classBlockDO.getReader().getString("obj.name");
		if (!className.equals("java/lang/String")) {
			return className + "@0x"+Long.toHexString(reference);
		}
	
		// Object is a string so go get its contents
		if (stringDO == null) {
			stringDO = new DataObject(null, "Hjava_lang_String", context);
		}
		stringDO.setAddress(reference);
		String resultString = stringDO.getReader().getString("obj.value");
	
		// Only the first obj.count characters of the string value are kept, so a value read as
		// "hello!!" with count 5 gives "hello".
		return resultString.substring(0, stringDO.getReader().getLong("obj.count").intValue());
		
	}


	/**
	 * @see com.ibm.dtfj.sov.java.ObjectFieldProxy#getName()
	 */
	public String getName() {
		return name;
	}

    /**
     * @return true if static, false otherwise
     */
    boolean isStatic() {
        return isStatic;
    }
	
	
    /**
     * Get the static state
     * @param fieldBlockAddress address of the field block
     * @param context address space to read from
     * @return true if the field block is marked static
     */
    static boolean isStatic(long fieldBlockAddress, AddressSpaceProxy context) 
    												throws MemoryAccessException, CorruptDataException{
		DataObject fieldBlockDO = new DataObject(null, "fieldblock", context);
		fieldBlockDO.setAddress(fieldBlockAddress);
		StructuredDataLocator fieldBlockReader = fieldBlockDO.getReader();

		// The access word is read again here, so callers can test for static before building a
		// full proxy.
		short access = (short)(fieldBlockReader.getShort("member.access").intValue());
		
		// is static?
		if ((access & JVM_ACC_STATIC) == JVM_ACC_STATIC) {
			return true;
		}
    	return false;
    }
    
	public String toString() {
		// For reference fields signature was never read, so it appears as "null" here.
		return "ObjectField: " + signature + ", " + name;
	}
	
	

}
