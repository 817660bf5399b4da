package com.ibm.dtfj.sov.image;

/**
 * A register of a thread and its value.
 */
public class ImageRegisterProxy {

	private String name;
	private Long value;

	public ImageRegisterProxy(String name, long value) {
		this.name = name;
		this.value = new Long(value);
	}

	public String getName() {
		return name;
	}

	public Long getValue() {
		return value;
	}
}
