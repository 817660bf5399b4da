/*
 * Address space effigy for this platform package; it passes the proxy and context unchanged to the
 * shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;

public class ImageAddressSpaceEffigy extends com.ibm.dtfj.sov.imp.ImageAddressSpaceEffigy implements ImageAddressSpace
{
  public ImageAddressSpaceEffigy(AddressSpaceProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
