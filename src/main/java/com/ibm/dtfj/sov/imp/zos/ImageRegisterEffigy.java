/*
 * Exposes a register proxy as a DTFJ ImageRegister for the zos package, with a constructor that
 * only forwards its two arguments to the base effigy.
 */
package com.ibm.dtfj.sov.imp.zos;

import com.ibm.dtfj.image.ImageRegister;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageRegisterProxy;

public class ImageRegisterEffigy extends com.ibm.dtfj.sov.imp.ImageRegisterEffigy implements ImageRegister {

    public ImageRegisterEffigy(ImageRegisterProxy proxy, AddressSpaceProxy asProxy){
        super(proxy, asProxy);
    }

}
