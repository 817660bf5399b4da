package com.ibm.dtfj.image;

/**
 * Stands in the image model for data that could not be read or made sense of.
 */
public interface CorruptData {
    /**
     * @return the address of the corrupt data, or null when it is not known
     */
    public ImagePointer getAddress();

    public String toString();
}
