/*
 * Gives the zos package a JavaThread effigy that adds no fields or methods and hands both proxies
 * to the shared thread effigy.
 */
package com.ibm.dtfj.sov.imp.zos;

import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

public class JavaThreadEffigy extends com.ibm.dtfj.sov.imp.JavaThreadEffigy implements JavaThread {
    public JavaThreadEffigy(JavaThreadProxy proxy, AddressSpaceProxy asProxy)
    {
        super(proxy, asProxy);
    }
}
