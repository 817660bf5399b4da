/*
 * Runs DumpViewer, and the image factory that it loads by name, on SDFF dumps and archives made by
 * SdffDumpBuilder and SdffArchiveBuilder. The tests check platform, memory, process, thread,
 * module, stack and structure output, and how bad files are handled. Helpers put each test's files
 * under one temp root that is removed at JVM exit, capture System.out around a command, and check
 * the output for substrings; view also requires exit status 0. Byte-level header patches go
 * through ISO-8859-1 strings, which turn bytes into chars and back unchanged.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageFactory;
import com.ibm.dtfj.sov.sdffReader.SdffArchiveBuilder;
import com.ibm.dtfj.sov.sdffReader.SdffDumpBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The jobs of the SDFF image model, run from the example program on dumps made by SdffDumpBuilder.
 */
public class DumpViewerTest {

	/** the directory of the tests' files, removed with all it holds when the JVM exits */
	static Path root;

	/** @return a new directory for a test's files */
	public static synchronized File dir() throws IOException {
		// Made on the first call only; synchronized so that concurrent callers share one root and
		// register one shutdown hook.
		if (root == null) {
			root = Files.createTempDirectory("dumps");
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try (Stream<Path> all = Files.walk(root)) {
					// Reverse order deletes files before the directories that hold them, since a
					// directory must be empty to be deleted; failures at exit are ignored.
					all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				} catch (IOException e) {
				}
			}));
		}
		// Each call gets its own subdirectory, so tests that write a file of the same name do not
		// collide.
		return Files.createTempDirectory(root, "dump").toFile();
	}

	static File flat(SdffDumpBuilder b) throws IOException {
		return SdffDumpBuilder.write(new File(dir(), "core.sdff"), b.header(true));
	}

	/** a command's main */
	public interface Main {
		void main(String[] args) throws Exception;
	}

	/** @return what the command prints */
	public static String out(Main main, String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			main.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	public static String view(String... args) throws Exception {
		// Status 0 is asserted inside the captured call, so a failing assertion still restores
		// System.out.
		return out(a -> assertEquals(0, DumpViewer.run(a)), args);
	}

	/** @return the image of the dump (and structure XML), from the image factory loaded by name as a viewer does */
	public static Image image(File... files) throws Exception {
		ImageFactory factory = (ImageFactory) Class.forName(DumpViewer.FACTORY).getDeclaredConstructor().newInstance();
		// One file opens the dump alone; with two, the second is taken as the structure XML.
		return files.length == 1 ? factory.getImage(files[0]) : factory.getImage(files[0], files[1]);
	}

	public static void assertHas(String out, String... lines) {
		for (int i = 0; i < lines.length; i++) {
			assertTrue("missing [" + lines[i] + "] in\n" + out, out.contains(lines[i]));
		}
	}

	@Test
	public void opensFlatDumpsOfEachWordSizeAndByteOrder() throws Exception {
		// Word sizes 4 and 8 in both byte orders; the pointer size is printed in bits, 32 or 64.
		for (int size = 4; size <= 8; size += 4) {
			for (int le = 0; le < 2; le++) {
				String out = view(flat(new SdffDumpBuilder(size, le == 1)).getPath());
				assertHas(out, "System: Linux (None)\n", "Processor: x86 (None), count 4\n",
						"Created: <DataUnavailable", "Address space 0x1\n",
						"  Section Memory Range 0 at 0x10000 size 0x100\n", "  Section Memory Range 1 at 0x20000 size 0x40\n",
						"Pointer size: " + size * 8 + "\n");
			}
		}
		// the other platforms' effigies, and a header without the provider field
		String[][] systems = {{"0", "Windows", "EAX"}, {"3", "z/OS", "eax"}};
		for (int i = 0; i < systems.length; i++) {
			SdffDumpBuilder b = new SdffDumpBuilder(4, false);
			b.system = Integer.parseInt(systems[i][0]);
			b.headerLength = 64;
			assertHas(view(flat(b).getPath()), "System: " + systems[i][1] + " (None)\n", "  Process 4242: /usr/bin/app -x\n",
					"    Thread 7\n      Register " + systems[i][2] + "=0x1\n");
		}
	}

	@Test
	public void readsMemoryThroughImagePointer() throws Exception {
		for (int le = 0; le < 2; le++) {
			SdffDumpBuilder b = new SdffDumpBuilder(4, le == 1);
			// mem views the dump's memory in the dump's byte order, so an expected value at
			// address 0x10000 + i comes from index i.
			ByteBuffer mem = ByteBuffer.wrap(b.memory()).order(le == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
			// 0x300ff lies outside both memory ranges (0x10000 size 0x100, 0x20000 size 0x40), so
			// its read must fail.
			String out = view(flat(b).getPath(), "-at", "10002", "-at", "10004", "-at", "10008", "-at", "10010", "-at", "300ff");
			assertHas(out, "Memory at 0x10002: byte " + mem.get(2) + ", short -2,",
					"Memory at 0x10004: byte " + mem.get(4) + ", short " + mem.getShort(4) + ", int 305419896,",
					"long 1234605616436508552, ", "Memory at 0x10010: byte " + mem.get(0x10) + ", short " + mem.getShort(0x10)
					+ ", int 65600, long " + mem.getLong(0x10) + ", pointer 0x10040, string \"" + (le == 1 ? "@" : "") + "\"",
					"Memory at 0x300ff: byte <MemoryAccessException:");
		}
		SdffDumpBuilder b = new SdffDumpBuilder(8, true);
		// In the 8-byte little-endian dump, the pointer at 0x10010 is 0x10040, where the string
		// hello dump is read.
		assertHas(view(flat(b).getPath(), "-at", "10010", "-at", "10040"), ", pointer 0x10040, ", "string \"hello dump\"");
	}

	@Test
	public void valueRunningPastTheEndOfTheDumpIsNotRead() throws Exception {
		SdffDumpBuilder b = new SdffDumpBuilder(4, false);
		File archive = new File(dir(), "core.sdff");
		// the stack is the last range of the original dump: 4 bytes are left at 0x2003c
		SdffArchiveBuilder.write(archive, 1, b.header(false), b.memory());
		// From 0x2003c, 4 bytes remain before 0x20040, so the byte, short and int reads succeed
		// but the 8-byte long runs past the range.
		assertHas(view(archive.getPath(), "-at", "2003c"), "Memory at 0x2003c: byte 0, short 0, int 0, long <MemoryAccessException:");
	}

	@Test
	public void optionWithoutItsValuesGivesUsage() throws Exception {
		String dump = flat(new SdffDumpBuilder(4, false)).getPath();
		// -at with no address, and -struct with a type and an address but no member list, must
		// each give status 1.
		String[][] args = {{dump, "-at"}, {dump, "-at", "10000", "-struct", "node_t", "10080"}};
		for (int i = 0; i < args.length; i++) {
			out(a -> assertEquals(1, DumpViewer.run(a)), args[i]);
		}
	}

	@Test
	public void listsProcessesThreadsModulesAndStacks() throws Exception {
		String out = view(flat(new SdffDumpBuilder(8, true)).getPath());
		assertHas(out, "  Process 4242: /usr/bin/app -x\n", "    Signal: 11 SIGSEGV\n", "    Executable: /usr/bin/app\n",
				"    Environment HOME=/home/u\n    Environment LANG=C\n", "    Library /lib/libc.so\n",
				"      Section /lib/libc.so at 0x7f000000 size 0x10000\n", "      Symbol f at 0x7f001000\n",
				"    Thread 7\n      Register EAX=0x1\n      Register FLAGS=0x246\n",
				"      Frame libc.so::f at 0x7f001010 base 0x20020\n", "      Frame (app.c+12)::main at 0x401000 base 0x20028\n",
				"      Stack Native Stack section at 0x20000 size 0x40\n", "    Thread 8 (current)\n      Register EAX=0x2\n",
				"  Process 4243: <DataUnavailable");
		// an operator's frame name with '+' but no space, and a name cut before its ')'
		byte[] header = new String(new SdffDumpBuilder(8, true).header(true), "ISO-8859-1").replace("f + 0x10 (libc.so)", "operator+\0\0\0\0\0\0\0\0\0")
				.replace("main(app.c:12)", "main(app.c:12\0").getBytes("ISO-8859-1");
		// The operator name keeps its '+' with an empty library part, and the cut-off name still
		// yields the same main frame as before.
		assertHas(view(SdffDumpBuilder.write(new File(dir(), "names.sdff"), header).getPath()),
				"      Frame ::operator+ at 0x7f001010 base 0x20020\n      Frame (app.c+12)::main at 0x401000 base 0x20028\n");
	}

	@Test
	public void opensArchivesOfFormat1And2() throws Exception {
		SdffDumpBuilder b = new SdffDumpBuilder(4, false);
		for (int format = 1; format <= 2; format++) {
			File archive = new File(dir(), "core.sdff");
			// a dump longer than the 4096 bytes whose CRC format 2 checks
			SdffArchiveBuilder.write(archive, format, b.header(false), Arrays.copyOf(b.memory(), 9000));
			String out = view(archive.getPath(), "-at", "10040");
			assertHas(out, "System: Linux (None)\n", "Created: 1700000060000\n", "  Process 4242: /usr/bin/app -x\n",
					"      Frame libc.so::f at 0x7f001010 base 0x20020\n", "string \"hello dump\"");
		}
	}

	@Test
	public void readsStructureMembersWithStructureXml() throws Exception {
		for (int size = 4; size <= 8; size += 4) {
			SdffDumpBuilder b = new SdffDumpBuilder(size, size == 8);
			File dump = flat(b);
			File xml = new File(dump.getParentFile(), "structures.xml");
			Files.write(xml.toPath(), b.structures().getBytes("UTF-8"));
			// The member list reads a field, the next pointer cast to Long, and a field reached
			// through that pointer: 65680 is 0x10090, where next.val 6 is found.
			assertHas(view(dump.getPath(), xml.getPath(), "-struct", "node_t", "10080", "val,(Long)next,next.val"),
					"Structure node_t at 0x10080: val=5 (Long)next=65680 next.val=6\n");
		}
	}

	@Test
	public void fileThatIsNotADumpGivesIOException() throws Exception {
		File d = dir();
		byte[] header = new SdffDumpBuilder(4, false).header(true);
		// Three files the factory must refuse: plain text, a valid header cut off at 100 bytes,
		// and a whole valid header under a .dmp name.
		File[] bad = {SdffDumpBuilder.write(new File(d, "text.sdff"), "not a dump at all".getBytes()),
				SdffDumpBuilder.write(new File(d, "cut.sdff"), Arrays.copyOf(header, 100)),
				SdffDumpBuilder.write(new File(d, "core.dmp"), header)};
		for (int i = 0; i < bad.length; i++) {
			try {
				image(bad[i]);
				fail(bad[i] + " was opened");
			} catch (IOException expected) {
			}
			// The viewer returns 2 for a file it cannot open.
			assertEquals(2, DumpViewer.run(new String[] {bad[i].getPath()}));
		}
		// A refused file is left on disk.
		assertTrue(bad[0].exists());
		// a corrupt first address space is shown as such
		byte[] as = new String(header, "ISO-8859-1").replace("ADDRSPC ", "ADDRSPX ").getBytes("ISO-8859-1");
		assertHas(view(SdffDumpBuilder.write(new File(d, "as.sdff"), as).getPath()), "Address space: corrupt: ADDRSPC eyecatcher invalid\n");
	}
}
