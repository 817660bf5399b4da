/*
 * Builds a byte image of a Java runtime by bump-allocating native blocks and heap objects into one
 * little-endian buffer covering BASE to END, writing every word at its absolute address. The
 * constructor does all the layout: bitmaps, class blocks, objects, loaders, threads, monitors,
 * trace buffers and finally the runtime block. Public fields record the addresses that tests look
 * for. sdff() must follow construction, since it hands the finished buffer and those addresses to
 * an SDFF dump builder. structures() expands STRUCTURES into the structure XML, whose offsets
 * match the constructor's writes.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.sov.sdffReader.SdffDumpBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: lays out a small Java runtime in memory at BASE (64-bit, little-endian) and the
 * structure XML that describes what the proxies of com.ibm.dtfj.sov.java.imp read. Native
 * structures lie from BASE, the system heap (the class blocks, then a chunk without length) at SYS,
 * the middleware heap at MH and the transient heap right after it. Classes: java/lang/Object,
 * Class, String, Thread, java/util/Vector, [Ljava/lang/Object;, demo/AppLoader (bootstrap loader),
 * demo/Shape and demo/Point (application loader), and the primitive classes. Objects: a Point p
 * with a field of each type, a String "hello" (offset 1 in "xhello"), int[]{1,2,3}, Object[]{p,
 * null}, three threads, X (inflated lock owned by main, worker-1 entering, worker-2 waiting) and Y
 * (flat lock of main).
 */
public class JavaRuntimeDumpBuilder {
	/**
	 * Region sizes are 0x3000 bytes of native blocks, 0x800 of system heap, 0xc00 of middleware
	 * heap and 0x400 of transient heap, so the buffer is END - BASE = 0x4800 bytes.
	 */
	public static final long BASE = 0x100000, SYS = BASE + 0x3000, MH = BASE + 0x3800, TH = BASE + 0x4400, END = BASE + 0x4800;
	final ByteBuffer memory = ByteBuffer.allocate((int) (END - BASE)).order(ByteOrder.LITTLE_ENDIAN);
	/**
	 * These are the next free addresses of the four regions. alloc and object advance them and
	 * never check them against the region's end; a write past END makes the ByteBuffer throw
	 * IndexOutOfBoundsException.
	 */
	long nat = BASE, sys = SYS, mh = MH, th = TH;
	long allocBits, markBits;
	public long jvm, jvmRas, p, x, y, ints, objs, hello;
	public long[] ees = new long[3];
	long mtClass, bootShadow, appShadow;

	/**
	 * Rounds n up to a multiple of 8 so that every native block stays 8-aligned; alloc(13) returns
	 * nat and advances it by 16.
	 */
	long alloc(int n) {
		long a = nat;
		nat += (n + 7) & ~7;
		return a;
	}

	/**
	 * Subtracting BASE turns an absolute address into a buffer index, so only addresses in [BASE,
	 * END) can be written.
	 */
	void writeLong(long a, long v) {
		memory.putLong((int) (a - BASE), v);
	}

	void writeInt(long a, int v) {
		memory.putInt((int) (a - BASE), v);
	}

	void writeShort(long a, int v) {
		memory.putShort((int) (a - BASE), (short) v);
	}

	/**
	 * alloc reserves length+1 bytes, and the fresh buffer is all zero, so the string is
	 * zero-terminated without writing the terminator; chars are stored one byte each.
	 */
	long str(String s) {
		long a = alloc(s.length() + 1);
		for (int i = 0; i < s.length(); i++) {
			memory.put((int) (a - BASE) + i, (byte) s.charAt(i));
		}
		return a;
	}

	/**
	 * Writes consecutive 8-byte words and returns the first word's address. It is used for small
	 * linked records and for pointer cells.
	 */
	long words(long... v) {
		long a = alloc(8 * v.length);
		for (int i = 0; i < v.length; i++) {
			writeLong(a + 8 * i, v[i]);
		}
		return a;
	}

