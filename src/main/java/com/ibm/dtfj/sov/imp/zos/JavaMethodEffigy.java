/*
 * Exposes a Java method proxy as a DTFJ JavaMethod in the zos package, relying entirely on the
 * shared JavaMethodEffigy for its behaviour.
 */
package com.ibm.dtfj.sov.imp.zos;

import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaMethodProxy;

public class JavaMethodEffigy extends com.ibm.dtfj.sov.imp.JavaMethodEffigy implements JavaMethod {
    public JavaMethodEffigy(JavaMethodProxy proxy, AddressSpaceProxy asProxy)
    {
        super(proxy, asProxy);
    }
}
