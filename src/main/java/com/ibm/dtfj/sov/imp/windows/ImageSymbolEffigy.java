/*
 * Hands a symbol proxy and its address space proxy unchanged to the shared ImageSymbolEffigy,
 * giving the windows package an ImageSymbol with no added behaviour.
 */
package com.ibm.dtfj.sov.imp.windows;

import com.ibm.dtfj.image.ImageSymbol;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageSymbolProxy;

public class ImageSymbolEffigy extends com.ibm.dtfj.sov.imp.ImageSymbolEffigy implements ImageSymbol {
    public ImageSymbolEffigy(ImageSymbolProxy proxy, AddressSpaceProxy asProxy) {
        super(proxy, asProxy);
    }
}
