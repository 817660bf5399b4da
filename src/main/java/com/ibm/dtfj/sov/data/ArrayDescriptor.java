package com.ibm.dtfj.sov.data;

/**
 * A member that is an array: its type is the element type, and it has index bounds and a number
 * of dimensions.
 */
public class ArrayDescriptor extends DescriptorMember {

	private int indexFirst;
	private int indexLast;
	private int dimensions;

	public ArrayDescriptor() {
		super();
	}

	public void setIndexFirst(int first) {
		indexFirst = first;
	}

	public int getIndexLast() {
		return indexLast;
	}

	public void setIndexLast(int last) {
		indexLast = last;
	}

	public void setDimensions(int d) {
		dimensions = d;
	}
}
