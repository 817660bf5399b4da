/*
 * Class loader effigy for this platform package; it adds no behaviour and hands the proxy and
 * context straight to the shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaClassLoaderProxy;

public class JavaClassLoaderEffigy extends com.ibm.dtfj.sov.imp.JavaClassLoaderEffigy implements JavaClassLoader
{
  public JavaClassLoaderEffigy(JavaClassLoaderProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
