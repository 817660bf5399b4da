package com.ibm.dtfj.java;

import java.util.Iterator;

/**
 * A Java heap in the image.
 */
public interface JavaHeap {
    public String getName();
    /** @return the {@link com.ibm.dtfj.image.ImageSection}s of the heap */
    public Iterator getSections();
    /** @return the {@link JavaObject}s on the heap */
    public Iterator getObjects();
}
