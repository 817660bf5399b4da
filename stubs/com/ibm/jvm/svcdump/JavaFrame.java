/*
 * Stand-in for a Java stack frame of the mainframe SVC dump format reader (a separate dump-format
 * library that is not available here): one javaFrame record of the stand-in's file format (see
 * Dump). toString gives the name of the method. The arguments of a method are its first local
 * variables, so they start at the variables; a frame is known by its stack pointer.
 */
package com.ibm.jvm.svcdump;

import java.io.DataInput;
import java.io.IOException;

public class JavaFrame {
	private int frameType;
	private int mb;
	private int pc;
	private int sp;
	private int args;
	private int vars;
	private String name;

	JavaFrame(DataInput in) throws IOException {
		frameType = in.readInt();
		mb = in.readInt();
		pc = in.readInt();
		sp = in.readInt();
		args = in.readInt();
		vars = in.readInt();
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

	public long getArgs() {
		return args & 0xFFFFFFFFL;
	}

	public long getVars() {
		return vars & 0xFFFFFFFFL;
	}

	public long argsAddress() {
		return getVars();
	}

	public long frameid() {
		return getSp();
	}

	public String toString() {
		return name;
	}
}
