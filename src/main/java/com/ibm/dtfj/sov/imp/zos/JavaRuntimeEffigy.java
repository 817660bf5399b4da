package com.ibm.dtfj.sov.imp.zos;

import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;

public class JavaRuntimeEffigy extends com.ibm.dtfj.sov.imp.JavaRuntimeEffigy
        implements JavaRuntime {

    /**
     * Built from a DataObject instead of a proxy, unlike the other effigies; both arguments go to
     * the superclass.
     */
    public JavaRuntimeEffigy(DataObject dobj, AddressSpaceProxy asProxy) {
        super(dobj, asProxy);
    }

    /**
     * Used to map between DataObject pointer field name and locator name in
     * JavaVM data object class.
     */
    public static String MaptoLocator = "Jvm";
}
