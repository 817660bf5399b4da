package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.sov.Effigy;

/**
 * A contiguous range of memory. The readers also pass whether the section is executable,
 * read-only or shared and whether the dump records that; nothing asks, so it is not kept.
 */
public class ImageSectionImpl implements ImageSection {

	private ImagePointer base;
	private long size;
	private String name;

	public ImageSectionImpl(ImagePointer base, long size, String name,
			boolean executable, boolean readOnly, boolean shared, boolean propertiesKnown) {
		this.base = base;
		this.size = size;
		this.name = name;
	}

	public ImageSectionImpl(AddressSpaceProxy context, long address, long size, String name,
			boolean executable, boolean readOnly, boolean shared, boolean propertiesKnown) {
		this((ImagePointer) Effigy.create("ImagePointerEffigy", new ImagePointerProxy(address, context),
				context, context.getPlatformName()), size, name, executable, readOnly, shared, propertiesKnown);
	}

	public ImagePointer getBaseAddress() {
		return base;
	}

	public long getSize() {
		return size;
	}

	public String getName() {
		return name;
	}
}
