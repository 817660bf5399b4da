/*
 * Reads one Java heap object out of a memory image and decodes its header words into type, class,
 * lock and hash state. A static factory first derives word-size-dependent masks from the address
 * space. The constructor then reads three header values: the olink word before the object, the
 * word at the object address (a method table pointer, or the element count for arrays) and the
 * lock-and-flags int after it. From these it resolves a class block. The other methods interpret
 * those cached words or read more target memory through the stored context, such as array
 * elements, hash codes kept at the chunk end and class names through the class-block reader.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.imp.JavaObjectEffigy;
import com.ibm.dtfj.sov.java.ArrayAccessor;
import com.ibm.dtfj.sov.java.JavaClassProxy;
import com.ibm.dtfj.sov.java.JavaHeapProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;

import java.util.Iterator;
import java.util.Vector;

/**
 * Instances come only from the getInstance factories, since the constructor is private. All header
 * words are read once at construction, and later calls do not reread them.
 */
public class JavaObjectProxyImpl implements JavaObjectProxy {
	/** The address of the olink word just before the JavaObject in target memory */
	private long olinkAddress;
	/**
	 * Address passed to the factory; the olink lies one word below it and element data two words
	 * above it.
	 */
	private long objectAddress;

	/** for array types this word holds the number of array elements */
	private long methodTableAddress;

	/**
	 * Target address of the resolved class block. It stays 0 for non-array objects whose type is
	 * not T_NORMAL_OBJECT, and for object arrays that fall back to a synthetic class.
	 */
	private long classBlockAddress;

	/**
	 * Raw olink word: its low three bits hold the swapped, dosed and pinned flags, its top two
	 * bits the hashed and contended flags, and the rest the chunk length.
	 */
	private long olink;

	/** lock word and flags of the object */
	private int locknflags;

	/**
	 * Type code taken from bits 3 to 7 of locknflags, so always in 0..31 and within
	 * typeCodeDescriptions.
	 */
	private int objectType = 0;


	/**
	 * Pointer size in bytes of the last context passed to initStatics; it is static, so every
	 * instance shares it.
	 */
	static long WORD_LENGTH;

	/**
	 * Address space that all reads go through; it also takes part in equals and hashCode.
	 */
	AddressSpaceProxy context;
	/**
	 * True when the object is known to sit in a GC heap; only then does isMarked ask the runtime
	 * about the mark bit.
	 */
	private boolean GCedHeap;
	/**
	 * Chunk lengths are multiples of this, so its low three bits in the olink are free for flags
	 * and are masked out of the length.
	 */
	private static final long OBJECTGRAIN = 8;

	private static final long OLINK_IsSwapped = 0x1;
	private static final long OLINK_IsDosed = 0x2;
	private static final long OLINK_IsPinned = 0x4;
	/**
	 * These three masks depend on the word size and are set in initStatics: the top bit, the next
	 * bit, and every bit except those two and the grain bits.
	 */
	private static long OLINK_IsContendedFor;
	private static long OLINK_IsHashed;
	private static long OLINK_LenMask;

	private static final long flatLockMask  = 0xffffffffffffff00L;
	private static final long monitorMask   = 0x7fffff00L;
	private static final long threadMask    = 0x7fff0000L;
	private static final long countMask     = 0x0000ff00L;
	/**
	 * As a long this is 0xFFFFFFFF80000000; the int locknflags is sign-extended before masking, so
	 * the test depends only on bit 31.
	 */
	private static final long shapeMask     = -2147483648;
	/**
	 * Bit 2 of locknflags; when set, getHashcode reads the hash from the end of the chunk instead
	 * of deriving it from the address.
	 */
	private static final long isHashedAndMoved = 4; // 0x00000004;
	/**
	 * Bit 1 of locknflags marks an array.
	 */
	private static final long isArrayMask = 2; // 0x00000002;

	/**
	 * With typeShift this extracts the type code: a low byte of 0x50 gives (0x50 & 0xff) >> 3 =
	 * 10, which is T_INT.
	 */
	private static final long typeMask      = 0x000000ff;
	private static final long typeShift     = 3;
	private static final long threadShift   = 16;
	private static final long countShift    = 8;
	private static final long monitorShift  = 8;

	/************************************************************************/
	/* BIT fields in type codes                                             */
	/*                                                                      */
	/*                              +-------+-------+                      */
	/*                              | basic | log2  |                      */
	/*                              | type  | size  |                      */
	/*                              +-------+-------+                      */
	/************************************************************************/

