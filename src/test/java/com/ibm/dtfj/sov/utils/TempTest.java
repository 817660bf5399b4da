package com.ibm.dtfj.sov.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.dtfj.sov.sdffReader.SdffArchiveBuilder;
import com.ibm.dtfj.sov.sdffReader.SdffDumpBuilder;
import examples.DumpViewerTest;

import java.io.File;

import org.junit.Test;

public class TempTest {

	@Test
	public void exitRemovesTemporaryFilesButNeverTheUsersDump() throws Exception {
		// a flat dump opened without structure XML (the XML of its typedefs is a temporary file)
		// and an archive (extracted into the temporary directory)
		File dir = DumpViewerTest.dir();
		SdffDumpBuilder b = new SdffDumpBuilder(4, false);
		File flat = SdffDumpBuilder.write(new File(dir, "core.sdff"), b.header(true));
		File archive = new File(dir, "archive.sdff");
		SdffArchiveBuilder.write(archive, 1, b.header(false), b.memory());
		DumpViewerTest.image(flat);
		DumpViewerTest.image(archive);
		File temp = new File(TempResource.tempDirPath);
		assertTrue(new File(temp, "core.dmp").exists());

		Temp.cleanUpAll();
		try {
			assertTrue(flat.exists());
			assertTrue(archive.exists());
			assertFalse(temp.exists());
		} finally {
			// other tests in this JVM still use the directory
			temp.mkdirs();
		}
	}
}
