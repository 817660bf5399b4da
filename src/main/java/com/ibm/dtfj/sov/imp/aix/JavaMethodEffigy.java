/*
 * Java method effigy for this platform package; it adds nothing and hands the proxy and context to
 * the shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaMethodProxy;

public class JavaMethodEffigy extends com.ibm.dtfj.sov.imp.JavaMethodEffigy implements JavaMethod
{
  public JavaMethodEffigy(JavaMethodProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
