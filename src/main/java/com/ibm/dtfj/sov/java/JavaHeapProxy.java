/*
 * Declares the view of one heap: its name, base and limit, GC type, and iterators over its
 * objects, locked objects and sections.
 */
package com.ibm.dtfj.sov.java;

import java.util.Iterator;

public interface JavaHeapProxy {
	public String getName();
	public long getBase();
	public long getLimit();
	public String getGCType();
	public Iterator getObjects();
	public Iterator getLockedObjects();
	public Iterator getSections();
	public int hashCode();
	public boolean equals(Object other);
}