	/**
	 * There is one bit per 8 bytes, counted from MH, and 32 bits per int, so each int covers 256
	 * bytes. For chunk MH+0x128, off is 0x128, the int is at bits+4 and the bit is (0x128>>3)&31 =
	 * 5. END-MH is 0x1000, which needs 16 ints: the 64 bytes allocated for each bitmap.
	 */
	void bit(long bits, long chunk) {
		long off = chunk - MH;
		long at = bits + (off >> 8) * 4;
		writeInt(at, memory.getInt((int) (at - BASE)) | 1 << ((off >> 3) & 31));
	}

	/** @return the address of a new object in heap 's', 'm' or 't' */
	long object(char heap, long mt, int lock, int data, long olinkFlags) {
		// A chunk is a length word ORed with olinkFlags, the method table at +8, the lock word at
		// +16, then the data. The returned handle is chunk+8, so data starts at handle+16. The
		// length is 24+data rounded up to 8: data 12 gives 40.
		long len = (24 + data + 7) & ~7L;
		long chunk = heap == 's' ? sys : heap == 'm' ? mh : th;
		if (heap == 's') sys += len; else if (heap == 'm') mh += len; else th += len;
		writeLong(chunk, len | olinkFlags);
		writeLong(chunk + 8, mt);
		writeInt(chunk + 16, lock);
		// Only middleware and transient heap chunks are marked in the bitmaps, since the bitmap
		// offsets are taken from MH.
		if (heap != 's') {
			bit(allocBits, chunk);
			bit(markBits, chunk);
		}
		return chunk + 8;
	}

	/**
	 * A method table is two words with the class block in the second.
	 */
	long mt(long cb) {
		return words(0, cb);
	}

	/** fills the ClassClass of a class block */
	long classClass(long cb, String name, long superclass, long loader, int access) {
		// Offsets are from the class handle: the ClassClass starts at +16 (Hjava_lang_Class obj
		// 16), so name, superclass, loader and access land at ClassClass offsets 0, 8, 16 and 24.
		writeLong(cb + 16, str(name));
		writeLong(cb + 24, superclass);
		writeLong(cb + 32, loader);
		writeShort(cb + 40, access);
		return cb;
	}

	long cls(String name, long superclass, long loader, int access) {
		// A class block is a system-heap object whose method table is mtClass and whose 72 data
		// bytes hold the ClassClass.
		return classClass(object('s', mtClass, 0, 72, 0), name, superclass, loader, access);
	}

	/** fields: {name, signature, access, flags, instance offset or static value} */
	void fields(long cb, Object[][] f) {
		// Each field gets a 48-byte fieldblock, and cb+42 and cb+48 are ClassClass fields_count
		// and fields. With access bit 8 (the JVM static flag), the value goes into a new word
		// whose address is stored at +32; otherwise the instance offset itself is stored there.
		long fb = alloc(48 * f.length);
		writeShort(cb + 42, f.length);
		writeLong(cb + 48, fb);
		for (int i = 0; i < f.length; i++, fb += 48) {
			writeLong(fb, cb);
			writeLong(fb + 8, str((String) f[i][1]));
			writeLong(fb + 16, str((String) f[i][0]));
			writeShort(fb + 24, (Integer) f[i][2]);
			writeShort(fb + 26, (Integer) f[i][3]);
			writeLong(fb + 32, ((Integer) f[i][2] & 8) != 0 ? words((Long) f[i][4]) : (Long) f[i][4]);
		}
	}

