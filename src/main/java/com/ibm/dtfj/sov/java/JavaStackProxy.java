package com.ibm.dtfj.sov.java;

import java.util.Vector;

/**
 * The frames (JavaStackFrameProxys) of a Java stack. Readers that read frames lazily override
 * iterator().
 */
public class JavaStackProxy extends Vector {
	private static final long serialVersionUID = 1L;

	public JavaStackProxy(int capacity) {
		super(capacity);
	}
}
