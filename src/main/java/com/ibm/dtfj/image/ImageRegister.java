package com.ibm.dtfj.image;

/**
 * A register of a thread and its value.
 */
public interface ImageRegister {
    public String getName() throws CorruptDataException;
    public Number getValue() throws CorruptDataException;
}
