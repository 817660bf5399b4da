/*
 * Symbol effigy for this platform package; it adds nothing and hands the proxy and context
 * straight to the shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.image.ImageSymbol;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageSymbolProxy;

public class ImageSymbolEffigy extends com.ibm.dtfj.sov.imp.ImageSymbolEffigy implements ImageSymbol
{
  public ImageSymbolEffigy(ImageSymbolProxy proxy, AddressSpaceProxy context){super(proxy,context); }
}
