package com.ibm.dtfj.image;

/**
 * A named address of a module.
 */
public interface ImageSymbol {
    public String getName() throws CorruptDataException;
    public ImagePointer getAddress();
}
