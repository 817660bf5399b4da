package com.ibm.dtfj.sov.sdffReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: writes a small SDFF dump of one linux address space with one process, in the
 * layouts the reader reads (see SDFFDump, SDFFAddressSpace, SDFFProcess, SDFFThread,
 * SDFFRegisterSet, SDFFNativeStack, SDFFRas). The memory holds two ranges: DATA (at 0x10000: a
 * byte, short, int, long, a pointer to "hello dump", and a node_t {int val; node_t *next}) and the
 * STACK (at 0x20000).
 */
public class SdffDumpBuilder {
	public static final long DATA = 0x10000, STACK = 0x20000, STRING = DATA + 0x40, NODE = DATA + 0x80;
	public static final long SP = STACK + 0x20;
	/** where the typedefs lie in memory, when there are any */
	public static final long TYPEDEFS = 0x40000;

	final int wordSize;
	final boolean littleEndian;
	/** index into ImageProxy.SYSTEM_DESCRIPTION: 0 Windows, 2 Linux, 3 z/OS */
	public int system = 2;
	/** 72, or 64 for a header without the provider field */
	public int headerLength = 72;
	/** the structure descriptions (a zip of jvmdcf* entries) the dump holds, or null */
	public byte[] typedefs;

	public SdffDumpBuilder(int wordSize, boolean littleEndian) {
		this.wordSize = wordSize;
		this.littleEndian = littleEndian;
	}

	/** the memory ranges: DATA (0x100 bytes), STACK (0x40 bytes), then the typedefs if any */
	public byte[] memory() {
		ByteBuffer b = ByteBuffer.allocate(0x140 + (typedefs == null ? 0 : typedefs.length)).order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		b.put(0, (byte) 0x7f).putShort(2, (short) -2).putInt(4, 0x12345678).putLong(8, 0x1122334455667788L);
		putWord(b, 0x10, STRING);
		b.position(0x40);
		b.put("hello dump\0".getBytes());
		b.putInt(0x80, 5);
		putWord(b, 0x88, NODE + 0x10);
		b.putInt(0x90, 6);
		if (typedefs != null) {
			b.position(0x140);
			b.put(typedefs);
		}
		return b.array();
	}

	private void putWord(ByteBuffer b, int at, long value) {
		if (wordSize == 8) b.putLong(at, value); else b.putInt(at, (int) value);
	}

