/*
 * Module effigy for this platform package; it adds nothing and hands the proxy and context
 * straight to the shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageModuleProxy;

public class ImageModuleEffigy extends com.ibm.dtfj.sov.imp.ImageModuleEffigy implements ImageModule
{
  public ImageModuleEffigy(ImageModuleProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
