/*
 * Wraps a Java object proxy for the windows package and declares SovJavaObject rather than plain
 * JavaObject, with the behaviour inherited from the shared base.
 */
package com.ibm.dtfj.sov.imp.windows;

import com.ibm.dtfj.java.sov.SovJavaObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;

public class JavaObjectEffigy extends com.ibm.dtfj.sov.imp.JavaObjectEffigy implements SovJavaObject {
    public JavaObjectEffigy(JavaObjectProxy proxy, AddressSpaceProxy asProxy)
    {
        super(proxy, asProxy);
    }

}
