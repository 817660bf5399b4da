package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;

import java.util.Iterator;

/**
 * A initialisation arguments of the Java VM in the image.
 */
public interface JavaVMInitArgs {
    public int getVersion() throws DataUnavailable, CorruptDataException;
    public boolean getIgnoreUnrecognized() throws DataUnavailable, CorruptDataException;
    /** @return the {@link JavaVMOption}s */
    public Iterator getOptions() throws DataUnavailable;
}