	/** basic mask for type extraction */
	private static final int T_TMASK        = 0x1c;
	/** sub type mask */
	private static final int T_LMASK        = 3;
	/** how many bits for sub type */
	private static final int T_LSIZE        = 2;
	private static int N_TYPECODES = 64;
	/**
	 * Names indexed by type code, used for messages. Gaps such as index 3 stay null, which
	 * getHeapAttributes checks before using an entry.
	 */
	private static String[] typeCodeDescriptions = new String[N_TYPECODES];
	static {
		typeCodeDescriptions[0] = "T_NORMAL_OBJECT";
		typeCodeDescriptions[1] = "T_XXUNUSEDXX1";
		typeCodeDescriptions[2] = "T_CLASS";
		typeCodeDescriptions[4] = "T_BOOLEAN";
		typeCodeDescriptions[5] = "T_CHAR";
		typeCodeDescriptions[6] = "T_FLOAT";
		typeCodeDescriptions[7] = "T_DOUBLE";
		typeCodeDescriptions[8] = "T_BYTE";
		typeCodeDescriptions[9] = "T_SHORT";
		typeCodeDescriptions[10] = "T_INT";
		typeCodeDescriptions[11] = "T_LONG";
		typeCodeDescriptions[12] = "T_UBYTE";
		typeCodeDescriptions[16] = "T_XXUNUSEDXX2";
		typeCodeDescriptions[17] = "T_VOID";
		typeCodeDescriptions[18] = "T_FUNC";
		typeCodeDescriptions[19] = "T_UNKNOWN";
		typeCodeDescriptions[20] = "T_ERROR";
	}
	private static final int T_NORMAL_OBJECT = 0;
	private static final int T_CLASS         = 2;
	private static final int T_BOOLEAN       = 4;
	/**
	 * Same value as T_BOOLEAN; used only as the basic-type part passed to T_MKTYPE.
	 */
	private static final int T_FLOATING      = 4;
	private static final int T_CHAR          = 5;
	private static final int T_INTEGER       = 8;
	private static final int T_UINTEGER      = 12;

	/**
	 * Combines a basic type (bits 2 to 4) with a log2 element size (bits 0 and 1). For example
	 * T_MKTYPE(8, 2) = 8 | 2 = 10 for T_INT, and T_MKTYPE(4, 3) = 7 for T_DOUBLE.
	 */
	private static int T_MKTYPE(int w, int l) {
		return (((w) & T_TMASK) | ((l) & T_LMASK));
	}

	private static final int T_FLOAT         = T_MKTYPE(T_FLOATING,         2);
	private static final int T_DOUBLE        = T_MKTYPE(T_FLOATING,         3);
	private static final int T_BYTE          = T_MKTYPE(T_INTEGER,         0);
	/**
	 * Resolves to 12, matching the T_UBYTE entry in typeCodeDescriptions.
	 */
	private static final int T_UBYTE         = T_MKTYPE(T_UINTEGER,         0);
	private static final int T_SHORT         = T_MKTYPE(T_INTEGER,         1);
	private static final int T_INT           = T_MKTYPE(T_INTEGER,         2);
	private static final int T_LONG          = T_MKTYPE(T_INTEGER,         3);

	/* class block of this object's class */
	DataObject classBlockDO = null;

	/**
	 * Read from the class block of normal objects only; stays 0 for arrays.
	 */
	int sharedClassId;

	/** used for generating a Synthetic class proxy for Arrays of Complex types*/
	private JavaClassProxy syntheticArrayClass = null;

	private static AddressSpaceProxy lastContext = null;
	/**
	 * Runtime proxy of the last context given to initStatics, used by the checking factory for the
	 * live-chunk test.
	 */
	private static JavaRuntimeProxyImpl jvm = null;
	/**
	 * Runtime proxy of this object's own context, used for hash and chunk-length queries.
	 */
	private JavaRuntimeProxyImpl jvmProxyImpl;

