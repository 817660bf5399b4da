/*
 * VM init-args effigy for this platform package; it adds no behaviour and hands the proxy and
 * context straight to the shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.java.JavaVMInitArgs;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaVMInitArgsProxy;

public class JavaVMInitArgsEffigy extends com.ibm.dtfj.sov.imp.JavaVMInitArgsEffigy implements JavaVMInitArgs
{
  public JavaVMInitArgsEffigy(JavaVMInitArgsProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
