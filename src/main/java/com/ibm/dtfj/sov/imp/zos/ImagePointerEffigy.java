/*
 * Declares the zos ImagePointerEffigy, which inherits all pointer behaviour and only passes the
 * pointer proxy and address space proxy upward.
 */
package com.ibm.dtfj.sov.imp.zos;

import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;

public class ImagePointerEffigy extends com.ibm.dtfj.sov.imp.ImagePointerEffigy implements ImagePointer {

    public ImagePointerEffigy(ImagePointerProxy proxy, AddressSpaceProxy asProxy){
        super(proxy, asProxy);
    }
}
