/*
 * Stand-in for the mainframe SVC dump format reader (a separate dump-format library that is not
 * available here). It reads no real SVC dump: it reads a plain file format of its own, defined
 * below, that holds what the svcReader package asks of a dump. Only the members the svcReader
 * package calls are here.
 *
 * The format. Numbers are big-endian (java.io.DataInput), addresses and other words 32 bits; a
 * string is written by DataOutput.writeUTF.
 *
 *   file        := "SVCSTAND" int processorCount long installedMemory long creationTime (ms)
 *                  ras int spaceCount space*
 *   ras         := int typedefs int typedefsLength int hpiRas int jvmRas       (see DvRas)
 *   space       := int asid int tcbCount tcb* int dllCount dll* int rangeCount range*
 *   tcb         := int address int ee (0: not a Java TCB) int caa
 *                  int registerCount (18: gpr0-gpr15, psw0, psw1; or 0: none) int*
 *                  int nativeFrameCount nativeFrame* int javaFrameCount javaFrame*
 *   nativeFrame := int frameType int mb int pc int sp string name
 *   javaFrame   := int frameType int mb int pc int sp string name int args int vars
 *   dll         := string name int wsa
 *   range       := int address int length byte[length]        (memory of the address space)
 *
 * Memory is read from the file where its range lies. The CAA chain (CAA+0x2f0, then +0x58, then a
 * list of pointers to NUL-terminated Cp1047 environment strings ending in a 0 pointer) and the
 * typedefs zip are ordinary memory of an address space.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvRas;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class Dump {
	static final String MAGIC = "SVCSTAND";

	private int processorCount;
	private long installedMemory;
	private long creationTime;
	private DvRas ras;
	private AddressSpace[] spaces;

	public Dump(String fileName) throws IOException {
		RandomAccessFile file = new RandomAccessFile(fileName, "r");
		try {
			byte[] magic = new byte[MAGIC.length()];
			file.readFully(magic);
			if (!MAGIC.equals(new String(magic, "ISO-8859-1"))) {
				throw new IOException(fileName + " is not a dump of this format");
			}
			processorCount = file.readInt();
			installedMemory = file.readLong();
			creationTime = file.readLong();
			ras = new DvRas(file);
			List list = new ArrayList();
			for (int i = file.readInt(); i > 0; i--) {
				list.add(new AddressSpace(file));
			}
			spaces = (AddressSpace[]) list.toArray(new AddressSpace[list.size()]);
		} catch (IOException e) {
			file.close();
			throw e;
		}
	}

	public AddressSpace[] getAddressSpaces() {
		return spaces;
	}

	public int getProcessorCount() {
		return processorCount;
	}

	/**
	 * @return the typedefs zip, read from the first address space whose memory holds it, or null
	 * if the dump has none
	 */
	public byte[] getCTypedefs() {
		if (ras.getTypedefsLength() == 0) {
			return null;
		}
		for (int i = 0; i < spaces.length; i++) {
			if (spaces[i].isValid(new DvAddress((int) ras.getTypedefs()))) {
				try {
					return spaces[i].readBytes(ras.getTypedefs(), ras.getTypedefsLength());
				} catch (IOException e) {
					return null;
				}
			}
		}
		return null;
	}

	public DvRas getRas() {
		return ras;
	}

	public long getInstalledMemory() {
		return installedMemory;
	}

	public long getCreationTime() {
		return creationTime;
	}
}
