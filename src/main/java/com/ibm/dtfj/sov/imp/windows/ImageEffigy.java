/*
 * Makes the shared ImageEffigy usable as a DTFJ Image from the windows package, passing both
 * proxies unchanged to its constructor.
 */
package com.ibm.dtfj.sov.imp.windows;

import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageProxy;

public class ImageEffigy extends com.ibm.dtfj.sov.imp.ImageEffigy implements Image {

    public ImageEffigy(ImageProxy proxy, AddressSpaceProxy asProxy) {
        super(proxy, asProxy);
    }

}
