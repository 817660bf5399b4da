/*
 * Register effigy for this platform package; it adds no behaviour and hands the proxy and context
 * straight to the shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.image.ImageRegister;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageRegisterProxy;

public class ImageRegisterEffigy extends com.ibm.dtfj.sov.imp.ImageRegisterEffigy implements ImageRegister
{
  public ImageRegisterEffigy(ImageRegisterProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
