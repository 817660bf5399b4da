/*
 * Process effigy for this platform package; it adds nothing and hands the proxy and context
 * straight to the shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;

public class ImageProcessEffigy extends com.ibm.dtfj.sov.imp.ImageProcessEffigy implements ImageProcess
{
  public ImageProcessEffigy(ImageProcessProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
