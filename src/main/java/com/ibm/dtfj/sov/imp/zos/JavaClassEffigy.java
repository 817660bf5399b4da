/*
 * Lets the zos package wrap a Java class proxy as a JavaClass, while the shared JavaClassEffigy
 * supplies every method.
 */
package com.ibm.dtfj.sov.imp.zos;

import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaClassProxy;

public class JavaClassEffigy extends com.ibm.dtfj.sov.imp.JavaClassEffigy implements JavaClass
{
    public JavaClassEffigy(JavaClassProxy proxy, AddressSpaceProxy asProxy)
    {
        super(proxy, asProxy);
    }
}
