package com.ibm.dtfj.image;

import java.util.Iterator;

/**
 * An address space of the image: its memory and its processes.
 */
public interface ImageAddressSpace {
    public ImageProcess getCurrentProcess();
    /** @return the {@link ImageProcess}es of the address space */
    public Iterator getProcesses();
    /** @return the {@link ImageSection}s of memory held in the dump */
    public Iterator getImageSections();
    /** @return a pointer to the given address of this address space */
    public ImagePointer getPointer(long address);
}
