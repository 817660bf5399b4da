/*
 * Runs FileCRC32.main on a temporary 10000-byte file. It checks that the trimmed output is the
 * path, one space, and the CRC32 of the whole content, computed here with java.util.zip.CRC32.
 */
package com.ibm.dtfj.sov.utils;

import static org.junit.Assert.assertEquals;

import examples.DumpViewerTest;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.Test;

public class FileCRC32Test {

	@Test
	public void mainPrintsNameAndCrcOfEachFile() throws Exception {
		File f = File.createTempFile("crc", ".bin");
		f.deleteOnExit();
		byte[] data = new byte[10000];
		// Gives varied content: 0, 7, 14, and so on, wrapping at 256.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		Files.write(f.toPath(), data);
		CRC32 crc = new CRC32();
		crc.update(data);

		assertEquals(f.getPath() + " " + crc.getValue(), DumpViewerTest.out(FileCRC32::main, f.getPath()).trim());
	}
}
