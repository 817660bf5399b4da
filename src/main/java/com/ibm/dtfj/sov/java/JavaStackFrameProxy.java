package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.StackFrame;
import com.ibm.dtfj.sov.imp.JavaStackFrameEffigy;
import com.ibm.dtfj.sov.java.imp.JavaLocationProxyImpl;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;

import java.util.Iterator;
import java.util.Vector;

/**
 * Proxy for one Java stack frame. The method block, arguments, variables and name go straight into
 * the location proxy; the method block, pc and sp are also kept here.
 */
public class JavaStackFrameProxy extends StackFrame {

		private long mb;
		private long pc;
		private long sp;
		private long args;
		private long vars;
		private int nameLen;
		private String name;
		private AddressSpaceProxy context;
		private JavaLocationProxyImpl location = null;
		private long base;
		private JavaRuntimeProxyImpl jvm = null;
		
		/* (non-Javadoc)
		 * @see com.ibm.dtfj.sov.image.StackFrame#frameid()
		 * 
		 */
		public long frameid(){
			// The stack pointer identifies the frame. It stays 0 until setSp is called.
			return sp;
		}
		
		/**
		 * Construct a new proxy for a StackFrame
		 * 
		 * @param base
		 * @param context
		 */
		public JavaStackFrameProxy(long base, AddressSpaceProxy context) {
			this.base = base;
			this.context = context;
			// Created up front because every setter below forwards to it.
			location = new JavaLocationProxyImpl(this.context);
		}

		/**
		 * A frame is pseudo when it has no method block
		 */
		public boolean isPseudo() {
			if (this.mb == 0) {
				return true;
			}
			return false;
		}

		/* (non-Javadoc)
		 * @see com.ibm.dtfj.sov.image.StackFrame#getMetadata()
		 */
		public byte[] getMetadata() {
			// No metadata is kept for Java frames, so this always returns null.
			return null;
		}



		/**
		 * For JavaStackFrames, this is the Java Method Block 
		 */
		public void setMb(long l) {
			this.mb = l;
			location.setMb(l);
		}
		
		/**
		 * For JavaStackFrames, this is key item - the program counter
		 */
		public void setPc(long l) {
			this.pc = l;
			// The pc is kept in both places: here and in the location that reports it.
			location.setPc(this.pc);
		}
		
		/**
		 * Set the stack pointer
		 */
		public void setSp(long sp) {
			this.sp = sp;
		}
		
		
		/**
		 * For JavaStackFrames, the arguments to the method
		 */
		public void setArgs(long l) {
			location.setArgs(l);
		}
		
		/**
		 * For JavaStackFrames, the local (automatic) variables of the method
		 */
		public void setVars(long l) {
			location.setVars(l);
		}

		/**
		 * For JavaStackFrames, the name of the current method
		 */
		public void setName(String name) {
			location.setName(name);
		}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.sov.image.StackFrame#setFrameType(int)
	 */
	public void setFrameType(int frameType) {
		this.frameType = frameType;
	}

	public ImagePointerProxy getBasePointer(){
		// Built from sp, so the base pointer and the frame id agree. A new pointer object is made
		// on each call.
		return new ImagePointerProxy(this.sp, this.context);
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaStackFrame#getLocation()
	 */
	public JavaLocationProxy getLocation() throws CorruptDataException {
		return this.location;
	}
	
	/**
	 * Override of hashCode 
	 * 
	 * @return
	 */
	public int hashCode() {
		// The cast keeps only the low 32 bits of base; for example, 0x100000010 gives 0x10. Equal
		// frames share base and location, so their hashes agree.
		return (int)this.base ^ this.location.hashCode();
	}

	/**
	 * Override of equals 
	 * 
	 * @param obj
	 * @return
	 */
	public boolean equals(Object obj) {
		JavaStackFrameProxy objProxy = null;
		//special case when comparing with JavaStackFrameEffigy
		if(obj instanceof JavaStackFrameEffigy){
			// A JavaStackFrameEffigy is compared through its getProxy() result.
			objProxy = ((JavaStackFrameEffigy)obj).getProxy();
		} else if (!(obj instanceof JavaStackFrameProxy)) {
			return false;
		}else {
			objProxy = (JavaStackFrameProxy)obj;
		}
		// Equality uses only location and base; sp plays no part.
		return objProxy.location.equals(this.location) &&
			   this.base == objProxy.base;
	}
	/**
	 * No heap roots are known for this frame, so the iterator is empty.
	 * @return
	 */
	public Iterator getHeapRoots() {
		// Returns a new empty iterator on each call, so every caller gets its own.
		return new Vector().iterator();
	}
}
