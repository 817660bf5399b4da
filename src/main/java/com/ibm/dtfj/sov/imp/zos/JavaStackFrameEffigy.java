/*
 * Presents a Java stack frame proxy as a DTFJ JavaStackFrame in the zos package, and its
 * constructor only forwards the frame proxy and address space proxy.
 */
package com.ibm.dtfj.sov.imp.zos;

import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaStackFrameProxy;

public class JavaStackFrameEffigy extends com.ibm.dtfj.sov.imp.JavaStackFrameEffigy implements JavaStackFrame {
    public JavaStackFrameEffigy(JavaStackFrameProxy proxy, AddressSpaceProxy asProxy)
    {
        super(proxy, asProxy);
    }
}
