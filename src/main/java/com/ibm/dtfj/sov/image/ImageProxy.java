package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.DataUnavailable;

import java.util.Iterator;

/**
 * A dump as a reader provides it. The numbers a dump header holds for the system, subsystem,
 * processor and processor subtype index the description tables below.
 */
public interface ImageProxy {

	public static final String[] SYSTEM_DESCRIPTION = {"Windows", "AIX", "Linux", "z/OS"};
	public static final String[] SUBSYSTEM_DESCRIPTION = {"None"};
	public static final String[] PROCESSOR_DESCRIPTION = {"Unknown", "x86", "PowerPC", "S390", "IA64", "AMD64"};
	public static final String[] PROC_SUBTYPE_DESCRIPTION = {"None"};

	/** @return the AddressSpaceProxys of the image, with CorruptData for those that could not be read */
	public Iterator getAddressSpaces();
	public String getSystemType();
	public String getSystemSubType();
	public String getProcessorType();
	public String getProcessorSubType();
	public int getProcessorCount() throws DataUnavailable;
	public long getInstalledMemory() throws DataUnavailable;
	public long getCreationTime() throws DataUnavailable;
	/** @return the bytes of the zip that holds the dump's structure descriptions */
	public byte[] getCTypedefs() throws DataUnavailable;
}
