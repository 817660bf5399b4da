/*
 * Native stack frame effigy for this platform package; it adds nothing and hands the proxy and
 * context straight to the shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.image.ImageStackFrame;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageStackFrameProxy;

public class ImageStackFrameEffigy extends com.ibm.dtfj.sov.imp.ImageStackFrameEffigy implements ImageStackFrame
{
  public ImageStackFrameEffigy(ImageStackFrameProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
