package com.ibm.dtfj.java.sov;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaObject;

/**
 * A Java object with the heap and lock details this VM keeps in its header.
 */
public interface SovJavaObject extends JavaObject {
    /** @return e.g. "Marked Hashed Pinned ArrayOfPrimitive ArraySize=3 Type= T_INT " */
    public String getHeapAttributes() throws CorruptDataException;
    /** @return e.g. "FlatLocked FlatThread=1 FlatCount=0 " or "InflatedLocked MonitorIndex=1 " */
    public String getLockAttributes();
}
