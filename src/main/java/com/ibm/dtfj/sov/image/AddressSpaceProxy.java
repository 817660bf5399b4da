package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObjectDescriptor;
import com.ibm.dtfj.sov.java.JavaRuntimeProxy;
import com.ibm.dtfj.sov.java.Ras;

import java.util.Iterator;

/**
 * One address space of a dump as the readers provide it: memory reads at addresses of the
 * address space, word size and byte order, the structure layouts of the image, and the processes
 * and memory sections of the address space.
 */
public interface AddressSpaceProxy {

	public long readByte(long address) throws MemoryAccessException;
	public long readShort(long address) throws MemoryAccessException;
	public long readInt(long address) throws MemoryAccessException;
	public long readLong(long address) throws MemoryAccessException;
	/** reads one word of the address space's word length */
	public long readPointer(long address) throws MemoryAccessException;
	public byte[] readBytes(long address, long length) throws MemoryAccessException;
	/** reads a NUL-terminated string */
	public String readString(long address) throws MemoryAccessException;
	/** reads a length word, a skipped word, then that many 16-bit chars */
	public char[] readCharArray(long address) throws MemoryAccessException;

	public WordLength getWordLength();
	public WordType getWordType();

	/**
	 * @return the layout of the named structure, or null when the image has none of that name
	 */
	public DataObjectDescriptor getDescriptor(String name);

	/** @return the processes of the address space (ImageProcess effigies, or CorruptData) */
	public Iterator getProcesses();
	public ImageProcess getCurrentProcess();
	public ImageProcessProxy getCurrentProcessProxy();
	/** @return the ImageSections of memory the dump holds for this address space */
	public Iterator getImageSections();
	public ImagePointerProxy getPointer(long address);
	/** @return the package name of the platform effigies: linux, aix, zos or windows */
	public String getPlatformName();
	public Ras getRas();
	public JavaRuntimeProxy getJavaRuntimeProxy();
	public void setJavaRuntimeProxy(JavaRuntimeProxy proxy);
}
