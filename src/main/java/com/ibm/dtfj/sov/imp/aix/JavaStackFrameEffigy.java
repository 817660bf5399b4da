/*
 * Java stack frame effigy for this platform package; it adds nothing and hands the proxy and
 * context to the shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaStackFrameProxy;

public class JavaStackFrameEffigy extends com.ibm.dtfj.sov.imp.JavaStackFrameEffigy implements JavaStackFrame
{
  public JavaStackFrameEffigy(JavaStackFrameProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
