/*
 * Stand-in for a Java stack frame of the mainframe SVC dump format reader (a separate dump-format
 * library that is not available here): one javaFrame record of the stand-in's file format (see
 * Dump), a nativeFrame record followed by the arguments and variables of the method. toString
 * gives the name of the method. The arguments of a method are its first local variables, so they
 * start at the variables; a frame is known by its stack pointer.
 */
package com.ibm.jvm.svcdump;

import java.io.DataInput;
import java.io.IOException;

public class JavaFrame extends NativeFrame {
	private int args;
	private int vars;

	JavaFrame(DataInput in) throws IOException {
		super(in);
		args = in.readInt();
		vars = in.readInt();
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
}
