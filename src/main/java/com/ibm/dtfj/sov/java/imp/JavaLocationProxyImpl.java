package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.imp.JavaLocationEffigy;
import com.ibm.dtfj.sov.java.JavaLocationProxy;
import com.ibm.dtfj.sov.java.JavaMethodProxy;

import java.util.TreeMap;

/** 
 * Java Location proxy implementation
 */
public class JavaLocationProxyImpl implements JavaLocationProxy {
	
	/** the Java method block for this location */
	private long methodBlockAddress;
	/** the containing address space */
	private AddressSpaceProxy context;
	/** the Java method for this location, created on first use */
	private JavaMethodProxyImpl method = null;
	/** the pc value for this location*/
	private long pc;
	/** the sp value for this location*/
	private long sp;
	/** the args value for this location*/
	private long args;
	/** the vars value for this location*/
	private long vars;
	/** the name for this java location of the form Classname.Method*/
	private String name;
	/** the fileName for this java location*/
	private String myFileName = "";	
	/** the lineNumber for this java location*/	
	private int myLineNumber = -1; 
	/**
	 * JIT-compiled methods, keyed by the decimal string of a method block address (see getMethod).
	 * May be null, so every use checks for it first.
	 */
	private TreeMap compiledMethods;
	/**
	 * Set only by setPc and null until then. hashCode and equals both dereference it, so setPc
	 * must run first.
	 */
	private ImagePointerProxy addressPointer;

	/** 
	 * Construct a new Java method location proxy
	 * @param context the address space
	 */
	public JavaLocationProxyImpl(AddressSpaceProxy context) {
		this.context = context;
		// The table is fetched once here. The cast requires the address space's Java runtime to be
		// a JavaRuntimeProxyImpl.
		this.compiledMethods = ((JavaRuntimeProxyImpl)context.getJavaRuntimeProxy()).getJITCompiledMethods();
	}
	
	/**
	 * Get the pc address of this location
	 */
	public ImagePointerProxy getAddress() throws CorruptDataException {
		return addressPointer;
	}
	
	/**
	 * -1 is the sentinel that setName stores when the name has no numeric line number.
	 */
	public int getLineNumber() throws DataUnavailable, CorruptDataException {
		if(myLineNumber == -1){
			throw new DataUnavailable("line_no not available");
		} else {
			return myLineNumber;			
		}		
	}

	/**
	 * Returns an empty string rather than throwing when setName found no file name.
	 */
	public String getFilename () throws DataUnavailable, CorruptDataException{
		return myFileName;
	}
	
	/**
	 * Resolves the method through getMethod on first use, so a failed method read surfaces here as
	 * CorruptDataException.
	 */
	public int getCompilationLevel() throws CorruptDataException{
		if (method == null) {
			method = (JavaMethodProxyImpl) getMethod();
		}
		return method.getCompilationLevel();		
	}

	/** 
	 * Return a string describing the JavaLocation
	 */
	public String toString() {
		if ((name != null) && !(name.equals("pseudo frame"))) {
			return name;
		} else {
			return "pseudo frame";
		}
	}
	
	/**
	 * setName must run before this, or name.equals fails. A pseudo frame keeps its first proxy
	 * even if setMb later changes. Other frames keep the cached proxy only while its address
	 * equals methodBlockAddress. Otherwise the JIT table is tried first, so compiled-code sections
	 * are kept, and a fresh proxy is built from the method block only when there is no entry.
	 * The entry of a method block that the runtime could not read gives its CorruptData.
	 */
	public JavaMethodProxy getMethod() throws CorruptDataException {
		try {
			if (name.equals("pseudo frame")) { 
				if (method == null) {
					method = new JavaMethodProxyImpl(methodBlockAddress,context,name);
				}
				return method;
			} else {
				if (method != null) {
					if(methodBlockAddress != method.getAddress()) {
						if(compiledMethods != null) {
							// Key example: a method block at 0x1000 is looked up as "4096".
							method = getCompiledMethod();
							if(method == null) {
								method = new JavaMethodProxyImpl(methodBlockAddress,context,name);
							}						
						}else{
							method = new JavaMethodProxyImpl(methodBlockAddress,context,name);						
						}
					}
				} else { /*method == null*/
					if(compiledMethods != null) {
						method = getCompiledMethod();
						if(method == null) {
							method = new JavaMethodProxyImpl(methodBlockAddress,context,name);
						}		
					}else{
						method = new JavaMethodProxyImpl(methodBlockAddress,context,name);						
					}		
				}
			}
		} catch (MemoryAccessException e) {
			// Failed memory reads while building the method are reported as corrupt data, not as
			// MemoryAccessException.
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		} 
		return method;
	}

