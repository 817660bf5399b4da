package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;

import java.util.Iterator;

/**
 * A Java thread in the image.
 */
public interface JavaThread {
    public String getName() throws CorruptDataException;
    /** @return the state as bit flags: 1 alive, 4 runnable, 0x40 sleeping, 0x80 waiting, 0x100000 suspended */
    public int getState() throws CorruptDataException;
    public int getPriority() throws CorruptDataException;
    public JavaObject getObject() throws CorruptDataException;
    /** @return the {@link JavaStackFrame}s of the thread, innermost first */
    public Iterator getStackFrames();
}
