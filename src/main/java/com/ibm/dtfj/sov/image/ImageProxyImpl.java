package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.sov.data.DataObjectDescriptor;
import com.ibm.dtfj.sov.data.DescriptorManager;
import com.ibm.dtfj.sov.nativeXML.Generator;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * What the readers' images have in common: the structure layouts of the dump, loaded from a
 * structure XML or made from the type descriptions the dump holds, and the address space that
 * serves as the default context.
 */
public abstract class ImageProxyImpl implements ImageProxy {

	/** the default address space for reads (the first address space of the image) */
	protected AddressSpaceProxy context;

	private DescriptorManager descriptors = new DescriptorManager();

	/**
	 * @return the layout of the named structure, or null if none is loaded
	 */
	public DataObjectDescriptor getDescriptor(String name) {
		return descriptors.getDescriptor(name);
	}

	/**
	 * Writes the structure XML made from the dump's own type descriptions to metaFile and loads
	 * it. A dump without type descriptions keeps no structure layouts.
	 */
	public void initStructures(File metaFile) throws IOException {
		Writer out = new FileWriter(metaFile);
		String types;
		try {
			types = Generator.extractFromDump(this, out);
		} catch (DataUnavailable e) {
			Trace.writeToTrace("ImageProxyImpl.initStructures: " + e.getMessage());
			types = null;
		} finally {
			out.close();
		}
		if (types != null) {
			loadExternalStructures(metaFile);
		}
	}

	/**
	 * Loads the structure layouts of a structure XML.
	 */
	public void loadExternalStructures(File metaData) throws IOException {
		descriptors.loadConfiguration(metaData);
	}

	/**
	 * @return the name of the platform package of the effigies for this image's system type:
	 * linux, aix, zos or windows
	 */
	public String getPlatformName() {
		String platformName = getSystemType().toLowerCase();
		// a slash cannot stand in a package name
		return platformName.equals("z/os") ? "zos" : platformName;
	}
}
