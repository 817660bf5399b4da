package com.ibm.dtfj.sov.svcReader;

import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageRegisterProxy;
import com.ibm.dtfj.sov.image.ImageStackFrameProxy;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.image.NativeStackProxy;
import com.ibm.dtfj.sov.imp.ImageThreadEffigy;
import com.ibm.dtfj.sov.java.JavaStackFrameProxy;
import com.ibm.dtfj.sov.java.JavaStackProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;
import com.ibm.jvm.svcdump.Caa;
import com.ibm.jvm.svcdump.JavaFrame;
import com.ibm.jvm.svcdump.JavaStack;
import com.ibm.jvm.svcdump.NativeFrame;
import com.ibm.jvm.svcdump.NativeStack;
import com.ibm.jvm.svcdump.Tcb;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Implementation of interface ImageThreadProxy for the SvcDump format.
 * 
 */
public class SvcThreadImpl implements ImageThreadProxy {
	SvcImageImpl image; // TODO: this is set but presently not used
	Tcb tcb = null;
	AddressSpaceProxy context = null;
	Caa caa = null;

	/**
	 * Holds the image, TCB and address space; both stack proxies are built later, on first
	 * request.
	 */
	SvcThreadImpl(SvcImageImpl theImage, Tcb theTcb, AddressSpaceProxy theContext) {
		this.image = theImage;
		this.tcb = theTcb;
		this.context = theContext;
	}

	public String getId() {
		return tcb.hexId();
	}

	public String getID() {
		return tcb.hexId();
	}

	public boolean getIsJava() {
		return tcb.isJava();
	}

	/**
	 * Non-Java threads report 0 rather than an execution environment address.
	 */
	public long getEEAddress() {
		if (getIsJava())
			return tcb.ee();
		else
			return 0;
	}

	/* NativeStack methods */
	NativeStackProxy nativeStackProxy = null;

	/**
	 * The proxy is built once and cached, so later calls return the same object and never re-read
	 * the TCB.
	 */
	public NativeStackProxy getNativeStack() {
		if (nativeStackProxy == null) {
			NativeStack nativeStack = tcb.getNativeStack();
			// The frame count is narrowed to int; a proxy is sized from it up front.
			int frameCount = (int) nativeStack.getNumFrames();
			nativeStackProxy = new NativeStackProxy(frameCount);

			for (int i = 0; i < frameCount; i++) {
				NativeFrame nativeFrame = (NativeFrame) nativeStack.getFrame(i);

				// create one of the proxies
				ImageStackFrameProxy nativeFrameProxy = new ImageStackFrameProxy(context);

				nativeFrameProxy.setFrameType(nativeFrame.getFrameType());
				// TODO: need to check addresses in next 3 methods are correct way to treat data 
				nativeFrameProxy.setMb(nativeFrame.getMb());		//gives java base register in task linkage area
				// The "::" prefix is part of the frame name shown to callers.
				nativeFrameProxy.setName("::" + nativeFrame.toString());			//gives name of function
				nativeFrameProxy.setPc(nativeFrame.getPc());		//gives instruction addr/loc ctr
				// The frame's stack pointer value goes into the base pointer slot.
				nativeFrameProxy.setBp(nativeFrame.getSp());		//gives r4 base pointer

				nativeStackProxy.add(nativeFrameProxy);
			}
		}
		return nativeStackProxy;
	}

	public int getNativeFrameCount() {
		return getNativeStack().size();
	}

	public Iterator getNativeFrames() {
		return getNativeStack().iterator();
	}

