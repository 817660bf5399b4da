package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.ImagePointer;

/**
 * Corrupt data found in the image, with its description and, where known, its address.
 */
public class CorruptDataImpl implements CorruptData {
	private ImagePointer address;
	private String description;

	public CorruptDataImpl(String description) {
		this(null, description);
	}

	public CorruptDataImpl(ImagePointer address, String description) {
		this.address = address;
		this.description = description;
	}

	public ImagePointer getAddress() {
		return address;
	}

	public String toString() {
		return description + (address == null ? "" : " at 0x" + Long.toHexString(address.getAddress()));
	}
}
