package com.ibm.dtfj.sov.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * The checksum is computed entirely in the constructor; getValue only reports it.
 */
public class FileCRC32 {
	CRC32 checkSum = new CRC32();

	/**
	 * Prints the CRC32 of each file named on the command line.
	 * 
	 * @param arg file names
	 * @throws IOException
	 */
	public static void main(String[] arg) throws IOException {
		for (int i = 0; i < arg.length; i++) {
			System.out.println(arg[i] + " " + new FileCRC32(new File(arg[i])).getValue());
		}
	}

	public FileCRC32(File f) throws IOException {
		// Checksums the whole file, using its current length.
		this(f, f.length());
    }
        	

	/**
	 * Computes the CRC32 of the first bytes of a file.
	 * 
	 * @param f file
	 * @param howMuchToChecksum number of bytes to checksum
	 */
	public FileCRC32(File f, long howMuchToChecksum) throws IOException {
		
		CheckedInputStream in;
        in = null;
		try {
			
			in = new CheckedInputStream(new FileInputStream(f), checkSum);
			// CheckedInputStream reads the bytes it skips, so they all enter the checksum. A
			// shorter file is checksummed up to its end.
			in.skip(howMuchToChecksum);
			// drain the inputstream
			in.close();
		
		} catch (IOException e) {
			// The stream is closed before the failure is rethrown.
			if (in != null) {
				in.close();
			}
			throw e;
		}
	}

		/**
		 * The CRC32 of the file up to the point you stopped ;)
		 * @return
		 */
		public long getValue() {
		return checkSum.getValue();
	}       
}
