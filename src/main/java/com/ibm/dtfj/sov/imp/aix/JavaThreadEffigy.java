/*
 * Java thread effigy for this platform package; it adds nothing and hands the proxy and context to
 * the shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

public class JavaThreadEffigy extends com.ibm.dtfj.sov.imp.JavaThreadEffigy implements JavaThread
{
  public JavaThreadEffigy(JavaThreadProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
