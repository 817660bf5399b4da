/*
 * Gives the zos package an ImageAddressSpaceEffigy that adds no behaviour and passes both address
 * space proxies directly to the shared base class.
 */
package com.ibm.dtfj.sov.imp.zos;

import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;

public class ImageAddressSpaceEffigy extends
        com.ibm.dtfj.sov.imp.ImageAddressSpaceEffigy implements ImageAddressSpace 
{
    public ImageAddressSpaceEffigy (AddressSpaceProxy proxy, AddressSpaceProxy asProxy)
    {
        super(proxy, asProxy);
    }
}
