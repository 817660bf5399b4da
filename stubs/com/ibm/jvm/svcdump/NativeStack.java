/*
 * Stand-in for the mainframe SVC dump format reader (a separate formatter library that is not
 * available here). It has only the members the svcReader package calls; no SVC dump can be
 * opened with it: Dump(String) always fails, so nothing else here is ever reached.
 */
package com.ibm.jvm.svcdump;

public class NativeStack {
	private NativeStack() {
	}

	public int getNumFrames() {
		throw new UnsupportedOperationException();
	}

	public Object getFrame(int index) {
		throw new UnsupportedOperationException();
	}
}
