/*
 * Builds a DTFJ Image from a dump file in three stages. A file whose name ends in ".sdff" is
 * opened as an SDFFDump and any other file as an SvcImageImpl, with reader format and corruption
 * failures turned into IOException. Structure metadata is then either generated into a temporary
 * XML file named after the image or loaded from the caller's metadata file. Finally the proxy's
 * platform name selects a platform ImageEffigy class, which is instantiated reflectively with the
 * proxy and a null address space. Both later stages cast the proxy to ImageProxyImpl, so each
 * reader must be one or a ClassCastException follows.
 */
package com.ibm.dtfj.image.sov;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.image.ImageProxyImpl;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;
import com.ibm.dtfj.sov.sdffReader.SDFFDump;
import com.ibm.dtfj.sov.svcReader.SvcImageImpl;
import com.ibm.dtfj.sov.utils.TempFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ImageFactory implements com.ibm.dtfj.image.ImageFactory {

	private static final int DTFJ_MODIFICATION_LEVEL = 0;

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.image.ImageFactory#getImage(java.io.File, java.io.File)
	 */
	public Image getImage(File source, File metaData) throws IOException {
		ImageProxy proxy = null;
		Image image = null;
		String imageName = source.getName();
		if (imageName.endsWith(".sdff")) {
			try {
				proxy = new SDFFDump(source);
			} catch (UnsupportedFormatException e) {
				throw new IOException("Currently can only handle SDFF files, which _MUST have a suffix of \".sdff\"_\n or svcdumps");
			} catch (CorruptDataException e) {
				IOException ioe = new IOException("Corrupt data in "+source);
				ioe.initCause(e);
				throw ioe;
			}
		} else {
			try {
				proxy = new SvcImageImpl(source);
			} catch (NoClassDefFoundError err) {
				IOException excp = new IOException("Unable to instantiate com.ibm.dtfj.sov.svcReader.SvcImageImpl. Probably missing dumpfmt.jar from classpath.");
				excp.initCause(err);
				throw excp;
			} catch (UnsupportedFormatException e) {
				throw new IOException("Currently can only handle SDFF files, which _MUST have a suffix of \".sdff\"_\n or svcdumps");
			}
		}
		if (metaData == null) {
			// With no metadata file, the structures are built into a temp file derived from the
			// image name, e.g. "core.sdff" gives "core.sdff.xml".
			File metaFile = new TempFile(imageName + ".xml");
			((ImageProxyImpl) proxy).initStructures(metaFile);
		} else {
			((ImageProxyImpl) proxy).loadExternalStructures(metaData);
		}
		Class imageEffigyClass = null;
		try {
			String platformName = ((ImageProxyImpl) proxy).getPlatformName();
			// The class name is "com.ibm.dtfj.sov.imp." plus the platform name plus
			// ".ImageEffigy", so each supported platform needs such a class with the constructor
			// looked up below.
			imageEffigyClass = Class.forName("com.ibm.dtfj.sov.imp." + platformName + ".ImageEffigy");
		} catch (ClassNotFoundException e) {
			throw new IOException("Unsupported system type " + proxy.getSystemType() + " in " + source);
		}
		// The two parameter types are resolved once through classForName and cached in the static
		// fields; a missing class surfaces as NoClassDefFoundError rather than a checked
		// exception.
		Class[] constArgs = new Class[] {imageProxyClass == null ? imageProxyClass = classForName("com.ibm.dtfj.sov.image.ImageProxy") : imageProxyClass, addressSpaceProxyClass == null ? addressSpaceProxyClass = classForName("com.ibm.dtfj.sov.image.AddressSpaceProxy") : addressSpaceProxyClass};
		Constructor construct = null;
		try {
			construct = imageEffigyClass.getConstructor(constArgs);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		// The AddressSpaceProxy argument is passed as null, so the ImageEffigy constructor gets
		// only the image proxy.
		Object[] createArgs = new Object[] {proxy, null};
		try {
			image = (Image) construct.newInstance(createArgs);
		} catch (IllegalArgumentException e) {
			throw imageCreationFailure(source, e);
		} catch (InstantiationException e) {
			throw imageCreationFailure(source, e);
		} catch (IllegalAccessException e) {
			throw imageCreationFailure(source, e);
		} catch (InvocationTargetException e) {
			// InvocationTargetException carries the constructor's own exception, which ends up
			// nested as the cause chain of the returned IOException.
			throw imageCreationFailure(source, e);
		}
		// Exceptions from the constructor call are rethrown as IOException, so this does not
		// return null.
		return image;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.image.ImageFactory#getImage(java.io.File)
	 */
	public Image getImage(File imageFile) throws IOException {
		// Passing null metadata makes getImage generate the structure metadata into a temp file.
		return getImage(imageFile, null);
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.image.ImageFactory#getDTFJMajorVersion()
	 */
	public int getDTFJMajorVersion() {
		return 1;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.image.ImageFactory#getDTFJMinorVersion()
	 */
	public int getDTFJMinorVersion() {
		return 3;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.image.ImageFactory#getDTFJModificationLevel()
	 */
	public int getDTFJModificationLevel() {
		return DTFJ_MODIFICATION_LEVEL;
	}

	/**
	 * Returns rather than throws the exception so that each catch above can write "throw", keeping
	 * the compiler's flow analysis satisfied.
	 */
	private static IOException imageCreationFailure(File source, Throwable cause) {
		IOException ioe = new IOException("Unable to create image from " + source);
		ioe.initCause(cause);
		return ioe;
	}

	/**
	 * Lazily filled caches for the reflective constructor parameter types used in getImage; they
	 * are null until first needed.
	 */
	static Class imageProxyClass;
	static Class addressSpaceProxyClass;
	
	/**
	 * Converts the checked ClassNotFoundException into NoClassDefFoundError carrying the same
	 * message, so callers need not declare it.
	 */
	static Class classForName(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}//classForName

}//ImageFactory
