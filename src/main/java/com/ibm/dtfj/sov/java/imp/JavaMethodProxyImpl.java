/*
 * Wraps one method block read from the dump and turns its fields into the method's name,
 * signature, modifiers, declaring class and JIT compilation level. Each constructor points a
 * methodblock DataObject at the given address. fixup then reads the fields through that object's
 * reader, derives compilationLevel from the access flags and CompiledCodeFlags, and for a compiled
 * method calls setCompiledSections. That method uses the start and end bounds to describe the
 * compiled code. Bytecode sections are read again on every request, while compiled sections are
 * fixed once fixup has run.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.imp.ImagePointerEffigy;
import com.ibm.dtfj.sov.imp.JavaMethodEffigy;
import com.ibm.dtfj.sov.java.JavaClassProxy;
import com.ibm.dtfj.sov.java.JavaMethodProxy;

import java.util.Iterator;
import java.util.Vector;

/** 
 * Proxy of a method in the JVM 
 */
public class JavaMethodProxyImpl implements JavaMethodProxy {
	private AddressSpaceProxy context;
	/**
	 * The methodblock structure at address; myReader reads its fields by path, and hashCode and
	 * equals go through it.
	 */
	private DataObject myDataObject;
	private StructuredDataLocator myReader;
	private JavaClassProxyImpl myDeclaringClass;
	private long address;
	/**
	 * Set by fixup to one of the three JIT levels below; it stays 0, the not-compiled value, when
	 * fixup does not run.
	 */
	private int compilationLevel;

	/* JIT compilation levels and method access flags as used by the VM */
	static final int JIT_Not_Compiled = 0;
	static final int JIT_FAST_COMPILATION = 1;
	static final int JIT_FULLOPT_COMPILATION = 8;
	/**
	 * fixup counts a method as compiled only when this access bit is set and CompiledCodeFlags is
	 * nonzero; either one alone gives JIT_Not_Compiled.
	 */
	static final int ACC_MACHINE_COMPILED = 0x4000;

	/* Bit in Modifiers to show whether method is built-in (0x1000 = 4096)*/
	static final short ACC_BUILTIN = 0x1000;

	/**
	 * Left null by the name-based constructor when it skips fixup, so getSignature then returns
	 * null and getName returns "__unknown__" or "pseudo frame".
	 */
	private String mySignature = null;
	short myModifiers;
	private String myName = null;

	long offset;
	long staticAddress;
	/**
	 * Bounds of the compiled code, given only by the four-argument constructor; both 0 means no
	 * bounds are known.
	 */
	long start = 0;
	long end = 0;
	Vector compiledSections = new Vector();

	/**
	 * The name is checked before the address, so "__unknown__" skips all reads even at a nonzero
	 * address, and address 0 with any other name gives a pseudo frame without reads; name must not
	 * be null.
	 */
	public JavaMethodProxyImpl(long address, AddressSpaceProxy context, String name) throws MemoryAccessException, CorruptDataException {
		this.address = address;
		this.myDataObject = new DataObject(null , "methodblock", context);
		this.myDataObject.setAddress(address);
		this.context = context;
		this.myReader = this.myDataObject.getReader();
		if (name.equals("__unknown__")) {
			this.myName = "__unknown__";
		}else if (address != 0) {
			fixup();
		} else {
			this.myName = "pseudo frame";
		}
	}

	/**
	 * Always reads the method block; start and end stay 0, so a compiled method that is not
	 * built-in gets a corrupt-data entry instead of a code section.
	 */
	public JavaMethodProxyImpl(long methodBlockAddress, AddressSpaceProxy context) throws MemoryAccessException, CorruptDataException {
		this.address = methodBlockAddress;
		this.context = context;
		this.myDataObject = new DataObject(null , "methodblock", context); 
		this.myDataObject.setAddress(address);
		this.myReader = this.myDataObject.getReader();
		fixup();
	}

	public JavaMethodProxyImpl(long methodBlockAddress, AddressSpaceProxy context, long start, long end) throws MemoryAccessException, CorruptDataException {
		this.address = methodBlockAddress;
		this.context = context;
		this.myDataObject = new DataObject(null , "methodblock", context);
		this.myDataObject.setAddress(address);
		this.myReader = this.myDataObject.getReader();
		// start and end must be stored before fixup, because fixup calls setCompiledSections,
		// which reads them.
		this.start = start; 
		this.end = end;
		fixup();
	}

