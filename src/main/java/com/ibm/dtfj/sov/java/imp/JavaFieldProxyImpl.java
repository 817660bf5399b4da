/*
 * Reads one Java field's description from a "fieldblock" structure in a dump's address space, and
 * returns the field's value for a receiver object or, for a static field, for its class. Each
 * constructor binds a DataObject and its reader, then calls fixup, which reads the declaring
 * class, name, signature, flag bits, access modifiers and the three possible value locations once
 * and caches them. get checks the receiver against the declaring class, and getValue then picks
 * the value's address and wraps what it reads as an object effigy or a boxed primitive. The typed
 * getters call get and convert the result, or reject it with IllegalArgumentException.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.imp.JavaFieldEffigy;
import com.ibm.dtfj.sov.imp.JavaObjectEffigy;
import com.ibm.dtfj.sov.java.JavaClassProxy;
import com.ibm.dtfj.sov.java.JavaFieldProxy;

import java.lang.reflect.Modifier;

/**
 * The AddressSpaceProxy-sided Java class field proxy.
 */
public class JavaFieldProxyImpl implements JavaFieldProxy {
    // the underlying source of information regarding this field
    private AddressSpaceProxy context;
    /**
     * The fieldblock view behind this proxy; equals and hashCode depend only on it, so two proxies
     * over the same fieldblock compare equal.
     */
    private DataObject myDataObject;
    /**
     * Reader over myDataObject that fixup uses to pull named members.
     */
    private StructuredDataLocator myReader;

    // Local representation of some interesting fields from fieldblock
    private boolean isTwoWordValue = false;

    /**
     * Set from flag bit MBF_FB_IsReferenceValue; when true getValue reads a pointer and returns an
     * object effigy instead of a boxed primitive.
     */
    private boolean isReferenceValue = false;

    /**
     * Set from flag bit MBF_FB_IsMarkExcluded in fixup.
     */
    private boolean isMarkExcluded = false;

    /**
     * Derived from the access modifiers; decides whether get needs a receiver and which address
     * getValue uses.
     */
    private boolean isStatic = false;

    private String mySignature = null;

    /**
     * Raw "member.access" short; fixup tests it against Modifier.STATIC, and getModifiers widens
     * it to int with sign extension.
     */
    short myModifiers;

    private String myName = null;

    private JavaClassProxyImpl myDeclaringClass;

    private String myClassName;

    /**
     * Byte offset of an instance field's value from the start of the object's data, read as an int
     * in fixup.
     */
    long offset;

    /**
     * Address of the nonshared_static member inside the fieldblock itself, so a non-shared static
     * value is read from the fieldblock rather than from an object.
     */
    long staticAddress;

    private static final short MBF_MB_IsTrusted = 1;

    private static final short MBF_MB_MethodTraceOn = 2;

    private static final short MBF_MB_MethodTraceArgsOn = 4;

    private static final short MBF_MB_IsOverride = 8;

    private static final short MBF_MB_IsUnnecessary = 16;

    private static final short MBF_MB_IsNecessary = 32;

    private static final short MBF_MB_HasRun = 64;

    private static final short MBF_MB_IsTriggerMethodTraceOn = 128;

    private static final short MBF_MB_JVMTagged = 256;

    /**
     * Field-block flag masks tested against "member.flags" in fixup; each is a single bit, so they
     * combine, e.g. flags 3 sets both isTwoWordValue and isReferenceValue.
     */
    private static final short MBF_FB_IsTwoWordValue = 1;

     private static final short MBF_FB_IsReferenceValue = 2;

     private static final short MBF_FB_IsMarkExcluded = 4;

    /**
     * Added to the pointer read from the shared mirror slot; used only when sharedClassId is
     * nonzero.
     */
    long sharedStaticOffset;
    /**
     * Zero means the static is not shared; a nonzero value indexes the static_variable_mirrors
     * array in getValue.
     */
    int sharedClassId;
    

    public JavaFieldProxyImpl(long address, AddressSpaceProxy context)
            throws MemoryAccessException, CorruptDataException {
        myDataObject = new DataObject(null, "fieldblock", context);
        // The fresh view is positioned at the given address before its reader is taken.
        myDataObject.setAddress(address);
        this.context = context;
        myReader = myDataObject.getReader();
        // fixup runs last because it needs myReader and context already set.
        fixup();
    }

