package com.ibm.dtfj.sov.svcReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * Test helper: writes a dump in the file format of the SVC dump reader's stand-in (see
 * com.ibm.jvm.svcdump.Dump). Address space 0x5a holds a Java TCB (with registers, a native and a
 * Java frame, and the CAA), a native TCB, a DLL and the memory at MEM: test data at DATA (a byte,
 * short, int, long and "hello svc"), and the CAA chain to the Cp1047 environment strings ENV.
 * Address space 0x10 holds only a native TCB.
 */
public class SvcDumpBuilder {
	public static final int MEM = 0x1000000, DATA = MEM + 0x10, CAA = MEM, EE = MEM + 0x200;
	public static final int JAVA_TCB = 0x7e0100, NATIVE_TCB = 0x7e0200;
	public static final String[] ENV = {"HOME=/u/java", "LANG=C", "IBM_JAVA_COMMAND_LINE=java Hello"};

	public byte[] memory() throws IOException {
		ByteBuffer b = ByteBuffer.allocate(0x400);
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
		tcb(out, JAVA_TCB, EE, CAA, 18, "main", "Hello.main([Ljava/lang/String;)V");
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
			out.writeInt(0); // frame type, mb, pc, sp, args, vars
			out.writeInt(MEM + 0x180);
			out.writeInt(address + 0x44);
			out.writeInt(address + 0x90);
			out.writeInt(address + 0xa0);
			out.writeInt(address + 0xb0);
			out.writeUTF(javaFrame);
		}
	}

	public static File write(File file, byte[] bytes) throws IOException {
		Files.write(file.toPath(), bytes);
		return file;
	}
}