	/** methods: {name, signature, access, compiled code flags, code length}; @return the method blocks */
	long[] methods(long cb, Object[][] f) {
		// Works like fields for methodblocks at cb+44 and cb+56. Each method gets code_length
		// bytes of zeroed native code, and its compiled code flags go at +44.
		long mb = alloc(48 * f.length);
		writeShort(cb + 44, f.length);
		writeLong(cb + 56, mb);
		long[] mbs = new long[f.length];
		for (int i = 0; i < f.length; i++, mb += 48) {
			mbs[i] = mb;
			writeLong(mb, cb);
			writeLong(mb + 8, str((String) f[i][1]));
			writeLong(mb + 16, str((String) f[i][0]));
			writeShort(mb + 24, (Integer) f[i][2]);
			writeLong(mb + 32, alloc((Integer) f[i][4]));
			writeShort(mb + 40, (Integer) f[i][4]);
			writeInt(mb + 44, (Integer) f[i][3]);
		}
		return mbs;
	}

	long chars(String s) {
		// The string length goes in the method-table slot and 0x2a in the lock word; the chars
		// follow from handle+16, two bytes each.
		long a = object('m', s.length(), 0x2a, 2 * s.length(), 0);
		for (int i = 0; i < s.length(); i++) {
			memory.putChar((int) (a + 16 + 2 * i - BASE), s.charAt(i));
		}
		return a;
	}

	long[] frames;

