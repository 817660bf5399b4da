/*
 * Stand-in for the mainframe SVC dump format reader (a separate formatter library that is not
 * available here). It has only the members the svcReader package calls; no SVC dump can be
 * opened with it: Dump(String) always fails, so nothing else here is ever reached.
 */
package com.ibm.jvm.svcdump;

public class Tcb {
	private Tcb() {
	}

	public boolean isJava() {
		throw new UnsupportedOperationException();
	}

	public int caa() {
		throw new UnsupportedOperationException();
	}

	public String hexId() {
		throw new UnsupportedOperationException();
	}

	public long ee() {
		throw new UnsupportedOperationException();
	}

	public int tid() {
		throw new UnsupportedOperationException();
	}

	public int[] failingRegisters() {
		throw new UnsupportedOperationException();
	}

	public NativeStack getNativeStack() {
		throw new UnsupportedOperationException();
	}

	public JavaStack getJavaStack() {
		throw new UnsupportedOperationException();
	}
}
