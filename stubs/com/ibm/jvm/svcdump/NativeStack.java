/*
 * Stand-in for the native stack of a TCB of the mainframe SVC dump format reader (a separate
 * dump-format library that is not available here): the nativeFrame records of a tcb of the
 * stand-in's file format (see Dump), innermost first.
 */
package com.ibm.jvm.svcdump;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NativeStack {
	private List frames = new ArrayList();

	NativeStack(DataInput in) throws IOException {
		for (int i = in.readInt(); i > 0; i--) {
			frames.add(new NativeFrame(in));
		}
	}

	public int getNumFrames() {
		return frames.size();
	}

	public NativeFrame getFrame(int index) {
		return (NativeFrame) frames.get(index);
	}
}
