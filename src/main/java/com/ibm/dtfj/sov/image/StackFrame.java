package com.ibm.dtfj.sov.image;

/**
 * A frame of a native or Java stack as a reader finds it.
 */
public abstract class StackFrame {

	/** the kind of frame, as the dump records it */
	protected int frameType;

	public void setFrameType(int frameType) {
		this.frameType = frameType;
	}
}
