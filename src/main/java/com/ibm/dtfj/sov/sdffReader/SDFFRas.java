package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.sov.java.Ras;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The RAS section of an SDFF file. All numbers are big-endian longs:
 * <pre>
 *  0  SdffStd: long sectionLen (64) | long type (4) | char[8] "SDFFRAS " | long version
 * 32  long typedefs     address in dump memory of the zip of structure descriptions (0 = none)
 * 40  long typedefsLen  length of that zip in bytes
 * 48  long hpiRas       address of the hpi_ras_t structure
 * 56  long jvmRas       address of the Java VM's RAS structure
 * </pre>
 */
public class SDFFRas extends Ras {

	/**
	 * @param offset file offset of the RAS section (-1 when the file has none)
	 * @param sdffRaf the SDFF file
	 * @throws IOException when the section cannot be read or is not a RAS section
	 */
	public SDFFRas(long offset, RandomAccessFile sdffRaf) throws IOException {
		if (offset < 0) {
			throw new IOException("no RAS section in the SDFF file");
		}
		byte[] header = new byte[(int) SdffStd.getSize()];
		sdffRaf.seek(offset);
		sdffRaf.readFully(header);
		SdffStd std = new SdffStd(header);
		if (std.sectionType != SdffConstants.SEGMENT_SdffRas || !std.checkMatch()) {
			throw new IOException("RAS section expected at file offset " + offset);
		}
		typedefs = sdffRaf.readLong();
		typedefsLen = sdffRaf.readLong();
		hpiRas = sdffRaf.readLong();
		jvmRas = sdffRaf.readLong();
	}
}
