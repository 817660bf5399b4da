package com.ibm.dtfj.image;

/**
 * An address in an address space of the image.
 */
public interface ImagePointer {
    public long getAddress();
}
