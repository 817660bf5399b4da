package com.ibm.dtfj.image;

import java.util.Iterator;

/**
 * A dump: the system it was taken on and its address spaces.
 */
public interface Image {
    /** @return the {@link ImageAddressSpace}s of the image, with {@link CorruptData} for those that could not be read */
    public Iterator getAddressSpaces();
    public String getProcessorType() throws DataUnavailable, CorruptDataException;
    public String getProcessorSubType() throws DataUnavailable, CorruptDataException;
    public int getProcessorCount() throws DataUnavailable;
    public String getSystemType() throws DataUnavailable, CorruptDataException;
    public String getSystemSubType() throws DataUnavailable, CorruptDataException;
    public long getInstalledMemory() throws DataUnavailable;
    /** @return the time the dump was taken, in milliseconds since 1970 */
    public long getCreationTime() throws DataUnavailable;
}
