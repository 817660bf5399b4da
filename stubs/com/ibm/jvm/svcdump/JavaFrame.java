/*
 * Stand-in for the mainframe SVC dump format reader (a separate formatter library that is not
 * available here). It has only the members the svcReader package calls; no SVC dump can be
 * opened with it: Dump(String) always fails, so nothing else here is ever reached.
 */
package com.ibm.jvm.svcdump;

public class JavaFrame {
	private JavaFrame() {
	}

	public int getFrameType() {
		throw new UnsupportedOperationException();
	}

	public long getMb() {
		throw new UnsupportedOperationException();
	}

	public long getPc() {
		throw new UnsupportedOperationException();
	}

	public long getSp() {
		throw new UnsupportedOperationException();
	}

	public long getArgs() {
		throw new UnsupportedOperationException();
	}

	public long getVars() {
		throw new UnsupportedOperationException();
	}

	public long argsAddress() {
		throw new UnsupportedOperationException();
	}

	public long frameid() {
		throw new UnsupportedOperationException();
	}
}
