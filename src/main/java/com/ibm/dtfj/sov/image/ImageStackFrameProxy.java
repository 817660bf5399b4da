package com.ibm.dtfj.sov.image;

/**
 * A frame of a native stack: the procedure it runs (method block and program counter), its base
 * pointer and the procedure name.
 */
public class ImageStackFrameProxy extends StackFrame {

	private AddressSpaceProxy context;
	private long mb;
	private long pc;
	private long bp;
	private String name;

	public ImageStackFrameProxy(AddressSpaceProxy context) {
		this.context = context;
	}

	public void setMb(long mb) {
		this.mb = mb;
	}

	public void setPc(long pc) {
		this.pc = pc;
	}

	public void setBp(long bp) {
		this.bp = bp;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getMb() {
		return mb;
	}

	/** @return the address of the code the frame runs */
	public ImagePointerProxy getProcedureAddress() {
		return new ImagePointerProxy(pc, context);
	}

	public ImagePointerProxy getBasePointer() {
		return new ImagePointerProxy(bp, context);
	}

	public String getProcedureName() {
		return name;
	}
}
