/*
 * Gives the zos package a JavaClassLoader effigy that keeps no state of its own and forwards the
 * loader proxy and address space proxy to its superclass.
 */
package com.ibm.dtfj.sov.imp.zos;

import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaClassLoaderProxy;

public class JavaClassLoaderEffigy extends com.ibm.dtfj.sov.imp.JavaClassLoaderEffigy implements JavaClassLoader
{
    public JavaClassLoaderEffigy(JavaClassLoaderProxy proxy, AddressSpaceProxy asProxy)
    {
        super(proxy, asProxy);
    }
}
