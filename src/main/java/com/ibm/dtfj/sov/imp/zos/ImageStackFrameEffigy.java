/*
 * Adapts an image stack frame proxy to the ImageStackFrame interface for the zos package, adding
 * nothing beyond its forwarding constructor.
 */
package com.ibm.dtfj.sov.imp.zos;

import com.ibm.dtfj.image.ImageStackFrame;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageStackFrameProxy;

public class ImageStackFrameEffigy extends com.ibm.dtfj.sov.imp.ImageStackFrameEffigy implements ImageStackFrame {

    public ImageStackFrameEffigy(ImageStackFrameProxy proxy, AddressSpaceProxy asProxy)
    {
        super(proxy, asProxy);
    }

}