	/**
	 * Derives the olink masks from the word size. With an 8-byte word, IsHashed is bit 63 and
	 * IsContendedFor bit 62, while LenMask clears those two bits and the low three. So an olink of
	 * 0x8000000000000045 has length 0x40 and the hashed flag set.
	 */
	private static void initStatics(AddressSpaceProxy context) {
		if (lastContext != null && context == lastContext) {
			return;
		}

		WORD_LENGTH = context.getWordLength().size;
		OLINK_IsHashed = (1L << (WORD_LENGTH * 8 - 1));
		OLINK_IsContendedFor = (1L << (WORD_LENGTH * 8 - 2));
		OLINK_LenMask = ~(OLINK_IsHashed | OLINK_IsContendedFor | OBJECTGRAIN - 1L);
		jvm = (JavaRuntimeProxyImpl) context.getJavaRuntimeProxy();
	}

	/**
	 * Factory method to get a JavaObjectProxy instance for the JavaObject at
	 * objectAddress. The olink word before the object must be a live heap chunk.
	 *
	 * @param objectAddress address of the JavaObject
	 * @param context address space of the object
	 * @return JavaObjectProxy
	 * @throws MemoryAccessException
	 * @throws CorruptDataException
	 *
	 */
	public static JavaObjectProxyImpl getInstance(long objectAddress, AddressSpaceProxy context)
	throws MemoryAccessException, CorruptDataException {
		// Must run before WORD_LENGTH and jvm are used below.
		initStatics(context);

		/* The olink is the word before objectAddress */
		long olinkAddress = objectAddress - WORD_LENGTH;
		// Rejects addresses whose preceding word is not a live heap chunk; the error reports the
		// object address, not the olink address.
		if (!jvm.isLiveChunk(olinkAddress)) {
			throw new MemoryAccessException( (ImagePointer)
					Effigy.create("ImagePointerEffigy",
							new ImagePointerProxy(objectAddress, context),
							context, context.getPlatformName()),
							"Invalid object address" );
		}

		// Objects reached through this checked path are treated as lying in a GC heap, so isMarked
		// can consult the mark bits.
		return getInstance(objectAddress, context, true);
	}

	/**
	 * Factory method to get a JavaObjectProxy instance for the JavaObject at
	 * objectAddress, without checking that it lies in a live heap chunk.
	 * GCedHeap tells whether the object is inside a GC heap.
	 *
	 * @return JavaObjectProxy
	 */
	public static JavaObjectProxyImpl getInstance(long objectAddress, AddressSpaceProxy context, boolean GCedHeap)
	throws MemoryAccessException, CorruptDataException {
		initStatics(context);
		// Skips the live-chunk test, so the caller vouches for the address; GCedHeap is stored as
		// given.
		JavaObjectProxyImpl jo = new JavaObjectProxyImpl(objectAddress, context, GCedHeap);
		return jo;
	}

