/*
 * VM option effigy for this platform package; it adds nothing and hands the proxy and context to
 * the shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.java.JavaVMOption;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaVMOptionProxy;

public class JavaVMOptionEffigy extends com.ibm.dtfj.sov.imp.JavaVMOptionEffigy implements JavaVMOption
{
  public JavaVMOptionEffigy(JavaVMOptionProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
