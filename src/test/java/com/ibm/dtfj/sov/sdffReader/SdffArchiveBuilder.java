/*
 * Builds SDFF test archives as jars with two entries. The manifest names a header entry and a dump
 * entry and gives a CRC32 for each. Each entry carries an extra field holding its content type and
 * CRC, and in formats other than 1 also its length. crc and extra compute these values, and write
 * puts the manifest together first, then the entries. The short write derives a matching header
 * CRC, while the long one lets a test pass a wrong CRC or a foreign vendor.
 */
package com.ibm.dtfj.sov.sdffReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;

/**
 * Test helper: packs an SDFF header and a dump into an SDFF archive of format 1 or 2.
 */
public class SdffArchiveBuilder {

	static long crc(byte[] data, int format) {
		CRC32 crc = new CRC32();
		// Format 1 checksums the whole array. Any other format checksums only the first
		// min(length, HOW_MUCH_TO_CHECKSUM) bytes, so bytes past that limit leave the value
		// unchanged.
		crc.update(data, 0, format == 1 ? data.length : Math.min(data.length, SdffConstants.HOW_MUCH_TO_CHECKSUM));
		return crc.getValue();
	}

	static String extra(String type, byte[] data, int format) {
		// For a 300-byte header, format 1 gives "type/crc" and format 2 gives "type/crc/300".
		return type + "/" + crc(data, format) + (format == 1 ? "" : "/" + data.length);
	}

	/**
	 * Writes the archive; headerCrc is the CRC that the manifest gives for the header.
	 */
	public static void write(File out, int format, String vendor, byte[] header, long headerCrc, byte[] dump) throws IOException {
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, SdffArchive.MANIFEST_VERSION);
		a.put(Attributes.Name.IMPLEMENTATION_VENDOR, vendor);
		// Written as decimal text with no range check, so a test can pass format 3 to get an
		// unknown format.
		a.put(SdffArchive.FORMAT_VERSION, "" + format);
		a.put(SdffArchive.SDFF_HEADER_NAME, "core.sdff");
		// Written as given, not recomputed, so a mismatch with the header bytes is possible.
		a.put(SdffArchive.SDFF_HEADER_CRC32, "" + headerCrc);
		a.put(SdffArchive.ORIGINAL_DUMP_NAME, "core.dmp");
		// The dump CRC is always computed here, so only the header CRC can be made wrong.
		a.put(SdffArchive.ORIGINAL_DUMP_CRC32, "" + crc(dump, format));
		// The manifest passed here is written out by JarOutputStream ahead of the entries.
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(out), mf);
		String[] names = {"core.sdff", "core.dmp"};
		String[] types = {SdffArchive.CONTENT_TYPE_SDFF_HEADER, SdffArchive.CONTENT_TYPE_ORIGINAL_DUMP};
		byte[][] data = {header, dump};
		for (int i = 0; i < 2; i++) {
			JarEntry e = new JarEntry(names[i]);
			// The extra field holds the ASCII text from extra(), not a binary zip extra block.
			e.setExtra(extra(types[i], data[i], format).getBytes("US-ASCII"));
			// Fixed timestamps, with the second entry one minute after the first, keep the entry
			// times independent of the clock.
			e.setTime(1700000000000L + i * 60000L);
			jar.putNextEntry(e);
			jar.write(data[i]);
			jar.closeEntry();
		}
		jar.close();
	}

	public static void write(File out, int format, byte[] header, byte[] dump) throws IOException {
		// Uses the default vendor constant of SdffArchive and a CRC computed from the header
		// itself.
		write(out, format, SdffArchive.IBM_JTC, header, crc(header, format), dump);
	}
}
