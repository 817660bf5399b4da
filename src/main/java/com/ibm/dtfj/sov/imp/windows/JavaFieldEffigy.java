/*
 * Wraps a Java field proxy as a DTFJ JavaField for the windows package, forwarding both
 * constructor arguments and overriding no methods.
 */
package com.ibm.dtfj.sov.imp.windows;

import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaFieldProxy;

public class JavaFieldEffigy extends com.ibm.dtfj.sov.imp.JavaFieldEffigy implements JavaField {
    public JavaFieldEffigy(JavaFieldProxy proxy, AddressSpaceProxy asProxy)
    {
        super(proxy, asProxy);
    }
}
