/*
 * Presents an image thread proxy as a DTFJ ImageThread in the zos package, with all behaviour
 * inherited from the shared thread effigy.
 */
package com.ibm.dtfj.sov.imp.zos;

import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageThreadProxy;

public class ImageThreadEffigy extends com.ibm.dtfj.sov.imp.ImageThreadEffigy implements ImageThread {

    public ImageThreadEffigy(ImageThreadProxy proxy, AddressSpaceProxy asProxy)
    {
        super(proxy, asProxy);
    }

}
