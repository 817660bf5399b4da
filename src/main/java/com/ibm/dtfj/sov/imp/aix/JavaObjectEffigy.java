/*
 * Java object effigy for this platform package; it implements SovJavaObject and hands the proxy
 * and context to the shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.java.sov.SovJavaObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;

public class JavaObjectEffigy extends com.ibm.dtfj.sov.imp.JavaObjectEffigy implements SovJavaObject
{
  public JavaObjectEffigy(JavaObjectProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
