/*
 * Thread effigy for this platform package; it adds nothing and hands the proxy and context
 * straight to the shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageThreadProxy;

public class ImageThreadEffigy extends com.ibm.dtfj.sov.imp.ImageThreadEffigy implements ImageThread
{
  public ImageThreadEffigy(ImageThreadProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
