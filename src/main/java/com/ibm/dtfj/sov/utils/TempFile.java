package com.ibm.dtfj.sov.utils;

import java.io.File;

/**
 * Class which represents a "Temporary File".
 *
 * Currently the file is created in a directory which is removed at the end of the jvm session.  
 * 
 */
public class TempFile extends File implements TempResource{

	/**
	 * Creates a new TempFile with the given name in the temporary directory.
	 * 
	 * @param name the name of the file.
	 */
	public TempFile(String name) {
		// The name is resolved inside tempDirPath and registered for cleanup when the JVM exits.
		super(tempDirPath + File.separator + name);	
		Temp.cleanresourceOnExit(this);
	}
	/**
	 * Wrapper around java.io.File delete method.
	 */
	public void cleanUp() {
		// The result of delete is ignored.
		delete();
	}
}
