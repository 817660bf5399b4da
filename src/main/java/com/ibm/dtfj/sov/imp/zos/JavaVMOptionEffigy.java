/*
 * Wraps a single Java VM option proxy as a DTFJ JavaVMOption for the zos package, forwarding both
 * constructor arguments upward unchanged.
 */
package com.ibm.dtfj.sov.imp.zos;

import com.ibm.dtfj.java.JavaVMOption;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaVMOptionProxy;

public class JavaVMOptionEffigy extends com.ibm.dtfj.sov.imp.JavaVMOptionEffigy implements JavaVMOption {
    public JavaVMOptionEffigy(JavaVMOptionProxy proxy, AddressSpaceProxy asProxy) {
        super(proxy, asProxy);
    }
}