	public JavaRuntimeDumpBuilder() {
		// The order of allocation fixes the addresses that later records point to. mtClass must
		// exist before the first cls call, but its class word can only be filled once
		// java/lang/Class exists.
		allocBits = alloc(64);
		markBits = alloc(64);
		mtClass = alloc(16);
		bootShadow = alloc(32);
		appShadow = alloc(32);
		long cObject = cls("java/lang/Object", 0, bootShadow, 0x21);
		long cClass = cls("java/lang/Class", cObject, bootShadow, 0x31);
		// Every class block made by cls shares mtClass, so this single write makes all of them,
		// including the earlier java/lang/Object, refer to java/lang/Class.
		writeLong(mtClass + 8, cClass);
		long cString = cls("java/lang/String", cObject, bootShadow, 0x31);
		long cThread = cls("java/lang/Thread", cObject, bootShadow, 0x21);
		long cVector = cls("java/util/Vector", cObject, bootShadow, 0x21);
		long cObjArr = cls("[Ljava/lang/Object;", cObject, bootShadow, 0x411);
		// cObject+72 is ClassClass array_of_me (16 + 56), which links Object to its array class.
		writeLong(cObject + 72, cObjArr);
		long cLoader = cls("demo/AppLoader", cObject, bootShadow, 0x21);
		long cShape = cls("demo/Shape", 0, appShadow, 0x601);
		long cPoint = cls("demo/Point", cObject, appShadow, 0x21);
		// +46 and +64 are ClassClass implements_count and implements, so Point lists one
		// interface, Shape, through a one-word table.
		writeShort(cPoint + 46, 1);
		writeLong(cPoint + 64, words(cShape));
		// The 32 bytes skipped here are never written, so they read as a chunk of length zero;
		// STGlobal's system_heap_next is later set to zero + 32.
		long zero = sys;
		sys += 32; // a chunk without length ends the system heap
		String[] prims = {"void", "boolean", "byte", "char", "short", "int", "long", "float", "double"};
		long[] primClasses = new long[9], primArrays = new long[9];
		for (int i = 0; i < 9; i++) {
			// Primitive and primitive-array classes are native 88-byte blocks laid out like
			// Hjava_lang_Class rather than heap objects. void (index 0) gets no array class, so
			// primArrays[0] stays 0.
			primClasses[i] = classClass(alloc(88), prims[i], 0, bootShadow, 0x411);
			if (i > 0) primArrays[i] = classClass(alloc(88), "[" + "VZBCSIJFD".charAt(i), cObject, bootShadow, 0x411);
		}
		// The instance offsets 0, 8 and 12 match value, offset and count in Classjava_lang_String.
		fields(cString, new Object[][] {{"value", "[C", 0x12, 2, 0L}, {"offset", "I", 0x12, 0, 8L}, {"count", "I", 0x12, 0, 12L}});
		fields(cThread, new Object[][] {{"name", "[C", 2, 2, 0L}});
		fields(cVector, new Object[][] {{"elementData", "[Ljava/lang/Object;", 4, 2, 0L}});
		// mbs[1], the area method, is what the first stack frame and the compiled-code tree below
		// refer to.
		long[] mbs = methods(cPoint, new Object[][] {{"<init>", "()V", 1, 0, 5}, {"area", "()D", 0x4001, 8, 8}});
		long mtString = mt(cString), mtThread = mt(cThread), mtPoint = mt(cPoint), mtObject = mt(cObject);
		// the middleware heap
		long helloChars = chars("xhello");
		// hello's length word carries bit 63. Its data holds value at +16, offset 1 at +24 and
		// count 5 at +28, so it reads "hello" out of "xhello"; the 0x5eed at +36 lies in its
		// remaining data bytes.
		hello = object('m', mtString, 4, 24, 1L << 63);
		writeLong(hello + 16, helloChars);
		writeInt(hello + 24, 1);
		writeInt(hello + 28, 5);
		writeInt(hello + 36, 0x5eed);
		// Point data starts at p+16, and the instance offsets given to fields below are relative
		// to that point: z at 0 is p+16, i at 16 is p+32, and name at 40 is p+56, which holds
		// hello.
		p = object('m', mtPoint, 0, 56, 0);
		writeInt(p + 16, 1);
		writeInt(p + 20, -7);
		writeInt(p + 24, 'Q');
		writeInt(p + 28, -300);
		writeInt(p + 32, 123456);
		writeInt(p + 36, Float.floatToIntBits(0.1f));
		writeLong(p + 40, 1234567890123L);
		writeLong(p + 48, Double.doubleToLongBits(2.25));
		writeLong(p + 56, hello);
		// This call comes after p exists because the static field origin holds p. count and origin
		// have access 9, which includes the static bit, so fields stores 7 and p in fresh words.
		fields(cPoint, new Object[][] {{"z", "Z", 1, 0, 0L}, {"b", "B", 1, 0, 4L}, {"c", "C", 1, 0, 8L}, {"s", "S", 1, 0, 12L},
				{"i", "I", 1, 0, 16L}, {"f", "F", 1, 0, 20L}, {"j", "J", 1, 1, 24L}, {"d", "D", 1, 1, 32L},
				{"name", "Ljava/lang/String;", 1, 2, 40L}, {"next", "Ldemo/Point;", 1, 2, 48L},
				{"count", "I", 9, 0, 7L}, {"origin", "Ldemo/Point;", 9, 2, p}});
		// This 32-byte chunk has a length word but no bits in either bitmap, since only object()
		// sets them.
		mh += 32; // a free chunk
		writeLong(mh - 32, 32);
		ints = object('m', 3, 0x52, 12, 0);
		writeInt(ints + 16, 1);
		writeInt(ints + 20, 2);
		writeInt(ints + 24, 3);
		x = object('m', mtObject, 0x80000100, 0, 0);
		y = object('m', mtObject, 0x00010000, 0, 0);
		long[] threads = new long[3];
		String[] names = {"main", "worker-1", "worker-2"};
		for (int i = 0; i < 3; i++) {
			long name = chars(names[i]);
			threads[i] = object('m', mtThread, 0, 8, 0);
			writeLong(threads[i] + 16, name);
		}
		// elems holds three class handles from +16. The vector refers to elems and the loader
		// object refers to the vector, so the classes are reached through the loader.
		long elems = object('m', 2, 0x12, 24, 0);
		writeLong(elems + 16, cPoint);
		writeLong(elems + 24, cShape);
		writeLong(elems + 32, cObject);
		long vector = object('m', mt(cVector), 0, 8, 0);
		writeLong(vector + 16, elems);
		long loader = object('m', mt(cLoader), 0, 8, 0);
		writeLong(loader + 16, vector);
		// the transient heap
		objs = object('t', 2, 0x12, 24, 0);
		writeLong(objs + 16, p);
		writeLong(objs + 32, cObject);
		// loaders
		long boot = alloc(808), app = alloc(808);
		long[] cached = {cObject, cClass, cString, cThread, cVector, cObjArr, cLoader};
		long next = 0;
		for (int i = cached.length - 1; i >= 0; i--) {
			next = words(cached[i], next);
			// The chain is cut after indexes 5 and 0. Bucket 7 gets cObjArr then cLoader; bucket 0
			// gets cObject through cVector. The app table stays empty.
			if (i == 5 || i == 0) {
				writeLong(boot + 8 * (i == 0 ? 0 : 7), next); // two buckets: 0 and 7
				next = 0;
			}
		}
		// bootShadow.next links to appShadow. appShadow's loader is the loader object with
		// loadedCount 2, and each shadow points at its own cache table.
		writeLong(bootShadow + 16, appShadow);
		writeLong(bootShadow + 24, boot);
		writeLong(appShadow, loader);
		writeLong(appShadow + 8, 2);
		writeLong(appShadow + 24, app);
		// threads and monitors
		long sx = words(0, 1, 0), sh = words(0, 0, 0);
		String[] frameNames = {"demo/Point.area(Point.java:12)", "demo/Point.<init>(Point.java:3)", "demo/Point.<init>(Point.java:3)",
				"java.lang.Object.wait(Object.java:Compiled method)"};
		// sdff() takes these in pairs of method block and address for the frames of main and
		// worker-1. 0x7f100010 falls inside area's compiled range below.
		frames = new long[] {mbs[1], 0x7f100010, mbs[0], 0x7f200000, mbs[0], 0x7f200004, 0, 0};
		int[][] t = {{0, 5, 1}, {0, 6, 0}, {4096, 4, 0}}; // state, priority, sleeping
		for (int i = 0; i < 3; i++) {
			// In each execenv, jvmP at +16 is filled once jvm exists and the thread ident
			// (i+1)<<16 goes at +24. sys_thread state goes at +32, mon_enter at +40 (sx for the
			// two workers), then priority, sleeping and the Thread object at +56.
			long ee = ees[i] = alloc(72);
			writeInt(ee + 24, (i + 1) << 16);
			writeInt(ee + 32, t[i][0]);
			writeLong(ee + 40, i == 0 ? 0 : sx);
			writeInt(ee + 48, t[i][1]);
			writeInt(ee + 52, t[i][2]);
			writeLong(ee + 56, threads[i]);
		}
		// main's JavaStack has end_data 0x100 bytes past itself and next 0.
		long stack = alloc(16);
		writeLong(stack, stack + 0x100);
		writeLong(ees[0] + 64, stack);
		// sx's owner is main's sys_thread, which starts at execenv offset 32 (sys_thr).
		writeLong(sx, ees[0] + 32);
		// In _lkgldata, micb.count is 2 and micb.table points at a two-slot table whose second
		// slot holds the infl_mon {sx, x, 0}. reg points at a word holding the reg_mon {"Heap
		// lock", sh, 0}.
		long lk = words(2, words(0, words(sx, x, 0)), words(words(str("Heap lock"), sh, 0)));
		// trace
		long header = alloc(24);
		memory.position((int) (header - BASE));
		memory.put("UTTH".getBytes());
		writeInt(header + 4, 24);
		writeInt(header + 8, 24);
		memory.position((int) (header + 16 - BASE));
		memory.put("demo-trc".getBytes());
		// Each DgTraceBuffer is {globalNext, sequence}: b1 (sequence 2) links to b2 (sequence 1),
		// and each holds 16 text bytes from +16.
		long b2 = words(0, 1, 0, 0), b1 = words(b2, 2, 0, 0);
		memory.position((int) (b2 + 16 - BASE));
		memory.put("first buffer....".getBytes());
		memory.position((int) (b1 + 16 - BASE));
		memory.put("second buffer...".getBytes());
		// DgData has no utGlobalData, then traceHeader, then traceGlobal pointing at b1.
		long dg = words(0, header, b1);
		// the runtime
		long extent = words(SYS, 0, 0);
		// Taken after all heap objects exist, so th and mh are the final tops. The words follow
		// STGlobal member order: heap bounds, both bitmaps with their 64-byte sizes, random1 and
		// random2 packed in one word, the verbose GC text, the system extent and the next system
		// chunk.
		long st = words(TH, th, MH, mh, allocBits, 64, markBits, 64, 0x0765432101234567L, str("<gc type=\"global\" id=\"1\"/>"), extent, zero + 32);
		// Jvm layout: four facade pointers, nine primitive classes from +32, nine primitive array
		// classes from +104 and the version string at +176. cl.dataP points at a word holding
		// bootShadow (ClData class_loader_shadows).
		jvm = alloc(192);
		writeLong(jvm, st);
		writeLong(jvm + 8, dg);
		writeLong(jvm + 16, lk);
		writeLong(jvm + 24, words(bootShadow));
		for (int i = 0; i < 9; i++) {
			writeLong(jvm + 32 + 8 * i, primClasses[i]);
			writeLong(jvm + 104 + 8 * i, primArrays[i]);
		}
		writeLong(jvm + 176, str("demo-vm 1.0 (build 42)"));
		// jvmP can only be filled now that jvm is allocated.
		for (int i = 0; i < 3; i++) {
			writeLong(ees[i] + 16, jvm);
		}
		// the compiled methods: area, and one whose method block lies outside the dump (at END)
		long root = words(words(0, 0, END, 0x7f300000, 0x7f300040), 0, mbs[1], 0x7f100000, 0x7f100040);
		// Two options, each a string and an extra-info word: -Xmx64m with 0 and -Dapp=demo with
		// 0x1234.
		long options = words(str("-Xmx64m"), 0, str("-Dapp=demo"), 0x1234);
		long properties = words(0, 0, 0, 0, 0, 0, 0, 0x0000000200010004L, options, 1);
		// In jvm_ras_t, jitRas at +0 reaches root through a chain of pointer words, and properties
		// sits at +8.
		jvmRas = words(words(words(words(root))), properties);
	}

