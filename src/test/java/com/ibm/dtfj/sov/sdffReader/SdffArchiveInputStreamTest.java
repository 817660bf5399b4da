/*
 * Checks that SdffArchiveInputStream reports a damaged or foreign archive as an IOException.
 * SdffArchiveBuilder writes archives with a wrong header CRC in formats 1 and 2, a foreign vendor
 * and an unknown format 3. After those, a plain zip and a jar with an empty manifest are written
 * directly. Each case goes through assertRejected.
 */
package com.ibm.dtfj.sov.sdffReader;

import static org.junit.Assert.fail;

import examples.DumpViewerTest;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.io.FileOutputStream;

import org.junit.Test;

public class SdffArchiveInputStreamTest {

	/**
	 * Deterministic content whose byte i is (byte)(i * seed + 3); for example, seed 5 gives 3, 8,
	 * 13, and so on.
	 */
	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (i * seed + 3);
		return b;
	}

	/**
	 * The constructor or extractHeader may throw, and either counts as a rejection. Success fails
	 * the test, and any exception other than an IOException escapes.
	 */
	private static void assertRejected(File archive, File outDir) {
		try {
			SdffArchiveInputStream in = new SdffArchiveInputStream(archive);
			in.extractHeader(true, false, outDir.getPath());
			fail("damaged archive was taken");
		} catch (IOException expected) {
		}
	}

	@Test
	public void damagedOrForeignArchiveGivesIOException() throws Exception {
		File dir = DumpViewerTest.dir();
		// Different seeds make the header and dump bytes differ.
		byte[] header = bytes(300, 5), dump = bytes(9000, 11);
		// Every case rewrites this one file, since FileOutputStream truncates it.
		File bad = new File(dir, "bad.sdff");
		for (int format = 1; format <= 2; format++) {
			// manifest CRC of the header does not match its bytes
			SdffArchiveBuilder.write(bad, format, SdffArchive.IBM_JTC, header, 12345L, dump);
			assertRejected(bad, dir);
		}
		// The header CRC is correct here, so the vendor is the only thing that differs.
		SdffArchiveBuilder.write(bad, 2, "Some Other Vendor", header, SdffArchiveBuilder.crc(header, 2), dump);
		assertRejected(bad, dir);
		SdffArchiveBuilder.write(bad, 3, header, dump);
		assertRejected(bad, dir);
		// a zip without a manifest
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bad));
		zip.putNextEntry(new ZipEntry("a.txt"));
		zip.write(header);
		zip.close();
		assertRejected(bad, dir);
		// a plain jar whose manifest names no sdff content
		new JarOutputStream(new FileOutputStream(bad), new java.util.jar.Manifest()).close();
		assertRejected(bad, dir);
	}
}
