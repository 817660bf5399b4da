/*
 * Stand-in for a native stack frame of the mainframe SVC dump format reader (a separate
 * dump-format library that is not available here): one nativeFrame record of the stand-in's file
 * format (see Dump). toString gives the name of the function.
 */
package com.ibm.jvm.svcdump;

import java.io.DataInput;
import java.io.IOException;

public class NativeFrame {
	private int frameType;
	private int mb;
	private int pc;
	private int sp;
	private String name;

	NativeFrame(DataInput in) throws IOException {
		frameType = in.readInt();
		mb = in.readInt();
		pc = in.readInt();
		sp = in.readInt();
		name = in.readUTF();
	}

	public int getFrameType() {
		return frameType;
	}

	public long getMb() {
		return mb & 0xFFFFFFFFL;
	}

	public long getPc() {
		return pc & 0xFFFFFFFFL;
	}

	public long getSp() {
		return sp & 0xFFFFFFFFL;
	}

	public String toString() {
		return name;
	}
}
