/*
 * Java class effigy for this platform package; it passes the proxy and context unchanged to the
 * shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaClassProxy;

public class JavaClassEffigy extends com.ibm.dtfj.sov.imp.JavaClassEffigy implements JavaClass
{
  public JavaClassEffigy(JavaClassProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
