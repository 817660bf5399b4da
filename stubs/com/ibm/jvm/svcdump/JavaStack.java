/*
 * Stand-in for the Java stack of a TCB of the mainframe SVC dump format reader (a separate
 * dump-format library that is not available here): the javaFrame records of a tcb of the
 * stand-in's file format (see Dump), innermost first.
 */
package com.ibm.jvm.svcdump;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JavaStack {
	private List frames = new ArrayList();

	JavaStack(DataInput in) throws IOException {
		for (int i = in.readInt(); i > 0; i--) {
			frames.add(new JavaFrame(in));
		}
	}

	public int getNumFrames() {
		return frames.size();
	}

	public JavaFrame getFrame(int index) {
		return (JavaFrame) frames.get(index);
	}
}
