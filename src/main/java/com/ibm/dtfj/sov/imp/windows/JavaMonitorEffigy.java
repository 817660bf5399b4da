/*
 * Wraps a Java monitor proxy as a JavaMonitor for the windows package, passing the proxy and its
 * address space unchanged to the superclass.
 */
package com.ibm.dtfj.sov.imp.windows;

import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaMonitorProxy;

public class JavaMonitorEffigy extends com.ibm.dtfj.sov.imp.JavaMonitorEffigy implements JavaMonitor {
    public JavaMonitorEffigy(JavaMonitorProxy proxy, AddressSpaceProxy asProxy)
    {
        super(proxy, asProxy);
    }
}
