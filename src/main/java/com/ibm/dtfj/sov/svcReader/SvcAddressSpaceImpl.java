/*
 * Exposes one z/OS svcdump address space as an AddressSpaceProxy, so generic dump-reading code can
 * read its memory and reach its single process. The constructor builds that process as an
 * ImageProcessEffigy around an SvcProcessImpl, passing a clone of this object as the effigy's
 * address-space context. Read methods delegate to the underlying AddressSpace and turn any failure
 * into a MemoryAccessException that carries an ImagePointer effigy for the failing address. Word
 * length, word type, Ras and data descriptors are all taken from the owning SvcImageImpl. Equality
 * is identity, but it also matches an ImageAddressSpaceEffigy that wraps this object.
 */
package com.ibm.dtfj.sov.svcReader;

import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObjectDescriptor;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.image.WordLength;
import com.ibm.dtfj.sov.image.WordType;
import com.ibm.dtfj.sov.imp.ImageAddressSpaceEffigy;
import com.ibm.dtfj.sov.imp.ImagePointerEffigy;
import com.ibm.dtfj.sov.imp.ImageProcessEffigy;
import com.ibm.dtfj.sov.java.JavaRuntimeProxy;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.jvm.svcdump.AddressSpace;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class SvcAddressSpaceImpl implements AddressSpaceProxy, Cloneable {
	SvcImageImpl image;
	AddressSpace space;
	ImageProcess process;
	/**
	 * Null until setJavaRuntimeProxy is called; nothing in this class assigns it otherwise.
	 */
	private JavaRuntimeProxy jvmProxy;
	long currentOffset = 0;

	SvcAddressSpaceImpl(SvcImageImpl image, AddressSpace space)
	{
		this.image = image;
		this.space = space;
		// getCopy needs image and space already set, because the clone copies the field values as
		// they stand at this point.
		AddressSpaceProxy copyOfMe = getCopy();
		process = (ImageProcess) Effigy.create("ImageProcessEffigy",
				new SvcProcessImpl(image, space, this), copyOfMe,
				getPlatformName());
	}

	public String toString() {
		// Prints the address-space id in hex; for example, id 26 gives "0x1a".
		return "0x" + Long.toHexString(space.getId());
	}

	/**
	 * @return an iterator of ImageProcess objects (e.g. AIX or Linux)
	 */
	public Iterator getProcesses() {
		// The iterator yields the one process built in the constructor, then hasNext returns
		// false.
		return new Iterator() {
			boolean more = true;

			public boolean hasNext() {
				return more;
			}

			public Object next() {
				more = false;
				return process;
			}

			public void remove() {
				throw new Error("operation not supported");
			}
		};
	}

	/**
	 * @return Currently inferior process
	 */
	public ImageProcess getCurrentProcess() {
		return process;
	}

	/**
	 * Returns "meta data" about the addressspace. What this data contains is
	 * platform specific. It is provided to allow software that will
	 * complement DTFJ (such as drivers for machine specific data) access to
	 * raw data. It is expected that most DTFJ systems will just return null.
	 * The byte array returned may contain binary data.
	 */
	public byte[] getMetaData() {
		return null;
	}

	/* ---------------- AddressSpace methods ----------------- */

	public long readByte(long address) throws MemoryAccessException {
		// Any exception from the dump reader, not only IOException, becomes a
		// MemoryAccessException.
		try {
			return space.readByte(address);
		} catch (Exception e) {
			throw new MemoryAccessException(getImagePointer(address),
					"Exception " + e + ", could not read address 0x"
							+ hex(address));
		}
	}

	public long readInt(long address) throws MemoryAccessException {
		try {
			long l = space.readInt(
					address);
			// Masks to an unsigned 32-bit value; a stored -1 becomes 0xffffffff (4294967295), not
			// -1.
			return l & 0xffffffffl;
		} catch (Exception e) {
			throw new MemoryAccessException(getImagePointer(address),
					"Exception " + e + ", could not read address 0x"
							+ hex(address));
		}
	}

	public long readLong(long address) throws MemoryAccessException {
		try {
			return space.readLong(
					(int) address);
		} catch (Exception e) {
			throw new MemoryAccessException(getImagePointer(address),
					"Exception " + e + ", could not read address 0x"
							+ hex(address));
		}
	}

	public long readShort(long address) throws MemoryAccessException {
		try {
			long l = space.readShort(
					(int) address);
			// Masks to an unsigned 16-bit value; a stored -1 becomes 0xffff (65535).
			return l & 0xffffl;
		} catch (Exception e) {
			throw new MemoryAccessException(getImagePointer(address),
					"Exception " + e + ", could not read address 0x"
							+ hex(address));
		}
	}

	public String readString(long address) throws MemoryAccessException {
		try {
			return space.readString(
					(int) address);
		} catch (Exception e) {
			throw new MemoryAccessException(getImagePointer(address),
					"Exception " + e + ", could not read address 0x"
							+ hex(address));
		}
	}

	public char[] readCharArray(long address) throws MemoryAccessException {
		try {
			// Moves the space's read cursor to the array header; the cursor-based readCharArray()
			// that follows depends on this position.
			space.seek(address);
		} catch (IOException e) {
			System.err.println("SvcAddressSpaceImpl.readCharArray(0x"
					+ hex(address) + ") Exception");
			throw new MemoryAccessException(getImagePointer(address),
					"Exception " + e + ", could not read address 0x"
							+ hex(address));
		}
		return readCharArray();
	}

	/**
	 * Reads sequentially from the cursor: a length int, then an offset int that is read and
	 * ignored, then one 16-bit value per char. A header of length 3 consumes 8 + 3*2 = 14 bytes.
	 */
	private char[] readCharArray() throws MemoryAccessException {
		// gets length int
		int arraySize = (int) readInt();
		// gets offset int
		readInt();

		char[] result = new char[arraySize];
		for (int i = 0; i < arraySize; i++) {
			result[i] = (char) (int) readShort();
		}
		return result;
	}

	/**
	 * Cursor reads have no address to hand, so the exception gets a null pointer and an
	 * address-less message.
	 */
	private long readInt() throws MemoryAccessException {
		try {
			return space.readInt();
		} catch (IOException e) {
			System.err.println("SvcAddressSpaceImpl.readInt() Exception");
			throw new MemoryAccessException(null,
					"Exception " + e + ", could not read address 0x");
		}
	}

	private long readLong() throws MemoryAccessException {
		try {
			return space.readLong();
		} catch (IOException e) {
			System.err.println("SvcAddressSpaceImpl.readInt() Exception");
			throw new MemoryAccessException(null,
					"Exception " + e + ", could not read address 0x");
		}
	}

	private long readShort() throws MemoryAccessException {
		try {
			return space.readShort();
		} catch (IOException e) {
			System.err.println("SvcAddressSpaceImpl.readInt() Exception");
			throw new MemoryAccessException(null,
					"Exception " + e + ", could not read address 0x");
		}
	}

	public long readPointer(long address) throws MemoryAccessException {
		try {
			// Pointers here are 32 bits wide, so a pointer is read as an unsigned int; a failure
			// from readInt is wrapped again with this address.
			return readInt(
					address) & 0xffffffffl;
		} catch (Exception e) {
			throw new MemoryAccessException(getImagePointer(address),
					"Exception " + e + ", could not read address 0x"
							+ hex(address));
		}
	}

	/**
	 * Reads bytes starting from a memory address.
	 * 
	 * @param address
	 * @param len
	 * @return bytes read
	 */
	public byte[] readBytes(long address, long len)
			throws MemoryAccessException {
		try {
			return space.readBytes(address, len);
		} catch (Exception e) {
			System.err.println("SvcAddressSpaceImpl.readCharArray(0x"
					+ hex(address) + ") Exception");
			throw new MemoryAccessException(getImagePointer(address),
					"Exception " + e + ", could not read address 0x"
							+ hex(address));
		}
	}

	private ImagePointer getImagePointer(long address) {
		// Builds the pointer effigy that the read methods attach to their exceptions, using this
		// object as the context.
		ImagePointer myPointer = (ImagePointerEffigy) Effigy.create(
				"ImagePointerEffigy", getPointer(address), this,
				getPlatformName());
		return myPointer;
	}

	/*
	 * -------------------- SovereignRuntimePart methods ----------
	 */

	public Ras getRas() {
		return image.getRas();
	}

	public WordLength getWordLength() {
		return image.getWordLength();
	}

	public WordType getWordType() {
		return image.getWordType();
	}

	public String id() {
		return space.toString();
	}
	
	/**
	 * Returns bare hex digits; callers add the "0x" prefix themselves.
	 */
	private static String hex(long i) {
		return Long.toHexString(i) ;
	}
	/*
	 * ----------------------- SovereignSupportPart methods ------------------
	 */
	
	public String getPlatformName() {
		// The same name is passed to Effigy.create for the process and for pointer effigies.
		return "zos" ;
	}

	public void setJavaRuntimeProxy(JavaRuntimeProxy jvmProxy) {
		this.jvmProxy = jvmProxy;
	}

	public JavaRuntimeProxy getJavaRuntimeProxy() {
		return jvmProxy;
	}
	
	public ImagePointerProxy getPointer(long address) {
		return new ImagePointerProxy(address, this);
	}

	public DataObjectDescriptor getDescriptor(String name) {
		return image.getDescriptor(name);
	}
	
	public Iterator getImageSections() {
        // Returns an empty iterator, so callers see no image sections for this space.
        Vector theVector = new Vector();
        return theVector.iterator();
	}

	/* -------------------------------------------------------- */
	/*
	 * -------------------------------------------------------- Get the
	 * ImageProcessProxy associated with this particular
	 * SvcAddressSpaceProxyImpl.
	 */
	public ImageProcessProxy getCurrentProcessProxy() {
		// The constructor created process as an ImageProcessEffigy, so this cast holds for the
		// lifetime of this object.
		return ((ImageProcessEffigy) process).getProxy();
	}

	/* ------------------------------------------------------- */
	/*
	 * ------------------------ Override the more general methods from
	 * java.lang.Object to ensure that Effigy works as expected.
	 */

	public AddressSpaceProxy getCopy() {
		try {
			// Object.clone makes a shallow copy that shares image, space and process; because the
			// class implements Cloneable, the catch branch and its null return are not expected to
			// run.
			return (AddressSpaceProxy) this.clone();
		} catch (CloneNotSupportedException e) {
			System.err.println("SvcAddressSpaceImpl.getCopy() "
					+ "couldn't clone oneself.");
			e.printStackTrace();
			return null;
		}
	}

	public int hashCode() {
		// Hashes on the space id; this matches equals, since identical objects always share the
		// same id.
		return space.getId();
	}

	public boolean equals(Object obj) {
		if (obj instanceof SvcAddressSpaceImpl) {
			// Only the same instance is equal: two wrappers around the same AddressSpace compare
			// unequal.
			return (this == obj) ? true : false;
		} else if (obj instanceof ImageAddressSpaceEffigy) {
			// Lets an effigy compare equal when the proxy it wraps is this instance, so a proxy
			// and its effigy can be matched.
			return (this == ((ImageAddressSpaceEffigy) obj).getProxy()) ? true
					: false;
		}
		return false;
	}

}
