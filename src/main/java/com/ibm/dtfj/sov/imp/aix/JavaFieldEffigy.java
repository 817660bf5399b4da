/*
 * Java field effigy for this platform package; it passes the proxy and context unchanged to the
 * shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaFieldProxy;

public class JavaFieldEffigy extends com.ibm.dtfj.sov.imp.JavaFieldEffigy implements JavaField
{
  public JavaFieldEffigy(JavaFieldProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
