/*
 * Java heap effigy for this platform package; it passes the proxy and context unchanged to the
 * shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaHeapProxy;

public class JavaHeapEffigy extends com.ibm.dtfj.sov.imp.JavaHeapEffigy implements JavaHeap
{
  public JavaHeapEffigy(JavaHeapProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
