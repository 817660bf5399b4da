/*
 * Java location effigy for this platform package; it adds nothing and hands the proxy and context
 * to the shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaLocationProxy;

public class JavaLocationEffigy extends com.ibm.dtfj.sov.imp.JavaLocationEffigy implements JavaLocation
{
  public JavaLocationEffigy(JavaLocationProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
