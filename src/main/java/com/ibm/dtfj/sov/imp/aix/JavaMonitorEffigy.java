/*
 * Java monitor effigy for this platform package; it adds nothing and hands the proxy and context
 * to the shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaMonitorProxy;

public class JavaMonitorEffigy extends com.ibm.dtfj.sov.imp.JavaMonitorEffigy implements JavaMonitor
{
  public JavaMonitorEffigy(JavaMonitorProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