    /**
     * The supplied DataObject must be laid out as a fieldblock, since fixup reads its members by
     * name.
     */
    public JavaFieldProxyImpl(DataObject dataObject, AddressSpaceProxy context)
            throws CorruptDataException, MemoryAccessException {
        myDataObject = dataObject;
        this.context = context;
        myReader = myDataObject.getReader();
        fixup();
    }

    /***************************************************************************
     * Initialize from myDataObject, and cache some reused fields in the
     * interests of efficiency
     */
    private void fixup() throws CorruptDataException, MemoryAccessException {
        // get class
        myDeclaringClass = new JavaClassProxyImpl(new DataObject(myDataObject,
                "member.clazz", context), context);

        // get flags
        short flags = myReader.getshort("member.flags");

        // The first signature character later selects the boxing type in getValue.
        mySignature = myReader.getString("member.signature");
        myName = myReader.getString("member.name");

        // Initialise interesting field data.
        if ((flags & JavaFieldProxyImpl.MBF_FB_IsTwoWordValue) != 0) {
            isTwoWordValue = true;
        }
        if ((flags & JavaFieldProxyImpl.MBF_FB_IsReferenceValue) != 0) {
            isReferenceValue = true;
        }
        if ((flags & JavaFieldProxyImpl.MBF_FB_IsMarkExcluded) != 0) {
            isMarkExcluded = true;
        }
        // access value
        myModifiers = myReader.getshort("member.access");
        
        // check if field is static [access = 0x8]
        isStatic = (myModifiers & Modifier.STATIC) != 0;
        
        // address of the non-shared static value, plus the offsets used for shared statics and instance fields
        staticAddress = myDataObject.getMemberAddress("value.(Hjava_lang_Object*)nonshared_static");
        // Both offsets are read as ints and widened to long.
        sharedStaticOffset = myReader.getint("value.shared_static_offset");
        offset = myReader.getint("value.instance_offset");

        sharedClassId = myReader.getint("shared_class_id");
        
        // Cache the class name.
        myClassName = myDeclaringClass.getName();

    };
    
    /**
     * Return the name of this field as a String.
     */
    public String getName() {
        // Cached by fixup, so no memory is read here.
        return myName;
    }
    
    public String getSignature() {
        return mySignature;
    }
    
    public int getModifiers() {
        // A short with its top bit set widens to a negative int.
        return myModifiers;
    }
    
    /**
     * Returns the value of the field represented by this <code>JavaField</code>, if the
     * field is static, or the field of the specified receiver object, if the field is an instance field.
     *
     * <p>For primitive types, the primitives are wrapped in the appropriate wrapper
     * object.
     */
    public Object get(JavaObject object) throws CorruptDataException,
            MemoryAccessException {
        // Note, this just checks that the object is an instance of the correct type.
        if (((isStatic == false) && (isCompatible(object) == false))) {
            // The compatibility check runs only for instance fields, so a static field accepts any
            // receiver argument.
            throw new IllegalArgumentException(
                    "Can't get field " + myName + " as object of type " +  object.getJavaClass().getName()
                    + " is incompatible with the class " + myClassName);
        }
        
        // unwrapObj turns the effigy into its proxy, and allows null only for static fields.
        return getValue(unwrapObj(object));
    }
    
    public Object get(JavaObjectProxyImpl object) throws CorruptDataException,
    MemoryAccessException {
        // Note, this just checks that the object is an instance of the correct type.
        if (((isStatic == false) && (isCompatible(object) == false))) {
            throw new IllegalArgumentException(
                    "Can't get field " + myName + " as object of type " +  object.getJavaClass().getName()
                    + " is incompatible with the class " + myClassName);
        }
        
        // Overload for callers that already hold the proxy, which skips the unwrapping step.
        return getValue(object);
    }

    public boolean getBoolean(JavaObject object) throws CorruptDataException, MemoryAccessException {
        // Only a Boolean result is accepted; numeric fields are rejected.
        Object myObj = get(object);
        if (myObj instanceof Boolean) {
            return ((Boolean) myObj).booleanValue();
        } else {
            throw new IllegalArgumentException();
        }
    }

