package com.ibm.dtfj.image;

import java.util.Iterator;

/**
 * An executable or a library loaded into a process.
 */
public interface ImageModule {
    public String getName() throws CorruptDataException;
    /** @return the {@link ImageSection}s the module occupies */
    public Iterator getSections();
    /** @return the {@link ImageSymbol}s of the module */
    public Iterator getSymbols();
}
