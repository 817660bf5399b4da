/*
 * Wraps an image module proxy for the windows package by passing it and its address space proxy to
 * the shared ImageModuleEffigy.
 */
package com.ibm.dtfj.sov.imp.windows;

import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageModuleProxy;

public class ImageModuleEffigy extends com.ibm.dtfj.sov.imp.ImageModuleEffigy implements ImageModule {

    public ImageModuleEffigy(ImageModuleProxy proxy, AddressSpaceProxy asProxy) {
        super(proxy, asProxy);
    }

}
