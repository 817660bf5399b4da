/*
 * Pairs a symbol's name with its address; ImageSymbolEffigy passes the name through and wraps the
 * address as an ImagePointerEffigy.
 */
package com.ibm.dtfj.sov.image;

/**
 * A named address of a module.
 */
public class ImageSymbolProxy {

	private String name;
	private ImagePointerProxy address;

	public ImageSymbolProxy(String name, ImagePointerProxy address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public ImagePointerProxy getAddress() {
		return address;
	}
}
