package com.ibm.dtfj.sov.utils;

/**
 * A resource that must be released when the JVM exits (see {@link Temp}).
 */
public interface TempResource {

	/**
	 * The directory for temporary files of this JVM. It exists once this interface is loaded and
	 * is removed, with what it holds, when the JVM exits.
	 */
	public static final String tempDirPath = Temp.createTempDir();

	/**
	 * Releases the resource; called once at JVM exit.
	 */
	public void cleanUp();
}
