/*
 * Adapts a Java location proxy to the JavaLocation interface for the windows package, and its only
 * code forwards both proxies to the base class.
 */
package com.ibm.dtfj.sov.imp.windows;

import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaLocationProxy;

public class JavaLocationEffigy extends com.ibm.dtfj.sov.imp.JavaLocationEffigy implements JavaLocation {
    public JavaLocationEffigy(JavaLocationProxy proxy, AddressSpaceProxy asProxy)
    {
        super(proxy, asProxy);
    }
}