	/** @return a linux SDFF dump builder whose process runs this runtime in three Java threads */
	public SdffDumpBuilder sdff() throws IOException {
		SdffDumpBuilder b = new SdffDumpBuilder(8, true);
		b.extraBase = BASE;
		// The dump gets the whole buffer as extra memory at BASE, so every address written above
		// is readable in it.
		b.extraMemory = memory.array();
		b.jvmRas = jvmRas;
		String[][] names = {{"demo/Point.area(Point.java:12)", "demo/Point.<init>(Point.java:3)"}, {"demo/Point.<init>(Point.java:3)"},
				{"java.lang.Object.wait(Object.java:Compiled method)"}};
		// For each thread, the native frames are {method block, address, third value}; worker-2's
		// only frame has no method block and no address.
		long[][][] f = {{{frames[0], frames[1], 0x200000}, {frames[2], frames[3], 0x200040}}, {{frames[4], frames[5], 0x210000}},
				{{0, 0, 0x220000}}};
		for (int i = 0; i < 3; i++) {
			// Threads get ids 101 to 103, each tied to the execenv of the same index.
			b.javaThreads.add(b.javaThread(101 + i, ees[i], f[i], names[i]));
		}
		return b;
	}

	/**
	 * Each entry is "name size: member offset size [kind]". Offsets are absolute within the
	 * structure and must match the constructor's writes.
	 */
	static final String[] STRUCTURES = {
		"Jvm 192: facade.st.dataP 0 8, facade.dg.dataP 8 8, facade.lk.dataP 16 8, facade.cl.dataP 24 8,"
			+ " facade.cl.class_tables.primitive_classes 32 72 [9, facade.cl.class_tables.primitive_array_classes 104 72 [9, fullVersion 176 8 *char",
		"STGlobal 96: TH_heapbase 0 8, TH_heaplimit 8 8, curHeapMin 16 8, curHeapMax 24 8, allocbits 32 8, allocmax 40 8, markbits 48 8,"
			+ " markmax 56 8, random1 64 4, random2 68 4, verbosegc_buffer 72 8 *char, st_jab.system_heap_this_extent 80 8, st_jab.system_heap_next 88 8",
		"heap_extent_info 24: base 0 8, limit 8 8, prev 16 8",
		"execenv 72: alloc_cache.c.tc.cache_block 0 8, alloc_cache.c.tc.cache_size 8 4, alloc_cache.c.tc.cache_orig_size 12 4, jvmP 16 8,"
			+ " lk_thread_local.lk.flc.thread_ident 24 4, sys_thr 32 16 =sys_thread, thread_priority 48 4, isSleeping 52 4, thread 56 8, initial_stack 64 8",
		"sys_thread 16: state 0 4, mon_enter 8 8",
		"JavaStack 16: end_data 0 8, next 8 8",
		"Hjava_lang_Class 88: obj 16 72 =ClassClass",
		"ClassClass 72: name 0 8 *char, superclass 8 8, loader 16 8, access 24 2, fields_count 26 2, methods_count 28 2, implements_count 30 2,"
			+ " fields 32 8 *fieldblock, methods 40 8, implements 48 8, array_of_me 56 8, shared_class_id 64 4",
		"Hjava_lang_String 32: obj 16 16 =Classjava_lang_String",
		"Classjava_lang_String 16: value 0 8 *HArrayOfChar, offset 8 4, count 12 4",
		"Hjava_lang_Thread 24: obj 16 8 =Classjava_lang_Thread",
		"Classjava_lang_Thread 8: name 0 8 *HArrayOfChar",
		"Hjava_lang_ClassLoader 24: obj 16 8 =Classjava_lang_ClassLoader",
		"Classjava_lang_ClassLoader 8: classes 0 8",
		"ClassLoaderShadow 32: loader 0 8, loadedCount 8 8, next 16 8, cache.utf8_bucket 24 8",
		"ClassCacheEntry 16: cb 0 8, next 8 8",
		"ClData 8: class_loader_shadows 0 8",
		"fieldblock 48: member.clazz 0 8 *Hjava_lang_Class, member.signature 8 8 *char, member.name 16 8 *char, member.access 24 2,"
			+ " member.flags 26 2, value.nonshared_static 32 8, value.shared_static_offset 32 4, value.instance_offset 32 4, shared_class_id 40 4",
		"methodblock 48: member.clazz 0 8 *Hjava_lang_Class, member.signature 8 8 *char, member.name 16 8 *char, member.access 24 2,"
			+ " code 32 8, code_length 40 2, xe.jit_data.CompiledCodeFlags 44 4",
		"committed_code 40: left 0 8, right 8 8, mb 16 8, start 24 8, end 32 8",
		"jvm_ras_t 16: ras.data.jitRas 0 8, ras.data.properties 8 8",
		"jit_ras_t 8: ras.data.avl_tree_root 0 8",
		"_lkgldata 24: micb.count 0 4, micb.table 8 8, reg 16 8",
		"reg_mon 24: name 0 8 *char, mid 8 8, next 16 8",
		"infl_mon 24: _sysmon 0 8, object 8 8, next 16 8",
		"sys_mon 24: monitor_owner 0 8, entry_count 8 4, mwait_queue.head 16 8",
		"monitor_waiter 16: waiting_thread 0 8, next 8 8",
		"DgData 24: utGlobalDataP 0 8 *utGlobalData, traceHeader 8 8, traceGlobal 16 8",
		"TraceFileHeader 24: header.length 4 4, bufferSize 8 4",
		"DgTraceBuffer 32: globalNext 0 8, record.sequence 8 8"};

