/*
 * Stand-in for the TCB (task control block) of the mainframe SVC dump format reader (a separate
 * dump-format library that is not available here): one tcb record of the stand-in's file format
 * (see Dump). A TCB with an execution environment (ee) is a Java TCB; its id is its address.
 */
package com.ibm.jvm.svcdump;

import java.io.DataInput;
import java.io.IOException;

public class Tcb {
	private int address;
	private int ee;
	private int caa;
	private int[] registers;
	private NativeStack nativeStack;
	private JavaStack javaStack;

	Tcb(DataInput in) throws IOException {
		address = in.readInt();
		ee = in.readInt();
		caa = in.readInt();
		int count = in.readInt();
		if (count != 0 && count != 18) {
			throw new IOException("TCB 0x" + hexId() + " has " + count + " registers");
		}
		if (count != 0) {
			registers = new int[count];
			for (int i = 0; i < count; i++) {
				registers[i] = in.readInt();
			}
		}
		nativeStack = new NativeStack(in);
		javaStack = new JavaStack(in);
	}

	public boolean isJava() {
		return ee != 0;
	}

	public int caa() {
		return caa;
	}

	public String hexId() {
		return Integer.toHexString(address);
	}

	public long ee() {
		return ee & 0xFFFFFFFFL;
	}

	public int tid() {
		return address;
	}

	/**
	 * @return gpr0-gpr15, psw0 and psw1, or null if the dump holds none for this TCB
	 */
	public int[] failingRegisters() {
		return registers;
	}

	public NativeStack getNativeStack() {
		return nativeStack;
	}

	public JavaStack getJavaStack() {
		return javaStack;
	}
}
