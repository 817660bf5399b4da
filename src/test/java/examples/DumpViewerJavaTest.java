/*
 * Runs DumpViewer on SDFF dumps whose memory holds the Java runtime made by
 * JavaRuntimeDumpBuilder, with its structure XML beside the dump, and checks the printed runtime,
 * heaps, objects, classes, threads, monitors and trace data. files writes the dump and the XML
 * into a new directory, and view runs the viewer on that pair. Several tests first patch the
 * builder's extraMemory, a little-endian image of memory starting at BASE, so address a sits at
 * index a - BASE. Others read the model directly through DumpViewerTest.image. The patches show
 * how unreadable memory is reported: as corrupt lines or CorruptDataException text in place of
 * values, while the listing goes on.
 */
package examples;

import static examples.DumpViewerTest.assertHas;
import static org.junit.Assert.assertEquals;

import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.sov.java.JavaRuntimeDumpBuilder;
import com.ibm.dtfj.sov.sdffReader.SdffDumpBuilder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * The jobs of the Java runtime model, run from the example program on a dump whose memory holds the
 * runtime made by JavaRuntimeDumpBuilder.
 */
public class DumpViewerJavaTest {

	static File[] files() throws Exception {
		// The unpatched runtime, used by the tests that only read its output.
		return files(new JavaRuntimeDumpBuilder().sdff());
	}

	/**
	 * Takes a builder so a test can patch its memory or thread records before the dump is written.
	 */
	static File[] files(SdffDumpBuilder b) throws Exception {
		File dir = DumpViewerTest.dir();
		File dump = SdffDumpBuilder.write(new File(dir, "java.sdff"), b.header(true));
		File xml = new File(dir, "structures.xml");
		// The XML describes the runtime's structures to the model and sits next to the dump in the
		// same directory.
		Files.write(xml.toPath(), JavaRuntimeDumpBuilder.structures().getBytes("UTF-8"));
		return new File[] {dump, xml};
	}

	static String view() throws Exception {
		File[] f = files();
		return DumpViewerTest.view(f[0].getPath(), f[1].getPath());
	}

	@Test
	public void runtimeVersionInitArgsAndOptions() throws Exception {
		// assertHas checks each string on its own, so separate strings may lie apart in the
		// output, while the text inside one string must appear unbroken.
		assertHas(view(), "    Runtime demo-vm 1.0 (build 42) at 0x1016b8\n", "      Init args version 0x10004, ignore unrecognized true\n",
				"      Option -Xmx64m extra 0x0\n      Option -Dapp=demo extra 0x1234\n");
	}

	@Test
	public void versionWithANonAsciiByte() throws Exception {
		JavaRuntimeDumpBuilder java = new JavaRuntimeDumpBuilder();
		SdffDumpBuilder b = java.sdff();
		// the second byte of the version string becomes 0xe9, a Latin-1 e acute
		ByteBuffer m = ByteBuffer.wrap(b.extraMemory).order(ByteOrder.LITTLE_ENDIAN);
		// The word at jvm + 176 is read as the version string's address and turned into an index
		// by subtracting BASE; + 1 selects the string's second byte.
		m.put((int) (m.getLong((int) (java.jvm + 176 - JavaRuntimeDumpBuilder.BASE)) - JavaRuntimeDumpBuilder.BASE) + 1, (byte) 0xe9);
		// The model is read directly, without the viewer, so the decoded version can be compared
		// exactly.
		ImageAddressSpace space = (ImageAddressSpace) DumpViewerTest.image(files(b)).getAddressSpaces().next();
		JavaRuntime runtime = (JavaRuntime) ((ImageProcess) space.getProcesses().next()).getRuntimes().next();
		// The patched byte is decoded as Latin-1, giving an e acute in the second position.
		assertEquals("d\u00e9mo-vm 1.0 (build 42)", runtime.getVersion());
	}

