/*
 * Runs the dump viewer example on SVC dumps that SdffDumpBuilder writes from SvcDumpBuilder's
 * content, and checks its printed text with DumpViewerTest's view and assertHas helpers. Most
 * tests call files() afresh, which writes the dump and its structure XML into dir(); passing both
 * paths lets -struct lookups resolve. Other tests build the image directly, override the builder's
 * memory, or cut the dump to check each way the viewer handles bad input.
 */
package examples;

import static examples.DumpViewerTest.assertHas;
import static examples.DumpViewerTest.dir;
import static examples.DumpViewerTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.sov.sdffReader.SdffDumpBuilder;
import com.ibm.dtfj.sov.svcReader.SvcDumpBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

/**
 * The jobs of the SVC dump reader, run from the example program on dumps in the stand-in's format
 * made by SvcDumpBuilder.
 */
public class SvcDumpViewerTest {

	/** @return the dump and the structure XML of its Java runtime */
	static String[] files() throws IOException {
		File dir = dir();
		File xml = new File(dir, "structures.xml");
		Files.write(xml.toPath(), SvcDumpBuilder.structures().getBytes("UTF-8"));
		// The dump path comes first and the XML path second, which is the order view() and
		// DumpViewerTest.image() take them in.
		return new String[] {SdffDumpBuilder.write(new File(dir, "java.dmp"), new SvcDumpBuilder().dump()).getPath(), xml.getPath()};
	}

	@Test
	public void zosImageListsOnlyAddressSpacesWithJava() throws Exception {
		String out = view(files()[0]);
		assertHas(out, "System: z/OS (zos)\n", "Processor: 390 processor (unknown subtype), count 2\n",
				"Created: 1700000000000\n", "Address space 0x5a\n  Process 5a: ");
		// Only the Java address space 0x5a may be printed, so any line for address space 0x10
		// fails the test.
		assertFalse(out, out.contains("Address space 0x10"));
	}

	@Test
	public void readsMemoryEnvironmentModulesAndCommandLine() throws Exception {
		String[] f = files();
		// Each -at takes a hex address without 0x and prints typed reads there; 1000500 lies
		// outside the dump's memory, so its reads report MemoryAccessException. -struct takes the
		// structure name, the address and the field to print.
		String out = view(f[0], f[1], "-at", "1000012", "-at", "1000020", "-at", "1000500", "-struct", "methodblock", "1000006", "member.access");
		assertHas(out, "  Process 5a: java Hello\n", "    Pointer size: 32\n",
				"    Environment HOME=/u/java\n    Environment IBM_JAVA_COMMAND_LINE=java Hello\n    Environment LANG=C\n",
				"    Library libjvm.so\n      Section unknown at 0x1000100 ",
				"Memory at 0x1000012: byte -1, short -2, int -126412, ", "pointer 0x68656c6c, string \"hello svc\"",
				"Memory at 0x1000500: byte <MemoryAccessException:", "Structure methodblock at 0x1000006: member.access=65534\n");
	}

	@Test
	public void threadsComeFromTcbsWithRegistersAndNativeAndJavaFrames() throws Exception {
		StringBuffer registers = new StringBuffer("    Thread 7e0100\n");
		// Builds the 18 expected register lines: gpr0-gpr15 and then psw0 and psw1, each valued
		// 0x7e0100 plus its index, so i=16 gives psw0=0x7e0110.
		for (int i = 0; i < 18; i++) {
			registers.append("      Register " + (i < 16 ? "gpr" + i : "psw" + (i - 16)) + "=0x" + Integer.toHexString(0x7e0100 + i) + "\n");
		}
		// Native frames are indented six spaces under a thread and Java frames eight.
		assertHas(view(files()), registers + "      Frame ::main at 0x7e0140 base 0x7e0180\n",
				"    Thread 7e0200\n      Frame ::CEEOPCMM at 0x7e0240 base 0x7e0280\n",
				"        Frame main at 0x7e0144 in Hello.java:5 compilation level 0\n");
	}

	@Test
	public void javaRuntimeIsFoundFromTheFirstJavaThread() throws Exception {
		String out = view(files());
		assertHas(out, "    Runtime demo-vm 1.0 (31-bit) at 0x1000400\n",
				"      Verbose GC <CorruptDataException: Exception java.io.IOException: address 0x8 is not in the dump");
		// Splitting on "Java thread " gives one more piece than there are matches, so this asserts
		// exactly one Java thread.
		assertEquals(1, out.split("Java thread ").length - 1);
		String[] f = files();
		ImageProcess p = ((ImageAddressSpace) DumpViewerTest.image(new File(f[0]), new File(f[1])).getAddressSpaces().next()).getCurrentProcess();
		// a second call gives the same single runtime
		for (int call = 0; call < 2; call++) {
			Iterator runtimes = p.getRuntimes();
			runtimes.next();
			assertFalse(runtimes.hasNext());
		}
	}

	@Test
	public void environmentLeadingOutsideMemoryIsReportedOnEveryCall() throws Exception {
		SvcDumpBuilder b = new SvcDumpBuilder() {
			// The buffer offset 0x2f0 matches CAA+0x2f0, the first link of the environment chain,
			// so the value 8 leads it to an address the dump does not hold.
			public byte[] memory() throws IOException {
				// CAA+0x2f0 points outside the dump
				return ByteBuffer.wrap(super.memory()).putInt(0x2f0, 8).array();
			}
		};
		// the command line reads the environment first, then the viewer reads it again
		assertHas(view(SdffDumpBuilder.write(new File(dir(), "env.dmp"), b.dump()).getPath()), "  Process 5a: Not Available\n",
				"    com.ibm.dtfj.image.CorruptDataException: Error getting environment. CAA=0x1000000\n    Library libjvm.so\n");
	}

	@Test
	public void changingTheReturnedEnvironmentLeavesTheNextOneAlone() throws Exception {
		ImageProcess p = ((ImageAddressSpace) DumpViewerTest.image(new File(files()[0])).getAddressSpaces().next()).getCurrentProcess();
		// Removing HOME from one returned environment must not change what the next
		// getEnvironment() call returns.
		p.getEnvironment().remove("HOME");
		assertEquals("/u/java", p.getEnvironment().getProperty("HOME"));
	}

	@Test
	public void truncatedOrForeignFileIsNotADump() throws Exception {
		byte[] dump = new SvcDumpBuilder().dump();
		// The dump cut short by 100 bytes, only its first 40 bytes, and a file with a wrong 8-byte
		// magic.
		byte[][] bad = {Arrays.copyOf(dump, dump.length - 100), Arrays.copyOf(dump, 40), "SVCSTANX".getBytes()};
		for (int i = 0; i < bad.length; i++) {
			// Each bad input overwrites the same bad.dmp, and the viewer must exit with 2 for
			// every one.
			assertEquals(2, DumpViewer.run(new String[] {SdffDumpBuilder.write(new File(dir(), "bad.dmp"), bad[i]).getPath()}));
		}
	}
}