    public byte getByte(JavaObject object) throws CorruptDataException, MemoryAccessException {
        Object myObj = get(object);
        // Any Number is narrowed, e.g. an Integer 300 yields byte 44; Boolean and Character
        // results are rejected.
        if (myObj instanceof Number) {
            return ((Number) myObj).byteValue();
        } else {
            throw new IllegalArgumentException();
        }
    }
    public double getDouble(JavaObject object) throws CorruptDataException, MemoryAccessException {
        Object myObj = get(object);
        if (myObj instanceof Number) {
            return ((Number) myObj).doubleValue();
        } else {
            throw new IllegalArgumentException();
        }
    }
    public float getFloat(JavaObject object) throws CorruptDataException, MemoryAccessException {
        Object myObj = get(object);
        if (myObj instanceof Number) {
            return ((Number) myObj).floatValue();
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * A null reference field yields null rather than an exception.
     */
    public String getString(JavaObject object) throws CorruptDataException, MemoryAccessException {
        Object myObj = get(object);
        if (myObj == null) {
            return null;
        } else {
            if (!( myObj instanceof JavaObjectEffigy )) {
                throw new IllegalArgumentException("Trying to convert object of type " + myObj.getClass().getName() + " into a String");
            }
            // The effigy's proxy is cast back to read the object's class and address.
            JavaObjectProxyImpl myJavaObj = (JavaObjectProxyImpl) ((JavaObjectEffigy )myObj).getProxy();
            if (!myJavaObj.getJavaClass().getName().equals("java/lang/String")) {
                throw new IllegalArgumentException("Field to be retrieved must be a java/lang/String object.");
            }

            // Reads the target object through the Hjava_lang_String layout at the object's own
            // address.
            DataObject stringDO = new DataObject(null, "Hjava_lang_String", context);
            stringDO.setAddress(myJavaObj.getAddress());
            StringBuffer arrayValue = new StringBuffer (stringDO.getReader().getString("obj.value"));
            int count = stringDO.getReader().getint("obj.count");
            int offset = stringDO.getReader().getint("obj.offset");
            try {
				// The result is count characters starting at offset within value, e.g. value
				// "hello world", offset 6, count 5 gives "world".
				return arrayValue.substring(offset, offset + count);
			} catch (StringIndexOutOfBoundsException e) {
				// Offsets outside the value string are reported as corrupt data, with the index
				// exception kept as the cause.
				CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(
						"Error extracting at offset " + offset
						+ ", count " + count
						+ " from string \"" + arrayValue.toString() + "\""));
				cde.initCause(e);
				throw cde;
			}
        }
    }
    public JavaClassProxy getDeclaringClass() {
        return myDeclaringClass;
    }
    public long getLong(JavaObject object) throws CorruptDataException, MemoryAccessException {
        Object myObj = get(object);
        if (myObj instanceof Number) {
            return ((Number) myObj).longValue();
        } else {
            throw new IllegalArgumentException();
        }
    }
    /**
     * Proxy overload of getLong, built on get(JavaObjectProxyImpl).
     */
    public long getLong(JavaObjectProxyImpl object) throws CorruptDataException, MemoryAccessException {
        Object myObj = get(object);
        if (myObj instanceof Number) {
            return ((Number) myObj).longValue();
        } else {
            throw new IllegalArgumentException();
        }
    }
    public short getShort(JavaObject object) throws CorruptDataException, MemoryAccessException {
        Object myObj = get(object);
        if (myObj instanceof Number) {
            return ((Number) myObj).shortValue();
        } else {
            throw new IllegalArgumentException();
        }
    }
    /**
     * Only a Character result is accepted; numeric fields such as int are rejected.
     */
    public char getChar(JavaObject object) throws CorruptDataException, MemoryAccessException {
        Object myObj = get(object);
        if (myObj instanceof Character) {
            return (Character) myObj;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public int getInt(JavaObject object) throws CorruptDataException, MemoryAccessException {
        Object myObj = get(object);
        if (myObj instanceof Number) {
            return ((Number) myObj).intValue();
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Get the contents of the receiver object as a JavaObjectProxyImpl
     */
    public JavaObjectProxyImpl unwrapObj(JavaObject obj) {
        // A null receiver is allowed only for static fields, and any non-effigy object is
        // rejected.
        if (obj == null && isStatic) {
            return null;
        } else if (obj == null && !isStatic) {
            throw new NullPointerException();
        } else if (obj instanceof JavaObjectEffigy) {
            return (JavaObjectProxyImpl) ((JavaObjectEffigy) obj).getProxy();
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * obj may be null only when isStatic is true, because it is dereferenced only on the instance
     * branch.
     */
    public Object getValue(JavaObjectProxyImpl obj) throws MemoryAccessException, CorruptDataException {
        long returnValueAddress;
        // Determine if this is a shared class or not
        if (isStatic && (sharedClassId != 0)) {
            // It's a shared class.
            long mirrorArray = context.getJavaRuntimeProxy().getMyObject().getMemberAddress("facade.cl.mirrored_data_map.(char*)static_variable_mirrors");
            // Slot address is the mirror array base plus id times word size, e.g. id 3 with 8-byte
            // words gives base + 24; the pointer in that slot plus sharedStaticOffset locates the
            // value.
            long slotAddress = mirrorArray + (sharedClassId * context.getWordLength().size);
            returnValueAddress = context.readPointer(slotAddress) + sharedStaticOffset ;  
        } else {
            if (isStatic) {
                returnValueAddress = staticAddress;
            } else {
                // Address of the object plus the offset of the field.
                returnValueAddress = obj.getDataAddress() + offset;
            }
        }
        // Reference fields hold a pointer to the target object rather than the value itself.
        if (isReferenceValue) {
            // Get pointer to target
            long returnValue = context.readPointer(returnValueAddress);
            // A zero pointer means a null reference.
            if (returnValue == 0) return null;
            return Effigy.create("JavaObjectEffigy", JavaObjectProxyImpl.getInstance(returnValue, context), context, context.getPlatformName());
        } else {
            // Value is a primitive of one or two words
            long returnValue;
            // Two-word values are read as 8 bytes; others as 4 bytes, sign-extended into the long.
            if (isTwoWordValue) {
                returnValue = context.readLong(returnValueAddress);
            } else {
                returnValue = context.readInt(returnValueAddress);
            }
            // DTFJ wrapping
            switch (mySignature.charAt(0)) {
            // Only the first signature character matters; any other first character, such as 'L'
            // or '[', raises CorruptDataException.
            case 'B':
                return new Byte( (byte) returnValue);
            case 'C':
                return new Character( (char) returnValue);
            case 'D':
                // The 8 bytes read are reinterpreted as IEEE double bits, not converted
                // numerically.
                return new Double(Double.longBitsToDouble(returnValue));
            case 'F':
                return new Float(Float.intBitsToFloat( (int) returnValue));
            case 'I':
                return new Integer( (int) returnValue);
            case 'J':
                return new Long(returnValue);
            case 'S':
                return new Short( (short) returnValue);
            case 'Z':
                // Any nonzero word counts as true.
                return new Boolean( returnValue != 0 );
            default:
                throw new CorruptDataException(new CorruptDataImpl("Invalid field signature " + this) );
            }
        }
    }

    /**
     * Checks whether an object can be used as an the specific instance of an receiver field
     *
     * @param  obj JavaObject
     * @return true    - type matches or is subtype
     *         false   - no match
     * @throws CorruptDataException
     */
    public boolean isCompatible(JavaObject obj) throws CorruptDataException {
        // Expects a JavaObjectEffigy; any other JavaObject type raises ClassCastException on the
        // cast.
        return isCompatible(((JavaObjectProxyImpl)((JavaObjectEffigy)obj).getProxy()));
    }

    public boolean isCompatible(JavaObjectProxyImpl obj) throws CorruptDataException {
        // Note, this just checks that the object is an instance of the correct type.
        JavaClassProxy objClass = obj.getJavaClass();
        // Walks up from the object's class, e.g. an object of class B extending A with the field
        // declared in A fails at B, then matches at A; the walk ends false once getSuperclass
        // returns null.
        do {
            if (objClass.equals(myDeclaringClass)) {
                return true;
            } else {
                objClass = (JavaClassProxyImpl) objClass.getSuperclass();
            }
        } while (objClass != null);
        return false;
    }

    public int hashCode() {
        // Hashes the same DataObject that equals compares, so the two stay consistent.
        return myDataObject.hashCode();
    }

    public boolean equals(Object obj) {
        // Accepts either an effigy wrapping a field proxy or the proxy itself.
        if (obj instanceof JavaFieldEffigy) {
            return ( (JavaFieldProxyImpl) ( (JavaFieldEffigy) obj).getProxy())
            .myDataObject.equals(this.myDataObject);
        } else if (obj instanceof JavaFieldProxyImpl) {
            return ( (JavaFieldProxyImpl) obj).myDataObject
            .equals(this.myDataObject);
        } else {
            return false;
        }
    }

    public String toString() {
        // Also used in the CorruptDataException message for an unknown signature.
        return "JavaField: " + myClassName + ", " + mySignature + ", " + myName;
    }
}
