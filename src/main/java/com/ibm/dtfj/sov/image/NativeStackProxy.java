package com.ibm.dtfj.sov.image;

import java.util.Vector;

/**
 * The frames (ImageStackFrameProxys) of a native stack. Readers that read frames lazily override
 * iterator().
 */
public class NativeStackProxy extends Vector {
	private static final long serialVersionUID = 1L;

	public NativeStackProxy(int capacity) {
		super(capacity);
	}
}
