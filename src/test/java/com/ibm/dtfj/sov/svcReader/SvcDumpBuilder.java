package com.ibm.dtfj.sov.svcReader;

import com.ibm.dtfj.sov.java.JavaRuntimeDumpBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Test helper: writes a dump in the file format of the SVC dump reader's stand-in (see
 * com.ibm.jvm.svcdump.Dump). Address space 0x5a holds a Java TCB (with registers, a native and a
 * Java frame, and the CAA), a native TCB, a DLL and the memory at MEM: test data at DATA (a byte,
 * short, int, long and "hello svc"), the CAA chain to the Cp1047 environment strings ENV, and a
 * Java runtime at JVM (see STRUCTURES, in the notation of JavaRuntimeDumpBuilder) reached from the execenv of the Java TCB at EE. Address
 * space 0x10 holds only a native TCB.
 */
public class SvcDumpBuilder {
	public static final int MEM = 0x1000000, DATA = MEM + 0x10, CAA = MEM, EE = MEM + 0x200;
	public static final int JVM = MEM + 0x400;
	public static final int JAVA_TCB = 0x7e0100, NATIVE_TCB = 0x7e0200;
	public static final String[] ENV = {"HOME=/u/java", "LANG=C", "IBM_JAVA_COMMAND_LINE=java Hello"};

	public byte[] memory() throws IOException {
		ByteBuffer b = ByteBuffer.allocate(0x500);
		b.put(DATA - MEM, (byte) 0x7f).putShort(DATA - MEM + 2, (short) -2).putInt(DATA - MEM + 4, 0x12345678)
				.putLong(DATA - MEM + 8, 0x1122334455667788L);
		b.position(DATA - MEM + 0x10);
		b.put("hello svc\0".getBytes("ISO-8859-1"));
		b.putInt(CAA - MEM + 0x2f0, MEM + 0x300); // CAA+0x2f0: the CEEEDB
		b.putInt(0x358, MEM + 0x360); // CEEEDB+0x58: the list of environment strings, ending in 0
		for (int i = 0; i < ENV.length; i++) {
			b.putInt(0x360 + 4 * i, MEM + 0x380 + 0x20 * i);
			b.position(0x380 + 0x20 * i);
			b.put((ENV[i] + "\0").getBytes("Cp1047"));
		}
		// the Java runtime: the execenv of the Java TCB, the Jvm it points to, its STGlobal and a methodblock
		b.putInt(EE - MEM + 12, JVM);
		b.putInt(JVM - MEM, JVM + 0x60);
		b.putInt(JVM - MEM + 88, JVM + 0x40);
		b.putInt(JVM - MEM + 0x60 + 40, 8); // STGlobal.verbosegc_buffer: an address outside the dump
		b.position(JVM - MEM + 0x40);
		b.put("demo-vm 1.0 (31-bit)\0".getBytes("ISO-8859-1"));
		b.putInt(0x180, MEM + 0x1c0); // the class block of Hello, named at 0x1e0
		b.putInt(0x1c8, MEM + 0x1e0);
		b.putInt(0x180 + 8, MEM + 0x1a0);
		b.putInt(0x180 + 4, MEM + 0x1a8);
		b.position(0x1a0);
		b.put("main\0\0\0\0([Ljava/lang/String;)V\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0Hello\0".getBytes("ISO-8859-1"));
		return b.array();
	}

	public byte[] dump() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("SVCSTAND");
		out.writeInt(2);
		out.writeLong(1L << 30);
		out.writeLong(1700000000000L);
		out.writeInt(0); // ras: no typedefs, hpi_ras_t and the VM's RAS structure
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(2);
		out.writeInt(0x5a);
		out.writeInt(2);
		tcb(out, JAVA_TCB, EE, CAA, 18, "main", "Hello.main(Hello.java:5)");
		tcb(out, NATIVE_TCB, 0, 0, 0, "CEEOPCMM", null);
		out.writeInt(1);
		out.writeUTF("libjvm.so");
		out.writeInt(MEM + 0x100);
		out.writeInt(1);
		out.writeInt(MEM);
		out.writeInt(memory().length);
		out.write(memory());
		out.writeInt(0x10);
		out.writeInt(1);
		tcb(out, 0x7f0000, 0, 0, 0, "IEAVEDS0", null);
		out.writeInt(0);
		out.writeInt(0);
		return bytes.toByteArray();
	}

	/** a TCB with registers address+i, a native frame and an optional Java frame */
	static void tcb(DataOutputStream out, int address, int ee, int caa, int registers, String nativeFrame, String javaFrame)
			throws IOException {
		out.writeInt(address);
		out.writeInt(ee);
		out.writeInt(caa);
		out.writeInt(registers);
		for (int i = 0; i < registers; i++) {
			out.writeInt(address + i);
		}
		out.writeInt(1);
		out.writeInt(0); // frame type, mb, pc, sp
		out.writeInt(0);
		out.writeInt(address + 0x40);
		out.writeInt(address + 0x80);
		out.writeUTF(nativeFrame);
		out.writeInt(javaFrame == null ? 0 : 1);
		if (javaFrame != null) {
			out.writeInt(0); // frame type, mb, pc, sp, name, args, vars
			out.writeInt(MEM + 0x180);
			out.writeInt(address + 0x44);
			out.writeInt(address + 0x90);
			out.writeUTF(javaFrame);
			out.writeInt(address + 0xa0);
			out.writeInt(address + 0xb0);
		}
	}

	/** the runtime's structures, in 32-bit words, as JavaRuntimeDumpBuilder.STRUCTURES */
	static final String[] STRUCTURES = {
		"execenv 44: alloc_cache.c.tc.cache_block 0 4, alloc_cache.c.tc.cache_size 4 4, alloc_cache.c.tc.cache_orig_size 8 4, jvmP 12 4,"
			+ " thread 36 4, initial_stack 40 4",
		"Jvm 92: facade.st.dataP 0 4, facade.dg.dataP 4 4, facade.lk.dataP 8 4, facade.cl.dataP 12 4, fullVersion 88 4 *char",
		"STGlobal 52: TH_heapbase 0 4, TH_heaplimit 4 4, curHeapMin 8 4, curHeapMax 12 4, allocbits 16 4, allocmax 20 4, markbits 24 4,"
			+ " markmax 28 4, random1 32 4, random2 36 4, verbosegc_buffer 40 4 *HArrayOfChar, st_jab.system_heap_this_extent 44 4, st_jab.system_heap_next 48 4",
		"Hjava_lang_Class 24: obj 8 16 =ClassClass", "ClassClass 16: name 0 4 *char",
		"methodblock 28: member.clazz 0 4 *Hjava_lang_Class, member.signature 4 4 *char, member.name 8 4 *char, member.access 12 2, xe.jit_data.CompiledCodeFlags 24 4"};

	/** @return the structure XML of STRUCTURES */
	public static String structures() {
		return JavaRuntimeDumpBuilder.structures(STRUCTURES);
	}
}