	/** a structure XML describing node_t for this word size */
	public String structures() {
		return "<Map><DataObject name=\"node_t\" type=\"struct\" size=\"" + (8 + wordSize) + "\">"
				+ "<Member name=\"val\" offset=\"0\" type=\"int\" size=\"4\"/>"
				+ "<Member name=\"next\" offset=\"8\" type=\"ReferenceTo\" indirectionCount=\"1\" ReferencedType=\"node_t\" size=\"" + wordSize + "\"/>"
				+ "</DataObject></Map>";
	}

	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}
		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
		void eye(String s) throws IOException {
			writeBytes(s);
		}
		void string(String s) throws IOException {
			writeLong(s.length());
			writeBytes(s);
		}
		/** writes {length | eye | body} */
		void record(String eye, byte[] body) throws IOException {
			writeLong(16 + body.length);
			eye(eye);
			write(body);
		}
		void section(int type, String eye, byte[] body) throws IOException {
			writeLong(32 + body.length);
			writeLong(type);
			eye(eye);
			writeLong(100);
			write(body);
		}
	}

	byte[] thread(long id, long sp, String[] regs, long[] values, String[][] frames) throws IOException {
		Out t = new Out();
		t.writeLong(id);
		t.writeInt(0);
		t.writeInt(0);
		t.writeLong(sp);
		t.writeLong(0x401000);
		t.writeLong(0); // no execution environment: not a Java thread
		Out r = new Out();
		r.writeLong(regs.length);
		for (int i = 0; i < regs.length; i++) {
			r.eye((regs[i] + "\0\0\0\0\0\0\0\0").substring(0, 8));
			r.writeLong(values[i]);
		}
		t.record("REGISTER", r.bytes());
		Out n = new Out();
		n.writeLong(frames.length);
		for (int i = 0; i < frames.length; i++) {
			n.writeLong(0);
			n.writeLong(Long.parseLong(frames[i][1], 16));
			n.writeLong(SP + 8 * i);
			n.writeLong(0);
			n.string(frames[i][0]);
		}
		if (frames.length > 0) {
			n.writeBytes("frame pointers"); // metadata: its bytes, then their count
			n.writeLong(14);
		} else {
			n.writeLong(-1); // no metadata
		}
		t.record("NSTACKTR", n.bytes());
		t.writeLong(-1); // no metadata
		Out whole = new Out();
		whole.record("THREAD  ", t.bytes());
		return whole.bytes();
	}

	/** more memory, at extraBase (flat files only), e.g. that of a Java runtime */
	public long extraBase;
	public byte[] extraMemory;
	/** the address of the Java VM's RAS structure, for the RAS section */
	public long jvmRas;
	/** more THREAD records for the process, e.g. made by javaThread */
	public List javaThreads = new ArrayList();

	/**
	 * @return a THREAD record of a Java thread: its execution environment and a JSTACKTR whose
	 * frames are {mb, pc, sp} with the names given
	 */
	public byte[] javaThread(long id, long ee, long[][] frames, String[] names) throws IOException {
		Out t = new Out();
		t.writeLong(id);
		t.writeLong(0);
		t.writeLong(0);
		t.writeLong(0);
		t.writeLong(ee);
		Out j = new Out();
		j.writeLong(frames.length);
		for (int i = 0; i < frames.length; i++) {
			j.writeLong(frames[i][0]);
			j.writeLong(frames[i][1]);
			j.writeLong(frames[i][2]);
			j.writeLong(0);
			j.writeLong(0);
			j.writeLong(0);
			j.string(names[i]);
		}
		j.writeLong(-1); // no metadata
		t.record("JSTACKTR", j.bytes());
		t.writeLong(-1);
		Out whole = new Out();
		whole.record("THREAD  ", t.bytes());
		return whole.bytes();
	}

	byte[] process() throws IOException {
		Out p = new Out();
		p.writeLong(4242);
		p.writeLong(11);
		p.writeLong(1); // the second thread is current
		p.string("/usr/bin/app -x");
		p.write(thread(7, SP, new String[] {"eax", "efl"}, new long[] {1, 0x246}, new String[][] {{"f + 0x10 (libc.so)", "7f001010"}, {"main(app.c:12)", "401000"}}));
		p.write(thread(8, 0, new String[] {"eax"}, new long[] {2}, new String[0][]));
		for (int i = 0; i < javaThreads.size(); i++) {
			p.write((byte[]) javaThreads.get(i));
		}
		Out e = new Out();
		e.writeLong(2);
		e.string("HOME=/home/u");
		e.string("LANG=C");
		p.record("ENVDATA ", e.bytes());
		Out l = new Out();
		l.writeLong(2);
		l.string("/usr/bin/app");
		l.writeLong(0x400000);
		l.writeLong(0x2000);
		l.writeLong(1);
		l.string("main");
		l.writeLong(0x401000);
		l.string("/lib/libc.so");
		l.writeLong(0x7f000000);
		l.writeLong(0x10000);
		l.writeLong(1);
		l.string("f");
		l.writeLong(0x7f001000);
		p.record("LOADED  ", l.bytes());
		Out whole = new Out();
		whole.record("PROCESS ", p.bytes());
		return whole.bytes();
	}

	/**
	 * @param withMemory true for a flat file (with a MEM section holding the memory), false for
	 * the header of an archive (the memory is the archive's original dump, memory())
	 */
	public byte[] header(boolean withMemory) throws IOException {
		Out f = new Out();
		// SDFFHEAD: 72 bytes with the provider field, or 64 without it
		f.writeLong(headerLength);
		f.writeLong(0);
		f.eye("SDFFHEAD");
		f.writeLong(100);
		f.writeInt(system);
		f.writeInt((wordSize == 4 ? 1 : 2) | (littleEndian ? 8 : 4));
		f.writeInt(0);
		f.writeInt(1); // x86
		f.writeInt(0);
		f.writeInt(4); // processors
		f.writeInt(0);
		f.writeInt(0);
		if (headerLength == 72) {
			f.writeLong(0); // provider
		}
		Out as = new Out();
		as.writeLong(1);
		Out idle = new Out();
		idle.writeLong(4243);
		idle.writeLong(0);
		idle.writeLong(-1);
		idle.string("");
		byte[] proc = process();
		as.writeLong(16 + 16 + proc.length + 16 + idle.size());
		as.eye("ADDRSPC ");
		as.writeLong(1); // id
		as.writeLong(2); // process count
		as.write(proc);
		as.record("PROCESS ", idle.bytes());
		f.section(1, "SDFFPRTH", as.bytes());
		long memOffset = 0;
		if (withMemory) {
			memOffset = f.size() + 32;
			byte[] extra = extraMemory == null ? new byte[0] : extraMemory;
			f.section(3, "SDFFMEM ", ByteBuffer.allocate(memory().length + extra.length).put(memory()).put(extra).array());
		}
		Out mm = new Out();
		List ranges = new ArrayList();
		ranges.add(new long[] {DATA, 0x100, memOffset});
		ranges.add(new long[] {STACK, 0x40, memOffset + 0x100});
		if (typedefs != null) {
			ranges.add(new long[] {TYPEDEFS, typedefs.length, memOffset + 0x140});
		}
		if (extraMemory != null) {
			ranges.add(new long[] {extraBase, extraMemory.length, memOffset + memory().length});
		}
		for (int i = 0; i < ranges.size(); i++) {
			long[] range = (long[]) ranges.get(i);
			mm.writeLong(0); // address space index
			mm.writeLong(0);
			mm.writeLong(range[0]);
			mm.writeLong(range[1]);
			mm.writeLong(range[2]);
			mm.write(new byte[24]);
		}
		mm.writeLong(0); // no metadata
		f.section(2, "SDFFMMAP", mm.bytes());
		Out ras = new Out();
		ras.writeLong(typedefs == null ? 0 : TYPEDEFS); // 0: no typedefs
		ras.writeLong(typedefs == null ? 0 : typedefs.length);
		ras.writeLong(0);
		ras.writeLong(jvmRas);
		f.section(4, "SDFFRAS ", ras.bytes());
		return f.bytes();
	}

	public static File write(File f, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}
}
