package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.imp.JavaClassEffigy;
import com.ibm.dtfj.sov.java.JavaClassLoaderProxy;
import com.ibm.dtfj.sov.java.JavaClassProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * A Java class, read from its class block (the Hjava_lang_Class structure, whose obj member holds
 * name, superclass, loader, access flags, fields and methods).
 */
public class JavaClassProxyImpl implements JavaClassProxy {

	/** the class block; FieldIterator reads its fields through it */
	DataObject myDataObject;
	AddressSpaceProxy context;

	public JavaClassProxyImpl(long classBlockAddress, AddressSpaceProxy context) throws CorruptDataException {
		this(new DataObject(null, "Hjava_lang_Class", context), context);
		myDataObject.setAddress(classBlockAddress);
	}

	public JavaClassProxyImpl(DataObject dataObject, AddressSpaceProxy context) {
		this.myDataObject = dataObject;
		this.context = context;
	}

	/**
	 * @return the address of the class block
	 */
	public long getCBAddress() {
		return myDataObject.getAddress();
	}

	private CorruptDataException corrupt(MemoryAccessException e) {
		return new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
	}

	public String getName() throws CorruptDataException {
		try {
			return myDataObject.getReader().getString("obj.name");
		} catch (MemoryAccessException e) {
			throw corrupt(e);
		}
	}

	public boolean isArray() throws CorruptDataException {
		return getName().startsWith("[");
	}

	/**
	 * @return the class of the elements: a primitive class or primitive array class from the
	 * runtime's tables, or a class found by name through this class's loader
	 */
	public JavaClassProxy getComponentType() throws IllegalArgumentException, CorruptDataException {
		String name = getName();
		if (!name.startsWith("[")) {
			throw new IllegalArgumentException(name + " is not an array class");
		}
		String component = name.substring(1);
		JavaRuntimeProxyImpl runtime = (JavaRuntimeProxyImpl) context.getJavaRuntimeProxy();
		try {
			if (component.length() == 1) {
				return new JavaClassProxyImpl(runtime.getPrimitiveClass(component.charAt(0)), context);
			}
			if (component.length() == 2 && component.charAt(0) == '[') {
				return new JavaClassProxyImpl(runtime.getPrimitiveArray(component.charAt(1)), context);
			}
		} catch (MemoryAccessException e) {
			throw corrupt(e);
		}
		if (component.startsWith("L") && component.endsWith(";")) {
			component = component.substring(1, component.length() - 1);
		}
		JavaClassLoaderProxy loader = getClassLoader();
		return loader == null ? null : loader.findClass(component);
	}

	public JavaClassProxy getSuperclass() throws CorruptDataException {
		try {
			long superclass = myDataObject.getReader().getlong("obj.(Long)superclass");
			return superclass == 0 ? null : new JavaClassProxyImpl(superclass, context);
		} catch (MemoryAccessException e) {
			throw corrupt(e);
		}
	}

	public JavaClassLoaderProxy getClassLoader() throws CorruptDataException {
		try {
			long loader = myDataObject.getReader().getlong("obj.(Long)loader");
			return ((JavaRuntimeProxyImpl) context.getJavaRuntimeProxy()).findClassLoader(loader);
		} catch (MemoryAccessException e) {
			throw corrupt(e);
		}
	}

	public int getModifiers() throws CorruptDataException {
		try {
			return myDataObject.getReader().getshort("obj.access");
		} catch (MemoryAccessException e) {
			throw corrupt(e);
		}
	}

	public ImagePointerProxy getID() {
		return new ImagePointerProxy(getCBAddress(), context);
	}

	/**
	 * @return the declared fields, read from the fields array of the class block
	 */
	public Iterator getDeclaredFields() {
		Vector fields = new Vector();
		try {
			int count = myDataObject.getReader().getshort("obj.fields_count");
			long address = myDataObject.getMemberAddress("obj.fields");
			long size = context.getDescriptor("fieldblock").getByteSize();
			for (int i = 0; i < count; i++) {
				fields.add(new JavaFieldProxyImpl(address + i * size, context));
			}
		} catch (CorruptDataException e) {
			fields.add(e.getCorruptData());
		} catch (MemoryAccessException e) {
			fields.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
		return fields.iterator();
	}

	/**
	 * @return the declared methods, read from the methods array of the class block; a method with
	 * compiled code comes from the runtime's table of compiled methods, which knows its code
	 */
	public Iterator getDeclaredMethods() {
		Vector methods = new Vector();
		try {
			int count = myDataObject.getReader().getshort("obj.methods_count");
			long address = myDataObject.getReader().getlong("obj.(Long)methods");
			long size = context.getDescriptor("methodblock").getByteSize();
			Map compiled = ((JavaRuntimeProxyImpl) context.getJavaRuntimeProxy()).getJITCompiledMethods();
			for (int i = 0; i < count; i++) {
				Object method = compiled.get(String.valueOf(address + i * size));
				methods.add(method instanceof JavaMethodProxyImpl ? method : new JavaMethodProxyImpl(address + i * size, context));
			}
		} catch (CorruptDataException e) {
			methods.add(e.getCorruptData());
		} catch (MemoryAccessException e) {
			methods.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
		return methods.iterator();
	}

	/**
	 * @return the interfaces, read from the array of class block pointers of the class block
	 */
	public Iterator getInterfaces() {
		Vector interfaces = new Vector();
		try {
			int count = myDataObject.getReader().getshort("obj.implements_count");
			long address = myDataObject.getReader().getlong("obj.(Long)implements");
			for (int i = 0; i < count; i++) {
				interfaces.add(new JavaClassProxyImpl(context.readPointer(address + i * context.getWordLength().size), context));
			}
		} catch (CorruptDataException e) {
			interfaces.add(e.getCorruptData());
		} catch (MemoryAccessException e) {
			interfaces.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
		return interfaces.iterator();
	}

	/**
	 * The constant pool references and references of a class are not read from the class block:
	 * these iterators are empty.
	 */
	public Iterator getConstantPoolReferences() {
		return new NullIterator();
	}

	public Iterator getReferences() {
		return new NullIterator();
	}

	/**
	 * @return the class object (the class block is the object of the class)
	 */
	public JavaObjectProxy getObject() throws CorruptDataException {
		try {
			return JavaObjectProxyImpl.getInstance(getCBAddress(), context);
		} catch (MemoryAccessException e) {
			throw corrupt(e);
		}
	}

	public int hashCode() {
		return myDataObject.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof JavaClassEffigy) {
			obj = ((JavaClassEffigy) obj).getProxy();
		}
		return obj instanceof JavaClassProxyImpl && ((JavaClassProxyImpl) obj).myDataObject.equals(myDataObject);
	}
}