	/**
	 * Example: access 0x4001 with CompiledCodeFlags 9 gives 9 & 8 != 0, so
	 * JIT_FULLOPT_COMPILATION; flags 1 give JIT_FAST_COMPILATION; access 0x0001 gives
	 * JIT_Not_Compiled whatever the flags.
	 */
	private void fixup() throws CorruptDataException, MemoryAccessException {
		myDeclaringClass = new JavaClassProxyImpl(new DataObject( myDataObject, "member.clazz", context ), context);
		mySignature = myReader.getString("member.signature");
		myName = myReader.getString("member.name");
		myModifiers = myReader.getshort("member.access");
		int cl = myReader.getint("xe.jit_data.CompiledCodeFlags");
		if(((myModifiers & ACC_MACHINE_COMPILED) != 0) && (cl != JIT_Not_Compiled)) {  
			if (( cl & JIT_FULLOPT_COMPILATION) != 0) {
				compilationLevel = JIT_FULLOPT_COMPILATION;
			} else {
				compilationLevel = JIT_FAST_COMPILATION;
			}
			setCompiledSections();
		} else {
			compilationLevel = JIT_Not_Compiled;
		}		
	}

	/**
	 * On a read failure the iterator holds one CorruptDataImpl in place of the section.
	 */
	public Iterator getBytecodeSections() {
		Vector bytecodeSections = new Vector();
		try {
			long bytecodeAddress = 0;
			int size = 0;	
			bytecodeAddress = myReader.getlong("(long)"+"code");
			size = myReader.getshort("code_length");
			ImagePointerProxy base = null;
			base = new ImagePointerProxy(bytecodeAddress, context);
			ImagePointer myBasePointer = (ImagePointerEffigy)Effigy.create("ImagePointerEffigy", base, context, context.getPlatformName());	
			bytecodeSections.add(new ImageSectionImpl(myBasePointer, size, "ByteCode Section : ", false, false, false, false));
		} catch (CorruptDataException e) {
			bytecodeSections.add(new CorruptDataImpl(e.getMessage()));
		} catch (MemoryAccessException e) {
			bytecodeSections.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
		return bytecodeSections.iterator();
	}

	public Iterator getCompiledSections() { 
		return compiledSections.iterator();
	}

	/**
	 * Appends on every call. Example: start 0x1000 and end 0x1400 add one 0x400-byte section at
	 * 0x1000; with both 0 a built-in method adds nothing and any other adds one CorruptDataImpl at
	 * the method block address.
	 */
	public void setCompiledSections() { 

		if (compilationLevel > JIT_Not_Compiled) {
			if (start == 0 && end == 0) {
				//corrupt because method was in the AVL tree (was compiled) but can no longer find
				//the start and end addresses of its compiled code
				if((myModifiers & JavaMethodProxyImpl.ACC_BUILTIN) == 0) { //testing to see if builtin
					ImagePointerProxy base = new ImagePointerProxy(address, context);
					ImagePointer myBasePointer = (ImagePointerEffigy)Effigy.create("ImagePointerEffigy", base, context, context.getPlatformName());	
					compiledSections.add(new CorruptDataImpl(myBasePointer, "No entry in the AVL tree of committed code for the compiled method at (0x" + Long.toHexString(address) + ")"));
				}
			} else { 
				ImagePointerProxy base = new ImagePointerProxy(start, context);
				ImagePointer myBasePointer = (ImagePointerEffigy)Effigy.create("ImagePointerEffigy", base, context, context.getPlatformName());	
				compiledSections.add(new ImageSectionImpl(myBasePointer, (end-start), "Compiled Code Section : ", false, false, false, false));						
			}
		}
	}

	public int getModifiers() throws CorruptDataException {
		return myModifiers;
	}

	/**
	 * myDeclaringClass is null only when the constructor skipped fixup.
	 */
	public JavaClassProxy getDeclaringClass() throws DataUnavailable {
		if(myDeclaringClass == null) {
			throw new DataUnavailable("Class that declared this method is missing");
		}		
		return myDeclaringClass;
	}

	public String getName() throws CorruptDataException {
		return myName;
	}

	public long getAddress() {
		return address;
	}

	public String getSignature() {
		return mySignature;
	}

	public int hashCode() {
		return myDataObject.hashCode();	
	}

	/**
	 * A JavaMethodEffigy is unwrapped to its proxy first, so a proxy and an effigy compare through
	 * their DataObjects, matching hashCode.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof JavaMethodEffigy){
			JavaMethodProxyImpl proxy = (JavaMethodProxyImpl) ((JavaMethodEffigy) obj).getProxy();
			return proxy.myDataObject.equals(myDataObject);
		} else if ( obj instanceof JavaMethodProxyImpl){
			JavaMethodProxyImpl proxy = (JavaMethodProxyImpl)obj;
			return proxy.myDataObject.equals(myDataObject);
		} else {
			return false;
		}
	}

	public int getCompilationLevel() {
		return compilationLevel;		  
	}

}