	/* RegisterSet methods */
	public Iterator getRegisters() {
		Vector theRegisters = new Vector();
		// A non-null array must hold at least 18 entries: 0-15 become gpr0-gpr15 and 16-17 become
		// psw0 and psw1. A null array yields an empty iterator.
		int regs[] = tcb.failingRegisters();
		// if this was a JVM TCB, the regs will be null
		if (regs != null) {
			// there are 18 register values, 32 bits each. 
			theRegisters.add(new ImageRegisterProxy("gpr0", regs[0] & 0xFFFFFFFFL));
			// Masking with 0xFFFFFFFFL reads each int as unsigned, so -1 becomes 4294967295 rather
			// than a negative long.
			theRegisters.add(new ImageRegisterProxy("gpr1", regs[1] & 0xFFFFFFFFL));
			theRegisters.add(new ImageRegisterProxy("gpr2", regs[2] & 0xFFFFFFFFL));
			theRegisters.add(new ImageRegisterProxy("gpr3", regs[3] & 0xFFFFFFFFL));
			theRegisters.add(new ImageRegisterProxy("gpr4", regs[4] & 0xFFFFFFFFL));
			theRegisters.add(new ImageRegisterProxy("gpr5", regs[5] & 0xFFFFFFFFL));
			theRegisters.add(new ImageRegisterProxy("gpr6", regs[6] & 0xFFFFFFFFL));
			theRegisters.add(new ImageRegisterProxy("gpr7", regs[7] & 0xFFFFFFFFL));
			theRegisters.add(new ImageRegisterProxy("gpr8", regs[8] & 0xFFFFFFFFL));
			theRegisters.add(new ImageRegisterProxy("gpr9", regs[9] & 0xFFFFFFFFL));
			theRegisters.add(new ImageRegisterProxy("gpr10", regs[10] & 0xFFFFFFFFL));
			theRegisters.add(new ImageRegisterProxy("gpr11", regs[11] & 0xFFFFFFFFL));
			theRegisters.add(new ImageRegisterProxy("gpr12", regs[12] & 0xFFFFFFFFL));
			theRegisters.add(new ImageRegisterProxy("gpr13", regs[13] & 0xFFFFFFFFL));
			theRegisters.add(new ImageRegisterProxy("gpr14", regs[14] & 0xFFFFFFFFL));
			theRegisters.add(new ImageRegisterProxy("gpr15", regs[15] & 0xFFFFFFFFL));
			theRegisters.add(new ImageRegisterProxy("psw0", regs[16] & 0xFFFFFFFFL));
			theRegisters.add(new ImageRegisterProxy("psw1", regs[17] & 0xFFFFFFFFL));
		}
		return theRegisters.iterator();
	}

	// Note: we are treating the StackFrames that form part of the NativeStack as
	// meaning the same as the StackFrames in a StackSection.
	public Iterator getStackFrames() {
		// Returns the same cached native frames as getNativeFrames.
		return getNativeStack().iterator();
	}

	public Iterator getStackSections() {
		// No stack sections are reported; the iterator is always empty.
		Vector theVector = new Vector();
		return theVector.iterator();
	}

	/* Other methods */
	public Properties getProperties() {
		Properties theProperties = new Properties();
		// TODO: need to put *something* here
		return theProperties;
	}

	/* JavaStack methods */
	JavaStackProxy javaStackProxy = null;

	public JavaStackProxy getJavaStack() {
		if (javaStackProxy == null) {
			JavaStack javaStack = tcb.getJavaStack();
			// A thread with no Java stack gets an empty proxy of size 0, which is cached like any
			// other.
			if (javaStack == null) {
				javaStackProxy = new JavaStackProxy(0);
				return javaStackProxy;
			}
			int frameCount = (int) javaStack.getNumFrames();
			javaStackProxy = new JavaStackProxy(frameCount);

			for (int i = 0; i < frameCount; i++) {
				JavaFrame javaFrame = (JavaFrame) javaStack.getFrame(i);

				// create one of the proxies
				JavaStackFrameProxy javaFrameProxy = new JavaStackFrameProxy(0, context);
				javaFrameProxy.setArgs(javaFrame.getArgs());
				javaFrameProxy.setFrameType(javaFrame.getFrameType());
				javaFrameProxy.setMb(javaFrame.getMb());
				javaFrameProxy.setName(javaFrame.toString());
				javaFrameProxy.setPc(javaFrame.getPc());
				javaFrameProxy.setSp(javaFrame.getSp());
				javaFrameProxy.setVars(javaFrame.getVars());

				// make sure the new Java stack frame proxy is added to the list
				javaStackProxy.add(javaFrameProxy);

				// results are not used
				javaFrame.argsAddress();
				javaFrame.frameid();
			}
		}
		return javaStackProxy;
	}

	public Iterator getJavaFrames() {
		return getJavaStack().iterator();
	}

	private String hex(long theValue) {
		return Long.toHexString(theValue);
	}

	public void setRuntime(JavaRuntimeProxyImpl jvm) {
		// TODO Is this used?
		this.jvm = jvm;
	}

	private JavaRuntimeProxyImpl jvm;

	/**
	 * Mixes the thread id with the address space's hash.
	 */
	public int hashCode() {
		return tcb.tid() ^ context.hashCode();
	}

	/**
	 * Only ImageThreadEffigy wrappers can compare equal, and only by thread id. A SvcThreadImpl
	 * passed directly is never equal. The wrapped proxy must be a SvcThreadImpl or the cast
	 * throws.
	 */
	public boolean equals(Object obj) {
		boolean isEqual = false;

		if (obj instanceof com.ibm.dtfj.sov.imp.ImageThreadEffigy) {
			ImageThreadEffigy local = (ImageThreadEffigy)obj;
			// TODO see if this can do better test of equality 
			isEqual = tcb.tid() == ((SvcThreadImpl) local.getProxy()).tcb.tid();
		}
		return isEqual;
	}
}
