package com.ibm.dtfj.image;

/**
 * A frame of a native stack.
 */
public interface ImageStackFrame {
    public ImagePointer getProcedureAddress() throws CorruptDataException;
    public ImagePointer getBasePointer() throws CorruptDataException;
    public String getProcedureName() throws CorruptDataException;
}
