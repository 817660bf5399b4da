package com.ibm.dtfj.sov.svcReader;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.sov.data.DataLocator;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.BigEnd;
import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.image.ImageProxyImpl;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;
import com.ibm.dtfj.sov.image.WordLength;
import com.ibm.dtfj.sov.image.WordType;
import com.ibm.dtfj.sov.java.ProxyFactory;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.jvm.dump.format.DvRas;
import com.ibm.jvm.svcdump.AddressSpace;
import com.ibm.jvm.svcdump.Dump;
import com.ibm.jvm.svcdump.Tcb;

import java.io.File;
import java.util.Iterator;

/**
 * The image is always treated as 32-bit big-endian, whatever the dump contains.
 */
public class SvcImageImpl extends ImageProxyImpl implements ImageProxy {
	Dump svcDump = null;
	WordLength wordLength = new WordLength(32);
	WordType wordType = new BigEnd();
	
	public SvcImageImpl(File sourceFile) throws UnsupportedFormatException {
		String filename = sourceFile.getPath();
		try {
			svcDump = new Dump(filename);
			// The image type is registered only after the dump opens without error. Any exception
			// is reported as UnsupportedFormatException, and its cause is not kept.
			ProxyFactory.setImageType(getImageType());
		} catch (Exception e) {

			throw new UnsupportedFormatException(filename
					+ " does not appear to be an svcdump");

		}

	}

	/* -------------------- image methods ----------- */
	/**
	 * @return Iterator containing AddressSpaceProxy objects
	 */
	public Iterator getAddressSpaces() {
		// Only address spaces with at least one Java TCB are returned. Each next builds a new
		// SvcAddressSpaceImpl, so two passes give wrappers that are not equal to each other.
		final AddressSpace[] spaces = (AddressSpace[]) svcDump.getAddressSpaces();
		return new Iterator() {
			int index;

			public boolean hasNext() {
				// Skipping happens in hasNext, so calling it repeatedly does not move past a Java
				// address space.
				while (index < spaces.length
						&& !isJavaInAddressSpace(spaces[index])) {
					index++;
				}
				return index < spaces.length;
			}

			public Object next() {
				Object obj = null;
				// When exhausted, next returns null instead of throwing NoSuchElementException.
				if (hasNext()) {
					obj = new SvcAddressSpaceImpl(SvcImageImpl.this,
							spaces[index++]);
				}
				return obj;
			}

			public void remove() {
				throw new Error("operation not supported");
			}
		};
	}

	/**
	 * Architecture is the instruction set, e.g., PowerPC or X86
	 * 
	 * @return Describes the architecture of this image
	 */
	public String getArchitecture() {
		return "32-bit big-endian";
	}

	/**
	 * SystemType describes the type of system on which this image was actually
	 * taken, e.g., AIX or Linux
	 * 
	 * @return Describes the system type of this image
	 */
	public String getSystemType() {
		return "z/OS";
	}
	   /**
     * ProcessorSubType describes the brand of the system.
     * 
     * @return Description of processor
     */
    public String getProcessorSubType()
    {
    	return "unknown subtype"  ;
    }

	/* -------------- SovereignImagePart Methods ---------- */

	public int getCurrentProcessor() {
		// -1 marks the current processor as unknown.
		return -1;
	}

	   /**
     * @return Number of processors recorded in the dump
     */
	public int getProcessorCount() {
		return svcDump.getProcessorCount();
	}

	/**
	 * Returns "meta data" about the image. What this data contains is
	 * platform specific. It is provided to allow software that will
	 * complement DTFJ (such as drivers for machine specific data) access to
	 * raw data. It is expected that most DTFJ systems will just return null.
	 * The byte array returned may contain binary data.
	 */
	public byte[] getMetaData() {
		return null;
	}

	/**
	 * Returns the C typedefs for this image that can be used to initialise a
	 * CLanguage object.
	 */
	public byte[] getCTypedefs() {
		return svcDump.getCTypedefs();
	}

	/* ------------- SovereignRuntimePart ---------------- */

	public Ras getRas() {
		// Builds a new SvcRas on every call.
		DvRas svcRas = svcDump.getRas();
		Ras theRas = new SvcRas(this, svcRas);
		return theRas;
	}

	public WordType getWordType() {
		return wordType;
	}

	public WordLength getWordLength() {
		return wordLength;
	}

	/* ---------------- Sovereign Support Part ------------- */
	public int getImageType() {
		return 1;
	}

	public String getImageDescription() {
	      String returnString = "";
		return "Z/OS svcDump file [version " + returnString + "]";
	}
	
	public String getSystemSubType()
    {
    	return "zos";
    }

	public String getProcessorType() {
		// I guess there is not much that we can put here so we just put a
		// little bit of
		// information.
		return "390 processor"; //$NON-NLS-1$
	}
	
	public long getInstalledMemory() throws DataUnavailable {
		return svcDump.getInstalledMemory();
	}
	
	   public long getCreationTime() throws DataUnavailable {
	        return svcDump.getCreationTime();
	    }
	
	/**
	 * Returns true if any TCB is Java. A null TCB array counts as no Java.
	 */
	public boolean isJavaInAddressSpace(AddressSpace space) {
		boolean theReturn = false ;
		Tcb[] theTcb = space.tcbs();
		if (null == theTcb) {
			return theReturn;  // false
		}
		for (int i = 0; i < theTcb.length; i++) {
			if (theTcb[i].isJava()) {
				theReturn = true ;
			}
		}
		return theReturn;
	}
	
	/**
	 * Locates the hpi_ras_t structure using the first address space that
	 * contains Java.
	 */
	protected DataLocator getHpiReader() throws CorruptDataException {
		DataLocator hpiReader = null ;
		// With no context set, the first Java address space is used, because getRas() needs a
		// context to read from.
		if (context == null) {
			// This loop is possible because the default implementation for
			// getAddressSpaces() has been overridden to filter the address spaces returned.
			// Since our getRas() assumes a valid context, we need to move past the 'empty' 
			// ZOS Address Spaces
			Iterator iter = getAddressSpaces();
			if (iter.hasNext()) {
				context = (AddressSpaceProxy)iter.next();
			}
		}
		// Returns null when the dump has no address space containing Java.
		if (context == null) {
			return null ;
		}
		DataObject hpiras = new DataObject(null,"hpi_ras_t",context);
		hpiras.setAddress(getRas().hpiRas) ;
		hpiReader = (DataLocator)hpiras.getReader();
		return hpiReader ;
	}

}