	private JavaObjectProxyImpl(long ja, AddressSpaceProxy context, boolean gcedHeap)
	throws MemoryAccessException, CorruptDataException {
		initializeHeapObject(ja, context, gcedHeap);
	}
	/**
	 * Reads the header words and resolves the class block. The order matters because the type code
	 * and array flag from locknflags decide how methodTableAddress is interpreted.
	 */
	private void initializeHeapObject(long ja, AddressSpaceProxy context, boolean gcedHeap)
	throws MemoryAccessException, CorruptDataException {
		this.GCedHeap = gcedHeap;

		if (classBlockDO == null) {
			classBlockDO = new DataObject(null, "Hjava_lang_Class", context);
		}
			

		this.context = context;
		this.jvmProxyImpl = (JavaRuntimeProxyImpl) context.getJavaRuntimeProxy();

		initStatics(context);

		this.objectAddress = ja;
		this.olinkAddress = ja - WORD_LENGTH;

		// The olink is one word below the object, the method table pointer (or element count) is
		// at the object, and the 32-bit lock-and-flags value is one word above it.
		this.olink = context.readPointer(olinkAddress);

		this.methodTableAddress = context.readPointer(ja);

		this.locknflags = (int) context.readInt(ja + WORD_LENGTH);

		// The cast applies before the shift, so the result is bits 3 to 7 of the low byte.
		objectType = (int) (locknflags & typeMask) >> typeShift;

		if (isArray()) {
			/* This is an array of some sort */
			if (objectType == T_CLASS) {
				// For object arrays, the element class block pointer sits in the word after the
				// last element. With 8-byte words and 3 elements that is ja + 8 * (2 + 3) = ja +
				// 40, just past the data that starts at ja + 16.
				this.classBlockAddress = context.readPointer(ja + WORD_LENGTH *(2 + methodTableAddress));
				/* Updating the classBlockDO */
				classBlockDO.setAddress(classBlockAddress);

				/* Resolve the array class, falling back to a synthetic class proxy */
				long elementClassAddress = classBlockAddress;
				// A non-zero array_of_me in the element class block is taken directly as the array
				// class's class block.
				long array_of_me = classBlockDO.getReader().getlong("obj.(long)array_of_me");

				// Otherwise the array class is looked up by name in the element class's loader.
				if (array_of_me == 0) {
					// try to find entity of type [<complex>; with same loader
					JavaClassProxyImpl jcpi = new JavaClassProxyImpl(classBlockDO, context);
					JavaClassLoaderProxyImpl myClassLoader = (JavaClassLoaderProxyImpl) jcpi.getClassLoader();
					String className =  classBlockDO.getReader().getString("obj.name");
					//prepend [L if array is one dimen; else prepend just [
					if (className.charAt(0) == '[') {
						className = new StringBuffer().append("[").append(className).toString();
					} else {
						className = new StringBuffer().append("[L").append(className).append(";").toString();
					}
					JavaClassProxyImpl myArrayClass = (JavaClassProxyImpl) myClassLoader.findClass(className);
					if (myArrayClass != null) {
						classBlockAddress = myArrayClass.getCBAddress();
						classBlockDO.setAddress(classBlockAddress);
					} else {
						// No loaded array class was found, so getJavaClass will return this
						// synthetic proxy built from the element class, and the class address
						// stays 0.
						classBlockAddress = 0;
						syntheticArrayClass = new SyntheticArrayClassProxyImpl(className, new JavaClassProxyImpl(elementClassAddress, context), context);
					}
				} else {
					classBlockAddress = array_of_me;
					classBlockDO.setAddress(classBlockAddress);
				}
			} else {
				/* an array of primitives */
				long offset = 0;
				if (objectType == T_BOOLEAN) {
					offset = 1;  /* index in primitiveTypes array */
				} else if (objectType == T_BYTE) {
					offset = 2;
				} else if (objectType == T_CHAR)	{
					offset = 3;
				} else if (objectType == T_SHORT) {
					offset = 4;
				} else if (objectType == T_INT) {
					offset = 5;
				} else if (objectType == T_LONG) {
					offset = 6;
				} else if (objectType == T_FLOAT) {
					offset = 7;
				} else if (objectType == T_DOUBLE) {
					offset = 8;
				}
				classBlockAddress  = ((JavaRuntimeProxyImpl)context.getJavaRuntimeProxy()).getPrimitiveArray(offset);
			}

			// Points the reader at whichever class block was chosen above, including 0 in the
			// synthetic case.
			classBlockDO.setAddress(classBlockAddress);
		} else {
			/* fixed size normal object */
			if (objectType == T_NORMAL_OBJECT) {
				String className = null;
				// The class block pointer is read at a fixed offset of 8 bytes into the method
				// table.
				classBlockAddress = context.readPointer(methodTableAddress + 8);
				classBlockDO.setAddress(classBlockAddress);

				className = classBlockDO.getReader().getString("obj.name");

				// Objects whose class is java/lang/Class are flagged, so getFields and
				// getJavaObjectClass treat them as class objects.
				if (className.equals("java/lang/Class")) {
					this.isClass = true;
				}

				sharedClassId = classBlockDO.getReader().getInteger("obj.shared_class_id");
			}
		}
	}

	public boolean isArray() throws CorruptDataException {
		return ((locknflags & isArrayMask) == isArrayMask ? true : false);
	}