	@Test
	public void heapsObjectsAndFieldValues() throws Exception {
		assertHas(view(), "      Heap System Heap\n        Section null at 0x103000 size 0x380\n",
				"        Object java/lang/Class@0x103308 size 0x60 hash 0x537321d8 (className= java/lang/Class Type= T_NORMAL_OBJECT)\n"
				// a chunk without length ends the walk of the system heap
				+ "        Object: corrupt: IOException java.io.IOException: Negative seek offset, could not read address 0x8 at 0x8\n"
				+ "      Heap Transient Heap\n        Section Transient Heap at 0x104400 size 0x30\n"
				+ "        Object [Ljava/lang/Object;@0x104408 size 0x30 hash 0x50cb21d8 (Marked ArrayOfObject ArraySize=2 Type= T_CLASS)\n"
				+ "          Length 2: demo/Point@0x103860 null\n      Heap Middleware Heap\n        Section Middleware Heap at 0x103800 size 0x260\n",
				"        Object java/lang/String@0x103830 size 0x30 hash 0x455021d8 (Marked Hashed&Moved className= java/lang/String Type= T_NORMAL_OBJECT)\n"
				+ "          value = [C@0x103808\n          offset = 1\n          count = 5\n",
				"        Object demo/Point@0x103860 size 0x50 hash 0x532861d8 (Marked className= demo/Point Type= T_NORMAL_OBJECT)\n"
				+ "          z = true\n          b = -7\n          c = Q\n          s = -300\n          i = 123456\n          f = 0.1\n"
				+ "          j = 1234567890123\n          d = 2.25\n          name = \"hello\"\n          next = null\n",
				"        Object [I@0x1038d0 size 0x28 hash 0x532de1d8 (Marked ArrayOfPrimitive ArraySize=3 Type= T_INT)\n          Length 3: 1 2 3\n"
				// the free chunk before it is passed over
				+ "        Object java/lang/Object@0x1038f8 size 0x18");
	}

	/**
	 * The timeout turns a heap walk that never ends into a failure instead of a hang.
	 */
	@Test(timeout = 20000)
	public void heapWalksEndAtAChunkBeyondTheDump() throws Exception {
		JavaRuntimeDumpBuilder java = new JavaRuntimeDumpBuilder();
		SdffDumpBuilder b = java.sdff();
		// the last chunk of the system heap (the chunk without length) and of the transient heap
		// leads to END, where the dump holds no memory, and both heaps go on past END
		long base = JavaRuntimeDumpBuilder.BASE, end = JavaRuntimeDumpBuilder.END;
		ByteBuffer m = ByteBuffer.wrap(b.extraMemory).order(ByteOrder.LITTLE_ENDIAN);
		// st is the index of the block that the jvm's first word points to; the system heap's last
		// chunk is found 32 bytes before the address stored at st + 88, and the transient heap's
		// last chunk at the address stored at st + 8.
		int st = (int) (m.getLong((int) (java.jvm - base)) - base);
		long sysLast = m.getLong(st + 88) - 32, thLast = m.getLong(st + 8);
		// Writing END minus the chunk's address as its length makes the next chunk start exactly
		// at END.
		m.putLong((int) (sysLast - base), end - sysLast);
		m.putLong((int) (thLast - base), end - thLast);
		// Moving each heap's end 0x100 bytes past END keeps both walks going into memory the dump
		// does not hold.
		m.putLong(st + 88, end + 0x100);
		m.putLong(st + 8, end + 0x100);
		File[] f = files(b);
		// The same corrupt line must end the system heap and the transient heap, each followed by
		// the next heap's header.
		String corrupt = "        Object: corrupt: IOException java.io.IOException: Negative seek offset, could not read address 0x104800 at 0x104800\n";
		assertHas(DumpViewerTest.view(f[0].getPath(), f[1].getPath()), corrupt + "      Heap Transient Heap\n",
				"          Length 2: demo/Point@0x103860 null\n" + corrupt + "      Heap Middleware Heap\n");
	}

