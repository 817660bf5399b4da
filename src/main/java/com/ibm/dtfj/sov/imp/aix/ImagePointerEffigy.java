/*
 * Pointer effigy for this platform package; it adds nothing and hands the proxy and context
 * straight to the shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;

public class ImagePointerEffigy extends com.ibm.dtfj.sov.imp.ImagePointerEffigy implements ImagePointer
{
  public ImagePointerEffigy(ImagePointerProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
