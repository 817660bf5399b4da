/*
 * Image effigy for this platform package; it forwards the proxy and context unchanged to the
 * shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageProxy;

public class ImageEffigy extends com.ibm.dtfj.sov.imp.ImageEffigy implements Image
{
  public ImageEffigy(ImageProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
