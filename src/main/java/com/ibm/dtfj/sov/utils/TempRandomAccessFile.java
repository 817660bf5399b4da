package com.ibm.dtfj.sov.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile that is closed when the JVM exits. It is used for the user's own dump as
 * well as for files extracted into the temporary directory, so its clean-up only closes it and
 * never deletes the file.
 */
public class TempRandomAccessFile extends RandomAccessFile implements TempResource {

	public TempRandomAccessFile(String name, String mode) throws FileNotFoundException {
		super(name, mode);
		Temp.cleanresourceOnExit(this);
	}

	public TempRandomAccessFile(File file, String mode) throws FileNotFoundException {
		super(file, mode);
		Temp.cleanresourceOnExit(this);
	}

	public void cleanUp() {
		try {
			close();
		} catch (IOException e) {
			ErrorLog.output("cannot close " + this + ": " + e);
		}
	}
}
