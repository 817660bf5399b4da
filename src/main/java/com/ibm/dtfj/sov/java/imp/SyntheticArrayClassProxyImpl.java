package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.imp.JavaClassEffigy;
import com.ibm.dtfj.sov.java.JavaClassLoaderProxy;
import com.ibm.dtfj.sov.java.JavaClassProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;

import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Vector;

/*
 * An array class synthesised from its component type, with
 * java/lang/Object as its superclass.
 */
public class SyntheticArrayClassProxyImpl implements JavaClassProxy {
	private String myName;
	private JavaClassProxy myComponentType;
	JavaClassProxy mySuperClass;

	/**
	 * java/lang/Object is looked up through the component type's loader at construction. A
	 * CorruptDataException there means no instance is built.
	 */
	public SyntheticArrayClassProxyImpl (String name, JavaClassProxy clazz, AddressSpaceProxy context) 
														throws CorruptDataException {
		myName = name;
		myComponentType = clazz;
		mySuperClass = clazz.getClassLoader().findClass("java/lang/Object");
	}
	
	/**
    * Get the fully qualified class name associated with this type in the process being examined
    * with package names separated by '/'s. For example, java/lang/String.
    * 
    * @return a String containing a fully qualified class name, for example java/lang/String
    * @throw CorruptDataException if a corrupt data is encountered
    */
    public String getName() throws CorruptDataException {
    	return myName;
    } 
    
	/**
	 * @see com.ibm.dtfj.sov.java.JavaClassProxy#getComponentType()
	 */
	public JavaClassProxy getComponentType() {
		return myComponentType;
	}

    /**
     * @return an iterator over the superinterfaces of this type in the process being examined
     */
    public Iterator getInterfaces() {
    	// A synthetic array class has no interfaces, fields, methods, constant pool entries or ID,
    	// so these return empty or null.
    	return new NullIterator();
    }

    /**
     * @return null, a synthetic class has no id
     */
    public ImagePointerProxy getID() {
    	return null;
    }

    /** 
     * @return an iterator over the fields declared directly by this type in the process being examined
     */
    public Iterator getDeclaredFields() {
    	return new NullIterator();
    }

    /** 
     * @return an iterator over the methods declared directly by this type in the process being examined
     */
    public Iterator getDeclaredMethods() {
		return new NullIterator();
	}

    /**
     * @return an iterator over all TypeReferences in the constant pool of this type
     */
    public Iterator getConstantPoolReferences() {
    	return new NullIterator();
    }

    /**
     * @return true if this type is an array type
     */
    public boolean isArray() {
    	return true;
    }

	/**
	 * @see com.ibm.dtfj.sov.java.JavaClassProxy#getObject()
	 */
	public JavaObjectProxy getObject() {
		return null;
	}

	/**
	 * @see com.ibm.dtfj.sov.java.JavaClassProxy#getSuperclass()
	 */
	public JavaClassProxy getSuperclass() {
		return mySuperClass;
	}

	/**
	 * @see com.ibm.dtfj.sov.java.JavaClassProxy#getModifiers()
	 */
	public int getModifiers() throws CorruptDataException {
		// 0x410 is ABSTRACT (0x400) combined with FINAL (0x10). Only PUBLIC is copied from the
		// component, so a public component gives 0x411.
		int flags = 0x410;	// abstract, final
		flags |= myComponentType.getModifiers() & Modifier.PUBLIC;
		return flags;
		}

	/**
	 * @see com.ibm.dtfj.sov.java.JavaClassProxy#getClassLoader()
	 */
	public JavaClassLoaderProxy getClassLoader() throws CorruptDataException {
		// Returns null even though the superclass was found through the component's loader.
		return null;
	}

    /**
     * @return hashcode for this class
     */
    public int hashCode(){
	    int compCode=myComponentType.hashCode();	// reverse byte order
	    // With the next line, 0x11223344 becomes 0x22114433 and then 0x44332211. This keeps the
	    // hash distinct from the component's own hash.
	    compCode=(compCode&(0xff00ff))<<8|(compCode&~(0xff00ff))>>>8;
	    compCode=(compCode>>>16)|(compCode<<16);
    	return compCode;
    }
    
	/**
	 * Equality compares only the component type, not the name. A bare instance or one wrapped in
	 * an effigy can both match.
	 */
	public boolean equals(Object obj) {
		boolean result = false;
		if ( obj instanceof JavaClassEffigy ) {
			Object proxy = ((JavaClassEffigy)obj).getProxy();
			if ( proxy instanceof SyntheticArrayClassProxyImpl ) {
				result = ((SyntheticArrayClassProxyImpl)proxy).getComponentType().equals(myComponentType);
			}
		} else if ( obj instanceof SyntheticArrayClassProxyImpl ) {
			result = ((SyntheticArrayClassProxyImpl)obj).getComponentType().equals(myComponentType);
		}
		return result;
	}


	public Iterator getReferences() {
		Vector references = new Vector();
		return references.iterator();
	}
}