	/**
	 * Copies length elements from index srcStart of this array into dst, starting at dstStart. The
	 * source must be an array with an accessor, dst a non-null Java array, and srcStart + length
	 * no more than the element count. A dst of the wrong component type raises ClassCastException,
	 * which is rethrown as IllegalArgumentException.
	 */
	public void arraycopy(int srcStart,
			Object dst,
			int dstStart,
			int length)
	throws CorruptDataException, MemoryAccessException {

		ArrayAccessor arrayAccessor = null;
		if (isArray()) {
			try {
				arrayAccessor = getArrayAccessor();
			} catch (UnsupportedOperationException e) {
				throw new IllegalArgumentException("Source is an unrecognized array type - " + objectType);
			}
		} else {
			throw new IllegalArgumentException("Source is not an array type - " + typeCodeDescriptions[objectType]);
		}

		if (dst != null && dst.getClass().isArray()) {
			;
		} else {
			throw new IllegalArgumentException("Destination not an arry type - " + (dst == null ? null : dst.getClass()));
		}

		// Only the upper source bound is checked here; a negative index is rejected by getElement,
		// and a destination overrun throws from the array store itself.
		if ((srcStart + length) > getArraySize()) {
			throw new IndexOutOfBoundsException();
		}

		try {

			// Object arrays hold addresses. Each non-zero one is wrapped as a JavaObjectEffigy
			// through the live-chunk-checking factory, so a non-live address throws
			// MemoryAccessException; zero becomes a null entry.
			if (objectType == T_CLASS) {
				for (int i = srcStart; i < (srcStart + length); i++) {
					long objAddress = (Long) arrayAccessor.getElement(i);
					JavaObject obj = null;
					if (objAddress != 0) {

						obj = (JavaObject)Effigy.create("JavaObjectEffigy",
								com.ibm.dtfj.sov.java.imp.JavaObjectProxyImpl.getInstance(objAddress, context), context,
								context.getPlatformName());
					}

					((JavaObject[])dst)[dstStart] = obj;
					dstStart++;
				}

			} else if (objectType == T_FLOAT) {
				for (int i = srcStart; i < (srcStart + length); i++) {
					((float[])dst)[dstStart] = ((Float)arrayAccessor.getElement(i)).floatValue();
					dstStart++;
				}
			} else if (objectType == T_DOUBLE) {
				for (int i = srcStart; i < (srcStart + length); i++) {
					((double[])dst)[dstStart] = ((Double)arrayAccessor.getElement(i)).doubleValue();
					dstStart++;
				}
			} else if (objectType == T_BYTE) {
				for (int i = srcStart; i < (srcStart + length); i++) {
					((byte[])dst)[dstStart] = ((Byte)arrayAccessor.getElement(i)).byteValue();
					dstStart++;
				}
			} else if (objectType == T_SHORT) {
				for (int i = srcStart; i < (srcStart + length); i++) {
					((short[])dst)[dstStart] = ((Short)arrayAccessor.getElement(i)).shortValue();
					dstStart++;
				}
			} else if (objectType == T_CHAR) {
				for (int i = srcStart; i < (srcStart + length); i++) {
					((char[])dst)[dstStart] = ((Character)arrayAccessor.getElement(i)).charValue();
					dstStart++;
				}
			} else if (objectType == T_INT) {
				for (int i = srcStart; i < (srcStart + length); i++) {
					((int[])dst)[dstStart] = ((Integer)arrayAccessor.getElement(i)).intValue();
					dstStart++;
				}
			} else if (objectType == T_BOOLEAN) {
				for (int i = srcStart; i < (srcStart + length); i++) {
					((boolean[])dst)[dstStart] = ((Boolean)arrayAccessor.getElement(i)).booleanValue();
					dstStart++;
				}
			} else if (objectType == T_LONG) {
				for (int i = srcStart; i < (srcStart + length); i++) {
					((long[])dst)[dstStart] = ((Long)arrayAccessor.getElement(i)).longValue();
					dstStart++;
				}
			}
		} catch (ClassCastException cce) {
			throw new IllegalArgumentException(" Source and Destination Array mismatch Source Array type - " + typeCodeDescriptions[objectType] + "Destination array type - " + dst.getClass());
		}

	}

	private boolean isClass = false;

	public boolean isClass() {
		return isClass;
	}

	public long getAddress() {
		return objectAddress;
	}

	public ImagePointerProxy getID() {
		return new ImagePointerProxy(objectAddress, this.context);
	}

	/**
	 * Data starts two words after the object address, past the method table (or length) word and
	 * the word holding locknflags.
	 */
	public long getDataAddress() {
		return objectAddress + WORD_LENGTH * 2;
	}

