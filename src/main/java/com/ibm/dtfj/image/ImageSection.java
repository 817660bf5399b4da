package com.ibm.dtfj.image;

/**
 * A contiguous range of memory.
 */
public interface ImageSection {
    public ImagePointer getBaseAddress();
    public long getSize();
    public String getName();
}
