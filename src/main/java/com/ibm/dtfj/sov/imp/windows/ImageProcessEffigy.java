/*
 * Ties an image process proxy to its address space in the windows package and leaves every
 * ImageProcess method to the shared base class.
 */
package com.ibm.dtfj.sov.imp.windows;

import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;

public class ImageProcessEffigy extends com.ibm.dtfj.sov.imp.ImageProcessEffigy implements ImageProcess {

    public ImageProcessEffigy (ImageProcessProxy proxy, AddressSpaceProxy asProxy) {

        super (proxy, asProxy);

    }

}