	/**
	 * Builds a space-separated summary. For an unmarked, hashed and moved object array of 3
	 * elements it gives "Hashed&Moved ArrayOfObject ArraySize=3 Type= T_CLASS ".
	 */
	public String getHeapAttributes() throws CorruptDataException {
		StringBuffer heapAttributes = new StringBuffer(128);

		if (isMarked()) {
			heapAttributes.append("Marked ");
		}

		if (isHashed()) {
			heapAttributes.append("Hashed");
			if (isMoved()) {
				heapAttributes.append("&Moved ");
			} else {
				heapAttributes.append(" ");
			}

		}

		if (isDosed()) {
			heapAttributes.append("Dosed ");
		}

		if (isPinned()) {
			heapAttributes.append("Pinned ");
		}

		if (isSwapped()) {
			heapAttributes.append("Swapped ");
		}
		if (isArray()) {
			heapAttributes.append("ArrayOf");
			if (objectType == T_CLASS) {
				heapAttributes.append("Object ");
			} else {
				heapAttributes.append("Primitive ");
			}
			heapAttributes.append("ArraySize=" + methodTableAddress + " ");
		} else if (objectType == T_NORMAL_OBJECT) {
			heapAttributes.append("className= " + getClassName() + " ");
		}
		// Falls back to the numeric code for type codes with no name, such as 3.
		if (objectType < N_TYPECODES && typeCodeDescriptions[objectType] != null) {
			heapAttributes.append("Type= " + typeCodeDescriptions[objectType] + " ");
		} else {
			heapAttributes.append("Type=" + objectType + " ");
		}

		return heapAttributes.toString();

	}

	public boolean isPinned() {
		return (olink & OLINK_IsPinned) != 0;
	}

	public boolean isDosed() {
		return (olink & OLINK_IsDosed) != 0;
	}

	public boolean isSwapped() {
		return (olink & OLINK_IsSwapped) != 0;
	}

	public boolean isHashed() {
		return (olink & OLINK_IsHashed) != 0;
	}

	/**
	 * Bit 2 of locknflags counts as moved only when the olink hashed bit is also set.
	 */
	public boolean isMoved() {
		if (isHashed()) {
			return ((locknflags & isHashedAndMoved) != 0);
		} else {
			return false;
		}
	}


	public boolean isMarked()
	throws CorruptDataException {
		// Objects not in a GC heap are never reported as marked.
		if (GCedHeap && context.getJavaRuntimeProxy().isMarkedChunk(olinkAddress) ) {
			return true;
		} else {
			return false;
		}
	}