	@Test
	public void classLoadersClassesFieldsAndMethods() throws Exception {
		assertHas(view(), "      Loader null\n        Class void super none modifiers 0x411\n",
				"        Class [Ljava/lang/Object; super java/lang/Object modifiers 0x411 component java/lang/Object\n",
				"        Class [I super java/lang/Object modifiers 0x411 component int\n",
				"        Class java/lang/String super java/lang/Object modifiers 0x31\n          Field private final [C value\n",
				"      Loader demo/AppLoader@0x103a48\n        Class demo/Point super java/lang/Object modifiers 0x21\n          Interface demo/Shape\n"
				+ "          Field public Z z\n",
				"          Field public static I count = 7\n          Field public static Ldemo/Point; origin = demo/Point@0x103860\n"
				+ "          Method <init>()V modifiers 0x1\n            Bytecode ByteCode Section :  at 0x1009b8 size 0x5\n"
				+ "          Method area()D modifiers 0x4001\n            Bytecode ByteCode Section :  at 0x1009d0 size 0x8\n"
				+ "            Compiled Compiled Code Section :  at 0x7f100000 size 0x40\n        Class demo/Shape super none modifiers 0x601\n");
	}

	@Test
	public void classesWhoseInterfacesAndFieldsCannotBeReadAreListedOn() throws Exception {
		File[] f = files();
		// the class block's counts of fields and interfaces are not described
		Files.write(f[1].toPath(), JavaRuntimeDumpBuilder.structures().replace("\"fields_count\"", "\"fields_size\"")
				.replace("\"implements_count\"", "\"implements_size\"").getBytes("UTF-8"));
		assertHas(DumpViewerTest.view(f[0].getPath(), f[1].getPath()), "        Class [Z super java/lang/Object modifiers 0x411 component boolean\n"
				+ "          Interface corrupt: ", "          Field: corrupt: ", "\n        Class [B super java/lang/Object ");
	}

	@Test
	public void javaThreadsAndTheirFrames() throws Exception {
		assertHas(view(), "      Java thread main state 0xc1 priority 5 object java/lang/Thread@0x103948\n"
				+ "        Frame area at 0x7f100010 in Point.java:12 compilation level 8\n"
				+ "        Frame <init> at 0x7f200000 in Point.java:3 compilation level 0\n"
				+ "      Java thread worker-1 state 0x5 priority 6 object java/lang/Thread@0x103990\n"
				+ "        Frame <init> at 0x7f200004 in Point.java:3 compilation level 0\n"
				+ "      Java thread worker-2 state 0x81 priority 4 object java/lang/Thread@0x1039d8\n"
				+ "        Frame pseudo frame at 0x0 in Object.java:<DataUnavailable: line_no not available> compilation level 0\n");
	}

	@Test
	public void monitorsOwnersWaitersAndLockedObjects() throws Exception {
		assertHas(view(), "      Monitor Heap lock id 0x101440 owner none\n"
				+ "      Monitor java/lang/Object@0x1038f8 id 0x101428 owner main, lock InflatedLocked MonitorIndex=1 \n"
				+ "        Entering worker-1\n        Waiting worker-2\n"
				+ "      Monitor java/lang/Object@0x103910 id 0x103918 owner main, lock FlatLocked FlatThread=1 FlatCount=0 \n");
		// a second walk finds the same monitors, with the same waiters
		File[] f = files();
		ImageAddressSpace space = (ImageAddressSpace) DumpViewerTest.image(f).getAddressSpaces().next();
		JavaRuntime runtime = (JavaRuntime) ((ImageProcess) space.getProcesses().next()).getRuntimes().next();
		// Raw lists, because getMonitors returns a raw Iterator.
		List first = new ArrayList();
		for (Iterator i = runtime.getMonitors(); i.hasNext();) {
			first.add(i.next());
		}
		List second = new ArrayList();
		for (Iterator i = runtime.getMonitors(); i.hasNext();) {
			second.add(i.next());
		}
		// A second walk must give monitors equal to the first, in the same order.
		assertEquals(first, second);
		int waiters = 0;
		// second.get(1) is the inflated monitor, printed second above, and it has exactly one
		// entering thread.
		for (Iterator i = ((JavaMonitor) second.get(1)).getEnterWaiters(); i.hasNext(); i.next()) {
			waiters++;
		}
		assertEquals(1, waiters);
	}

