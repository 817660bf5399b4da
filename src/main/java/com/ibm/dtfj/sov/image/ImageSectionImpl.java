package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.sov.Effigy;

/**
 * A contiguous range of memory. When the dump does not tell whether the section is executable,
 * read-only or shared (propertiesKnown false), those questions give DataUnavailable.
 */
public class ImageSectionImpl implements ImageSection {

	private ImagePointer base;
	private long size;
	private String name;
	private boolean executable;
	private boolean readOnly;
	private boolean shared;
	private boolean propertiesKnown;

	public ImageSectionImpl(ImagePointer base, long size, String name,
			boolean executable, boolean readOnly, boolean shared, boolean propertiesKnown) {
		this.base = base;
		this.size = size;
		this.name = name;
		this.executable = executable;
		this.readOnly = readOnly;
		this.shared = shared;
		this.propertiesKnown = propertiesKnown;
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

	public boolean isExecutable() throws DataUnavailable {
		checkKnown();
		return executable;
	}

	public boolean isReadOnly() throws DataUnavailable {
		checkKnown();
		return readOnly;
	}

	public boolean isShared() throws DataUnavailable {
		checkKnown();
		return shared;
	}

	private void checkKnown() throws DataUnavailable {
		if (!propertiesKnown) {
			throw new DataUnavailable("the dump does not record the properties of " + name);
		}
	}

	public String toString() {
		return name + " 0x" + Long.toHexString(base.getAddress()) + " size 0x" + Long.toHexString(size);
	}
}
