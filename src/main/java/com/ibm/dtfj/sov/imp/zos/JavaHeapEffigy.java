/*
 * Presents a Java heap proxy as a JavaHeap in the zos package, with every method inherited from
 * the shared heap effigy.
 */
package com.ibm.dtfj.sov.imp.zos;

import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaHeapProxy;

public class JavaHeapEffigy extends com.ibm.dtfj.sov.imp.JavaHeapEffigy implements JavaHeap {
    public JavaHeapEffigy(JavaHeapProxy proxy, AddressSpaceProxy asProxy)
    {
        super(proxy, asProxy);
    }
}
