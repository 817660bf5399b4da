package com.ibm.dtfj.image;

import java.util.Iterator;
import java.util.Properties;

/**
 * A native thread of a process.
 */
public interface ImageThread {
    public String getID() throws CorruptDataException;
    /** @return the {@link ImageStackFrame}s of the native stack, innermost first */
    public Iterator getStackFrames() throws DataUnavailable;
    /** @return the {@link ImageRegister}s of the thread */
    public Iterator getRegisters();
    /** @return the {@link ImageSection}s that hold the thread's stack */
    public Iterator getStackSections();
    public Properties getProperties();
}