	/**
	 * @return the JIT-compiled method of the method block, or null when it has none
	 */
	private JavaMethodProxyImpl getCompiledMethod() throws CorruptDataException {
		Object compiled = compiledMethods.get(String.valueOf(methodBlockAddress));
		if (compiled instanceof CorruptData) {
			throw new CorruptDataException((CorruptData) compiled);
		}
		return (JavaMethodProxyImpl) compiled;
	}

	public void setMb(long mb) {
		this.methodBlockAddress = mb;		
	}

	public void setPc(long pc) {
		this.pc = pc;
		// A new pointer is built on every call, so equality and hash code follow the latest pc.
		this.addressPointer = new ImagePointerProxy(pc, context);		
	}

	public void setSp(long sp) {
		this.sp = sp;
	}

	public void setArgs(long args) {
		this.args = args;
	}

	public void setVars(long vars) {
		this.vars = vars;
	}

	/**
	 * Get the base pointer of the stack of this location
	 */
	public ImagePointerProxy getBasePointer() {
		return new ImagePointerProxy(sp,context);
	}
	
	/**
	 * Example: "Foo.bar(Foo.java:12)" gives file "Foo.java" and line 12. "Foo.bar(Foo.java)" gives
	 * file "Foo.java" and line -1, and so does a line part that is not a number, such as
	 * "Compiled method", or that has no closing ')'.
	 */
	public void setName(String name) {
		this.name = name;
		//Java location field is of the form "<class_name>.<method_name>(_Compiled_Code_) <file_name>:<line_number>" or pseudo frame or empty frame
		if (name.equals("pseudo frame")||name.equals("__unknown__")||name.equals("empty frame")) {
			myFileName = "";	
			myLineNumber = -1;
		} else {
			if ((name.indexOf(':')> 0)) {
				myFileName = name.substring(name.indexOf('(')+1, name.indexOf(':'));				
				// Text between the last ':' and the first ')'. For "Foo.bar(Foo.java:Compiled
				// method)" this is "Compiled method".
				try {
					myLineNumber = Integer.parseInt(name.substring(name.lastIndexOf(':')+1, name.indexOf(')')));
				} catch (RuntimeException e) { // no number ("Compiled method"), or no ')'
					myLineNumber = -1;
				}				
			} else {//no line number
			myFileName = name.substring(name.indexOf('(')+1, name.indexOf(')')); 
			myLineNumber = -1;}
		}
	}

	public int hashCode() {	
		// Hashes the same two fields that equals compares, keeping the two consistent.
		return context.hashCode() ^ addressPointer.hashCode();
	}

	public boolean equals(Object obj) {
		JavaLocationProxyImpl objProxy = null;
		if (obj instanceof JavaLocationEffigy) {
			// Effigy wrappers are unwrapped so that a wrapped and a bare proxy for the same
			// location compare equal.
			objProxy = (JavaLocationProxyImpl)((JavaLocationEffigy)obj).getProxy();
		} else if (obj instanceof JavaLocationProxyImpl) {
			objProxy = (JavaLocationProxyImpl) obj;
		} else {
			return false;
		}
		return this.context.equals(objProxy.context) &&  addressPointer.equals(objProxy.addressPointer);
	}

}
