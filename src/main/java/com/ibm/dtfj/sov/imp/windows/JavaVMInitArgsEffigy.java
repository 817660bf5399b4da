/*
 * Exposes the proxy for the Java VM's initialization arguments as a JavaVMInitArgs in the windows
 * package, with all behaviour coming from the base class.
 */
package com.ibm.dtfj.sov.imp.windows;

import com.ibm.dtfj.java.JavaVMInitArgs;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaVMInitArgsProxy;

public class JavaVMInitArgsEffigy extends com.ibm.dtfj.sov.imp.JavaVMInitArgsEffigy implements JavaVMInitArgs{
    public JavaVMInitArgsEffigy (JavaVMInitArgsProxy proxy, AddressSpaceProxy asProxy) {
        super(proxy, asProxy);
    }
}
