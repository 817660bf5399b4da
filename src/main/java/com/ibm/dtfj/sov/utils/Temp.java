package com.ibm.dtfj.sov.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Releases temporary resources when the JVM exits: each registered resource is cleaned up, then
 * the temporary directory of {@link TempResource#tempDirPath} is removed with what it holds. Files
 * outside that directory are never deleted here.
 */
public class Temp {

	private static final List resources = new ArrayList();
	private static File tempDir;

	static {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				cleanUpAll();
			}
		});
	}

	private Temp() {
	}

	/**
	 * Registers a resource whose cleanUp runs when the JVM exits.
	 */
	public static void cleanresourceOnExit(TempResource resource) {
		synchronized (resources) {
			resources.add(resource);
		}
	}

	/**
	 * Creates the temporary directory of this JVM.
	 */
	static String createTempDir() {
		try {
			tempDir = Files.createTempDirectory("dtfj").toFile();
		} catch (IOException e) {
			throw new IllegalStateException("cannot create a temporary directory: " + e.getMessage());
		}
		return tempDir.getPath();
	}

	static void cleanUpAll() {
		synchronized (resources) {
			for (int i = 0; i < resources.size(); i++) {
				try {
					((TempResource) resources.get(i)).cleanUp();
				} catch (RuntimeException e) {
					ErrorLog.output("cannot clean up " + resources.get(i) + ": " + e);
				}
			}
			resources.clear();
		}
		if (tempDir != null) {
			delete(tempDir);
		}
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				delete(children[i]);
			}
		}
		f.delete();
	}
}
