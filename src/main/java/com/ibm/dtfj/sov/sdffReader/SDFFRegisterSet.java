package com.ibm.dtfj.sov.sdffReader;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A REGISTER subsection of a THREAD record of an SDFF file. All numbers are big-endian longs:
 * <pre>
 *  0  long length of the subsection (from its start)
 *  8  char[8] "REGISTER"
 * 16  long count
 * 24  count x { char[8] name (ASCII, padded with NULs or blanks) | long value }
 * </pre>
 */
public class SDFFRegisterSet {

	private String[] names;
	private long[] values;

	/**
	 * @param offset file offset of the subsection
	 * @param sdffRaf the SDFF file
	 */
	public SDFFRegisterSet(long offset, RandomAccessFile sdffRaf) throws IOException {
		sdffRaf.seek(offset);
		long length = sdffRaf.readLong();
		byte[] eye = new byte[8];
		sdffRaf.readFully(eye);
		if (!new String(eye, "ASCII").equals(SdffConstants.SEGMENT_Eye_SdffRegister)) {
			throw new IOException("REGISTER eyecatcher expected at file offset " + (offset + 8));
		}
		long count = sdffRaf.readLong();
		if (count < 0 || 24 + count * 16 > length) {
			throw new IOException("invalid register count " + count + " at file offset " + offset);
		}
		names = new String[(int) count];
		values = new long[(int) count];
		byte[] name = new byte[8];
		for (int i = 0; i < count; i++) {
			sdffRaf.readFully(name);
			int len = name.length;
			while (len > 0 && (name[len - 1] == 0 || name[len - 1] == ' ')) {
				len--;
			}
			names[i] = new String(name, 0, len, "ASCII");
			values[i] = sdffRaf.readLong();
		}
	}

	public int getCount() {
		return names.length;
	}

	public String getName(int index) {
		return names[index];
	}

	public long getValue(int index) {
		return values[index];
	}
}
