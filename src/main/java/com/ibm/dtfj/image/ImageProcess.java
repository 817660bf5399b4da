package com.ibm.dtfj.image;

import java.util.Iterator;
import java.util.Properties;

/**
 * A process of the image.
 */
public interface ImageProcess {
    public String getID() throws DataUnavailable, CorruptDataException;
    public String getCommandLine() throws DataUnavailable, CorruptDataException;
    public Properties getEnvironment() throws DataUnavailable, CorruptDataException;
    public ImageModule getExecutable() throws DataUnavailable, CorruptDataException;
    /** @return the {@link ImageModule}s loaded into the process */
    public Iterator getLibraries() throws DataUnavailable, CorruptDataException;
    /** @return the {@link ImageThread}s of the process */
    public Iterator getThreads();
    public ImageThread getCurrentThread() throws CorruptDataException;
    /** @return the {@link com.ibm.dtfj.runtime.ManagedRuntime}s (such as Java virtual machines) found in the process */
    public Iterator getRuntimes();
    public int getSignalNumber() throws DataUnavailable, CorruptDataException;
    public String getSignalName() throws DataUnavailable, CorruptDataException;
    /** @return the size of a pointer in bits */
    public int getPointerSize();
}