	/**
	 * @return the structure XML: members are "path offset size [*referenced type | =embedded type
	 * | [count]"; a dotted path nests structures
	 */
	public static String structures() {
		return structures(STRUCTURES);
	}

	/** @return the structure XML of structures in the notation of STRUCTURES */
	public static String structures(String[] structures) {
		StringBuffer x = new StringBuffer("<Map>\n");
		for (int i = 0; i < structures.length; i++) {
			// ": " separates the head "name size" from the members, and ", " separates the
			// members, each of which splits on spaces.
			String[] s = structures[i].split(": ");
			String[] head = s[0].split(" ");
			x.append("<DataObject name=\"" + head[0] + "\" type=\"struct\" size=\"" + head[1] + "\">");
			List members = new ArrayList();
			String[] parts = s[1].split(", ");
			for (int j = 0; j < parts.length; j++) {
				members.add(parts[j].split(" "));
			}
			members(x, members, 0);
			x.append("</DataObject>\n");
		}
		return x.append("</Map>\n").toString();
	}

	static void members(StringBuffer x, List members, int base) {
		// Dotted members are grouped by their first name in first-seen order. After the plain
		// members, each group is written as one Structure member at the smallest offset among its
		// members, and the inner members are written relative to that offset. In Jvm, facade sits
		// at 0 and cl at 24, holding dataP at 0 and class_tables at 8.
		Map nested = new LinkedHashMap();
		for (int i = 0; i < members.size(); i++) {
			String[] m = (String[]) members.get(i);
			int dot = m[0].indexOf('.');
			int offset = Integer.parseInt(m[1]);
			if (dot > 0) {
				String name = m[0].substring(0, dot);
				if (!nested.containsKey(name)) nested.put(name, new ArrayList());
				// The clone keeps the absolute offset and size; only the first path component is
				// dropped.
				String[] rest = m.clone();
				rest[0] = m[0].substring(dot + 1);
				((List) nested.get(name)).add(rest);
				continue;
			}
			// Subtracting base makes the offset relative to the enclosing Structure; at the top
			// level base is 0.
			x.append("<Member name=\"" + m[0] + "\" offset=\"" + (offset - base) + "\" size=\"" + m[2] + "\" ");
			String kind = m.length > 3 ? m[3] : "";
			if (kind.startsWith("*")) {
				x.append("type=\"ReferenceTo\" indirectionCount=\"1\" ReferencedType=\"" + kind.substring(1) + "\"/>");
			} else if (kind.startsWith("=")) {
				x.append("type=\"" + kind.substring(1) + "\"/>");
			} else if (kind.startsWith("[")) {
				// "[n" gives n ulong elements indexed from 0 to n-1, so "[9" gives indexLast 8.
				x.append("type=\"Array\" indexFirst=\"0\" indexLast=\"" + (Integer.parseInt(kind.substring(1)) - 1) + "\" dimensions=\"1\" elementType=\"ulong\"/>");
			} else {
				// Without a kind, the size decides the type: 8 gives ulong, 4 gives int, and
				// anything else gives short.
				x.append("type=\"" + (m[2].equals("8") ? "ulong" : m[2].equals("4") ? "int" : "short") + "\"/>");
			}
		}
		for (Object name : nested.keySet()) {
			List inner = (List) nested.get(name);
			// Starting at Integer.MAX_VALUE lets the first inner member's offset become the
			// minimum.
			int offset = Integer.MAX_VALUE;
			for (int i = 0; i < inner.size(); i++) {
				offset = Math.min(offset, Integer.parseInt(((String[]) inner.get(i))[1]));
			}
			x.append("<Member name=\"" + name + "\" offset=\"" + (offset - base) + "\" type=\"Structure\">");
			members(x, inner, offset);
			x.append("</Member>");
		}
	}
}
