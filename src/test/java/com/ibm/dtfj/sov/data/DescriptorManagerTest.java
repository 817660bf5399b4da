/*
 * Tests how the descriptor manager loads structure XML. Its main entry point prints how many named
 * DataObjects it loaded. A non-numeric size or a truncated document makes loadConfiguration throw
 * IOException, and a manager that failed partway still loads a later file in full.
 */
package com.ibm.dtfj.sov.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import examples.DumpViewerTest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class DescriptorManagerTest {

	/**
	 * Writes the XML as UTF-8 to a new temp file that is deleted at JVM exit, so each call gives a
	 * fresh path.
	 */
	static File write(String xml) throws IOException {
		File f = File.createTempFile("structures", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void mainPrintsDescriptorCount() throws Exception {
		// There are two named DataObjects and one with an empty name; node_t's member next refers
		// back to node_t itself.
		File f = write("<Map><DataObject name=\"node_t\" type=\"struct\" size=\"16\">"
				+ "<Member name=\"val\" offset=\"0\" type=\"int\" size=\"4\"/>"
				+ "<Member name=\"next\" offset=\"8\" type=\"ReferenceTo\" indirectionCount=\"1\" ReferencedType=\"node_t\" size=\"8\"/>"
				+ "</DataObject><DataObject name=\"\"><Member name=\"x\" offset=\"0\" type=\"int\"/></DataObject>"
				+ "<DataObject name=\"root_t\" size=\"8\"><Member name=\"head\" offset=\"0\" type=\"node_t\"/></DataObject></Map>");
		// the DataObject without a name is skipped; the members are checked in GeneratorTest
		assertEquals("Total Descriptor count: 2", DumpViewerTest.out(DescriptorManager::main, f.getPath()).trim());
	}

	@Test
	public void unparsableFileIsReported() throws Exception {
		// size="x" is not a number; the test only requires the exception message to mention size.
		File f = write("<Map><DataObject name=\"a\" size=\"x\"></DataObject></Map>");
		try {
			new DescriptorManager().loadConfiguration(f);
			fail("an invalid size was taken");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("size"));
		}
		try {
			// The document stops inside an open DataObject, so parsing fails before the end of the
			// Map.
			new DescriptorManager().loadConfiguration(write("<Map><DataObject name=\"a\">"));
			fail("a truncated file was taken");
		} catch (IOException expected) {
		}
		// a manager that failed inside a DataObject without a name loads a good file whole next
		DescriptorManager dm = new DescriptorManager();
		try {
			dm.loadConfiguration(write("<Map><DataObject name=\"\"><Member name=\"x\">"));
			fail("a truncated file was taken");
		} catch (IOException expected) {
		}
		// This load follows a failure that stopped inside an unnamed DataObject and Member;
		// reading a's size 4 shows the leftover state did not block it.
		dm.loadConfiguration(write("<Map><DataObject name=\"a\" size=\"4\"></DataObject></Map>"));
		assertEquals(4, dm.getDescriptor("a").getByteSize());
	}
}