	@Test
	public void monitorCutShortByTheEndOfTheDump() throws Exception {
		JavaRuntimeDumpBuilder java = new JavaRuntimeDumpBuilder();
		SdffDumpBuilder b = java.sdff();
		// the inflated monitor of X moves to the last 16 bytes of memory, so its next link is unreadable
		long base = JavaRuntimeDumpBuilder.BASE, end = JavaRuntimeDumpBuilder.END;
		ByteBuffer m = ByteBuffer.wrap(b.extraMemory).order(ByteOrder.LITTLE_ENDIAN);
		// Following the word at jvm + 16, then the word 8 bytes into that block, then 8 more bytes
		// gives the index of the table entry that points to X's monitor.
		int table = (int) (m.getLong((int) (m.getLong((int) (java.jvm + 16 - base)) + 8 - base)) + 8 - base);
		int monitor = (int) (m.getLong(table) - base);
		// The 16-byte monitor record is copied to END - 16 and the table entry is pointed there,
		// so its next link would lie at END, outside memory, as the expected trace shows.
		m.putLong((int) (end - 16 - base), m.getLong(monitor));
		m.putLong((int) (end - 8 - base), m.getLong(monitor + 8));
		m.putLong(table, end - 16);
		File[] f = files(b);
		// Only that monitor turns corrupt: the heap lock before it and the flat-locked monitor
		// after it are still listed.
		assertHas(DumpViewerTest.view(f[0].getPath(), f[1].getPath()), "      Monitor Heap lock id 0x101440 owner none\n      Monitor: corrupt: ",
				"could not read address 0x104800, trace: (long)next [0x104800],  at 0x104800\n      Monitor java/lang/Object@0x103910 id 0x103918");
	}

	@Test
	public void framesOnUnreadableMethodsOrWithoutLineNumbersAndWaitersWithoutFrames() throws Exception {
		JavaRuntimeDumpBuilder java = new JavaRuntimeDumpBuilder();
		SdffDumpBuilder b = java.sdff();
		// main runs the compiled method the runtime could not read, under frames whose line is no
		// number or has no ')'; worker-1, entering the monitor of X, has no Java frames
		b.javaThreads.set(0, b.javaThread(101, java.ees[0], new long[][] {{JavaRuntimeDumpBuilder.END, 0x7f300010, 0x200000},
				{0, 0, 0x200040}, {0, 0, 0x200080}}, new String[] {"demo/Gone.run(Gone.java:7)", "demo/Point.f(Point.java:seventeen)", "demo/Point.g(Point.java:5"}));
		// worker-1 gets no frames, yet it is still listed and still shown entering the monitor.
		b.javaThreads.set(1, b.javaThread(102, java.ees[1], new long[0][], new String[0]));
		File[] f = files(b);
		String corrupt = "<CorruptDataException: ";
		assertHas(DumpViewerTest.view(f[0].getPath(), f[1].getPath()), "      Java thread main state 0xc1 priority 5 object java/lang/Thread@0x103948\n"
				+ "        Frame " + corrupt, " at 0x7f300010 in Gone.java:7 compilation level " + corrupt,
				"        Frame pseudo frame at 0x0 in Point.java:<DataUnavailable: line_no not available> compilation level 0\n"
				+ "        Frame pseudo frame at 0x0 in Point.java:<DataUnavailable: line_no not available> compilation level 0\n"
				+ "      Java thread worker-1 state 0x5 priority 6 object java/lang/Thread@0x103990\n      Java thread worker-2",
				"        Entering worker-1\n        Waiting worker-2\n");
		// nor when its thread record holds no Java stack at all
		b.javaThreads.set(1, new String((byte[]) b.javaThreads.get(1), "ISO-8859-1").replace("JSTACKTR", "OTHERSUB").getBytes("ISO-8859-1"));
		f = files(b);
		// worker-1 must be followed directly by worker-2, with no frame lines between them.
		assertHas(DumpViewerTest.view(f[0].getPath(), f[1].getPath()), "object java/lang/Thread@0x103990\n      Java thread worker-2");
	}

	@Test
	public void traceHeaderBuffersAndVerboseGc() throws Exception {
		// The trace header, both trace buffers and the verbose GC record must appear together, in
		// this order.
		assertHas(view(), "      Trace header 24 bytes: UTTH............demo-trc\n"
				+ "      Trace buffer 24 bytes: ........first buffer....\n      Trace buffer 24 bytes: ........second buffer...\n"
				+ "      Verbose GC <gc type=\"global\" id=\"1\"/>\n");
	}
}