	public String getClassName() throws CorruptDataException {
		try {
			return classBlockDO.getReader().getString("obj.name");
		} catch (MemoryAccessException e) {
			throw new CorruptDataException (new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}

	}

	/**
	 * When bit 31 of locknflags is clear the lock is flat, with the owning thread in bits 16 to 30
	 * and the count in bits 8 to 15: 0x00030200 gives FlatThread=3 FlatCount=2. When bit 31 is
	 * set, bits 8 to 30 are a monitor index: 0x80001200 gives MonitorIndex=18. A zero thread or
	 * index adds nothing.
	 */
	public String getLockAttributes() {

		StringBuffer lockAttributes = new StringBuffer(128);
		if (isContendedFor())	{
			lockAttributes.append("Contended ");
		}

		if (isUninflated()) {
			int flatThread = getFlatThread();
			if (flatThread != 0)	{
				int flatCount = (int)(locknflags & countMask) >> countShift;
				lockAttributes.append("FlatLocked ");
				lockAttributes.append("FlatThread=" + flatThread + " ");
				lockAttributes.append("FlatCount=" + flatCount + " ");
			}
		} else	{
			int monitorIndex = (int) (locknflags & monitorMask) >> monitorShift;
			if (monitorIndex != 0) {
				lockAttributes.append("InflatedLocked ");
				lockAttributes.append("MonitorIndex=" + monitorIndex + " ");
			}

		}

		return lockAttributes.toString();
	}

	public boolean isContendedFor() {
		return (olink & OLINK_IsContendedFor) != 0;
	}

	/**
	 * True only for an uninflated lock with a non-zero owner, since getFlatThread returns 0 for
	 * inflated locks.
	 */
	public boolean isFlatLocked() {
		int flatThread = getFlatThread();
		if (flatThread != 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isInflatedLocked() {
		if (!isUninflated())	{
			int monitorIndex = (int) (locknflags & monitorMask) >> monitorShift;
			if (monitorIndex != 0) {
				return true;
			}
		}

		return false;
	}

	int getFlatThread() {
		if (isUninflated()) {
			return (int) (locknflags & threadMask) >> threadShift;
		} else {
			return 0;
		}
	}

	/**
	 * Returns true if the lock of this JavaObject is not inflated
	 * @return true if the lock is not inflated
	 */
	private boolean isUninflated() {
		return (locknflags & shapeMask) == 0;
	}



	/* -- Methods for JavaClass -- */
	public long getClassAddress() {
		return classBlockAddress;
	}

	public int getArraySize() throws IllegalArgumentException, CorruptDataException {
		if (!isArray()) {
			throw new IllegalArgumentException("The current object is not an array");
		}
		// For arrays the word at the object address is the element count, truncated to int here.
		return (int)methodTableAddress;
	}

	/**
	 * Arrays expose no fields. For class objects the iterator walks the class proxy from
	 * getJavaClass instead of this object.
	 */
	public Iterator getFields() throws CorruptDataException {
		if (isArray()) {
			return new NullIterator();
		}

		if (isClass()) {
			return new FieldIterator((JavaClassProxyImpl) this.getJavaClass());
		}
		return new FieldIterator(this);
	}

	JavaClassProxyImpl thisAsClass = null;

	/**
	 * A synthetic array class takes precedence; otherwise one proxy over classBlockDO is created
	 * on first use and reused.
	 */
	public JavaClassProxy getJavaClass() throws CorruptDataException {
		if (syntheticArrayClass != null) {
			return syntheticArrayClass;
		}

		if (thisAsClass == null) {
			thisAsClass = new JavaClassProxyImpl(classBlockDO, context);
		}
		return thisAsClass;
	}

	public ArrayAccessor getArrayAccessor() throws UnsupportedOperationException {
		return new ArrayAccessorImpl();
	}

	/**
	 * Reads elements at getDataAddress() + index * elementSize, with the size fixed per type code
	 * at construction: pointers take a word, booleans 4 bytes, chars and shorts 2.
	 */
	class ArrayAccessorImpl implements ArrayAccessor {
		int elementSize = 0;
		ArrayAccessorImpl() {
			if (objectType == T_CLASS) {
				elementSize = (int)WORD_LENGTH;
			} else if (objectType == T_FLOAT) {
				elementSize = 4;
			} else if (objectType == T_DOUBLE) {
				elementSize = 8;
			} else if (objectType == T_BYTE) {
				elementSize = 1;
			} else if (objectType == T_UBYTE){
				elementSize = 1;
			} else if (objectType == T_SHORT) {
				elementSize = 2;
			} else if (objectType == T_CHAR) {
				elementSize = 2;
			} else if (objectType == T_INT) {
				elementSize = 4;
			} else if (objectType == T_BOOLEAN) {
				elementSize = 4;
			} else if (objectType == T_LONG){
				elementSize = 8;
			} else {
				throw new UnsupportedOperationException("Unrecognized array type - " + objectType);
			}
		}

		/**
		 * The index must lie from 0 up to, but not including, the element count. With 8-byte
		 * words, an int array at 0x1000 has element 3 at 0x1010 + 3 * 4 = 0x101C. Object elements
		 * come back as Long addresses; types without a branch, T_UBYTE included, yield null.
		 */
		public Object getElement(int elementNumber) throws MemoryAccessException {

			if ((elementNumber >= getMethodTableAddress()) || elementNumber < 0) {
				throw new IndexOutOfBoundsException("elementNumber must be between 0 and " + getMethodTableAddress());
			}

			long arrayElementAddress = getDataAddress() + elementNumber * elementSize;
			if (objectType == T_CLASS) {
				return new Long(getContext().readPointer(arrayElementAddress));
			} else if (objectType == T_FLOAT) {
				return new Float(Float.intBitsToFloat((int)getContext().readInt(arrayElementAddress)));
			} else if (objectType == T_DOUBLE) {
				return new Double(Double.longBitsToDouble(getContext().readLong(arrayElementAddress)));
			} else if (objectType == T_BYTE) {
				return new Byte((byte)(getContext().readByte(arrayElementAddress)));
			} else if (objectType == T_SHORT) {
				return new Short((short)getContext().readShort(arrayElementAddress));
			} else if (objectType == T_CHAR) {
				return new Character((char)getContext().readShort(arrayElementAddress));
			} else if (objectType == T_INT) {
				return new Integer((int)getContext().readInt(arrayElementAddress));
			} else if (objectType == T_LONG) {
				return new Long(getContext().readLong(arrayElementAddress));
			} else if (objectType == T_BOOLEAN) {
				return new Boolean((getContext().readInt(arrayElementAddress)) != 0);
			} /* no case for void arrays */
			else {
				return null;
			}
		}
	}




	/**
	 * Returns the hashcode for this JavaObject.
	 * @return long
	 * @throws com.ibm.dtfj.image.CorruptDataException
	 */
	public long getHashcode()  throws DataUnavailable, CorruptDataException {
		long hashCode = -1;

		// When bit 2 of locknflags is set, the raw hash is the last 4 bytes of the heap chunk,
		// found from the olink length. Otherwise Handle2Hash derives it from the object address.
		// Both results pass through MANGLE.
		if ( (locknflags & isHashedAndMoved) == isHashedAndMoved) {
			/* In this case Hash code is at the end of the chunk occupied by object */
			try {
				hashCode = jvmProxyImpl.MANGLE((int)context.readInt(olinkAddress + HeapChunk.olinkLen(olinkAddress, context) - 4));
			} catch(MemoryAccessException e1) {
				throw new CorruptDataException (new CorruptDataImpl(e1.getPointer(), e1.getMessage()));
			}
		} else  {
			hashCode = jvmProxyImpl.MANGLE(jvmProxyImpl.Handle2Hash(objectAddress));
		}
		return hashCode;
	}

	/**
	 * If the object's hashcode is persistent, it will be returned.
	 * Otherwise DataUnavailable exception is thrown.
	 * @return the persistent hashcode
	 * @throws com.ibm.dtfj.image.DataUnavailable
	 * @throws com.ibm.dtfj.image.CorruptDataException
	 */
	public long getPersistentHashcode() throws DataUnavailable, CorruptDataException {
		// Only objects whose olink hashed bit is set have a persistent hash; others throw
		// DataUnavailable.
		if (!isHashed()) {
			throw new DataUnavailable ("Object's hashcode is not persistent.");
		}

		return getHashcode();
	}

	long getMethodTableAddress() {
		return methodTableAddress;
	}

	public AddressSpaceProxy getContext() {
		return context;
	}

	int getLocknflags() {
		return locknflags;
	}

	public long getSize() {
		// A result of -1 means a thread-local heap chunk length is unavailable. The length then
		// comes from the olink with its flag bits masked off.
		long len = jvmProxyImpl.tlhChunkLength(olinkAddress);

		if (len == -1) {
			// not a TLH chunk
			return olink & OLINK_LenMask;
		} else {
			return len;
		}
	}

	private Vector sections = null;
	/**
	 * Built once, holding a single section of getSize() bytes from the object address; later calls
	 * return the same Vector.
	 */
	private Vector getVectorOfSections() {
		if (sections == null) {
			sections = new Vector();
			sections.add(new ImageSectionImpl(context,
					objectAddress,
					getSize(),
					null,	// a section here only deals with an object, not the class
					false, false, false, false));		// sections have no attributes...
		}
		return sections;
	}

	public Iterator getSections() {
		return getVectorOfSections().iterator();		
	}

	/**
	 * compare only address and space
	 */
	public boolean equals(Object obj) {

		boolean isEqual = false;

		// A JavaObjectEffigy is compared through the proxy it wraps.
		if (obj instanceof JavaObjectEffigy) {
			// Unwrapping lets a proxy equal an effigy that wraps an equal proxy.
			obj = ((JavaObjectEffigy) obj).getProxy();
		}
		if (obj instanceof JavaObjectProxyImpl) {
			// Identity is the address space plus the object address, matching hashCode.
			isEqual = context.equals(((JavaObjectProxyImpl)obj).context)
			&& (this.objectAddress == ((JavaObjectProxyImpl)obj).objectAddress);
		}
		return isEqual;
	}

	/**
	 * calculate hash code based on address and space
	 */
	public int hashCode() {
		// XOR of the context hash with the low 32 bits of the address, so equal objects hash
		// equally.
		return context.hashCode() ^ (int) objectAddress;
	}

	public JavaClassProxy getJavaObjectClass() throws CorruptDataException {
	if (isClass()) {
		// Treats this object's own address as the class block of the class it represents.
		return new JavaClassProxyImpl(objectAddress, context);
	} else {
		throw new IllegalArgumentException("Tried to get JavaClass from JavaObject that was not of type java/lang/Class.");
	}
}

public Iterator getReferences() {
	// No references are reported; the iterator is always empty.
	return (new Vector()).iterator();
}

public JavaHeapProxy getHeap() throws DataUnavailable {
	throw new DataUnavailable("JavaObject.getHeap() is unimplemented.");
}



}
