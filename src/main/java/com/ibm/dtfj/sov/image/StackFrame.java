package com.ibm.dtfj.sov.image;

/**
 * A frame of a native or Java stack as a reader finds it.
 */
public abstract class StackFrame {

	/** the kind of frame, as the dump records it */
	protected int frameType;

	/** @return the value that identifies the frame on its stack */
	public abstract long frameid();

	/** @return platform data about the frame, or null */
	public abstract byte[] getMetadata();

	public void setFrameType(int frameType) {
		this.frameType = frameType;
	}
}
