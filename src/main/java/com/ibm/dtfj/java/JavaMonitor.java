package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;

import java.util.Iterator;

/**
 * A Java monitor in the image.
 */
public interface JavaMonitor {
    public String getName() throws CorruptDataException;
    public ImagePointer getID();
    /** @return the locked object, or null for a monitor of the VM */
    public JavaObject getObject();
    public JavaThread getOwner() throws CorruptDataException;
    /** @return the {@link JavaThread}s waiting to enter the monitor */
    public Iterator getEnterWaiters();
    /** @return the {@link JavaThread}s waiting to be notified */
    public Iterator getNotifyWaiters();
}
