package com.ibm.dtfj.sov.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class TempTest {

	@Test
	public void exitRemovesTemporaryFilesButNeverTheUsersDump() throws Exception {
		File dump = File.createTempFile("user", ".sdff");
		dump.deleteOnExit();
		TempRandomAccessFile opened = new TempRandomAccessFile(dump, "r");
		TempFile temp = new TempFile("core.sdff.xml");
		new FileOutputStream(temp).close();
		File extracted = new File(TempResource.tempDirPath, "core.dmp");
		new FileOutputStream(extracted).close();

		Temp.cleanUpAll();
		try {
			assertTrue(dump.exists());
			assertFalse(temp.exists());
			assertFalse(extracted.exists());
			assertFalse(new File(TempResource.tempDirPath).exists());
			assertFalse(opened.getChannel().isOpen());
		} finally {
			// other tests in this JVM still use the directory
			new File(TempResource.tempDirPath).mkdirs();
		}
	}
}
