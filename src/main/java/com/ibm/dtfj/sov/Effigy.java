/*
 * Represents a platform-specific view of a dump structure: an Effigy holds a StructuredObject
 * located in an AddressSpaceProxy and reads its members by name through that object's reader. The
 * static create methods build Effigy subclasses reflectively from a short or fully qualified class
 * name. One uses a proxy object, one an address with the class's static MaptoLocator string, and
 * one an owner object with an optional mapto. Subclasses therefore need a public constructor of
 * the matching (proxy or DataObject, AddressSpaceProxy) shape. Every create shares the static
 * packageNameDot prefix when it resolves class names.
 */
package com.ibm.dtfj.sov;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.DescriptorMember;
import com.ibm.dtfj.sov.data.StructuredObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

public class Effigy {

	/**
	 * Shared, mutable prefix used by every factory; it starts set, so setPackageName only
	 * recomputes it if something has reset it to null.
	 */
	public static String packageNameDot = "com.ibm.dtfj.";
	protected StructuredObject myStructuredObject = null;
	protected AddressSpaceProxy context = null;
	
	public Effigy(StructuredObject structuredObject, AddressSpaceProxy context) {
		myStructuredObject = structuredObject;
		this.context = context;
		setPackageName();
	}
	
	/**
	 * Leaves myStructuredObject null, so getDataObject returns null for effigies built this way.
	 */
	public Effigy(AddressSpaceProxy context) {
		this.context = context;
		setPackageName();
	}

	private void setPackageName() {
		if (packageNameDot == null) {
			packageNameDot = this.getClass().getPackage().getName();
			// Keeps everything before "sov", e.g. package "com.ibm.dtfj.sov" gives
			// "com.ibm.dtfj.".
			packageNameDot = packageNameDot.substring(0, packageNameDot.indexOf("sov"));
		}
	}

	public StructuredObject getDataObject() {
		return myStructuredObject;
	}
	
	/**
	 * A null proxy yields null, and every reflective failure, including an exception thrown by the
	 * subclass constructor, is rethrown as RuntimeException.
	 */
	public static Effigy create(String effigyName, Object proxy, AddressSpaceProxy context, String platform) {
		if (proxy == null) return null;
		// Dropping the package means getFullEffigyName always sees a short name, so the class is
		// always taken from the given platform's package.
		int lastDotPos = effigyName.lastIndexOf('.');
		if (lastDotPos != -1) {
			// throw away the package part
			effigyName = effigyName.substring(lastDotPos + 1);
		}
		try {
			Class effigyClass = Class.forName(getFullEffigyName(effigyName, platform));
			Class[] parmtypes = new Class[2];
			
			parmtypes[0] = null;
			Class proxyClass = proxy.getClass();
			// The constructor's first parameter type is the proxy's class if its name ends in
			// "Proxy", otherwise the first interface it implements whose name ends in "Proxy".
			if (!proxyClass.getName().endsWith("Proxy")) {
				Class[] proxyInterfaces = proxyClass.getInterfaces();
				for (int i = 0; i < proxyInterfaces.length; i++) {
					if (proxyInterfaces[i].getName().endsWith("Proxy")) {
						parmtypes[0] = proxyInterfaces[i];
						break;
					}
				}
			} else {
				parmtypes[0] = proxyClass;
			}
			parmtypes[1] = Class.forName(packageNameDot + "sov.image.AddressSpaceProxy");
			Constructor cstr = effigyClass.getConstructor(parmtypes);
			Object[] arglist = new Object[2];
			arglist[0] = proxy;
			arglist[1] = context;
			Object result = cstr.newInstance(arglist);
			return (Effigy)result;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unboxing helper: a null address gives null, otherwise the long overload runs.
	 */
	public static Effigy create(String effigyName, Long address, AddressSpaceProxy context, String platform) throws CorruptDataException {
		if (address == null) return null;
		return create(effigyName, address.longValue(), context, platform);
	}
	
	public static Effigy create(String effigyName, long address, AddressSpaceProxy context, String platform) throws CorruptDataException {
		// Address zero is treated as "no object" and yields null without loading any class.
		if (address == 0) return null;
		try {
			Class eclass = Class.forName(getFullEffigyName(effigyName, platform));
			// Requires a public static String field MaptoLocator on the effigy class; without it
			// NoSuchFieldException becomes RuntimeException.
			Field field = eclass.getField("MaptoLocator");
			String mapTo = (String)field.get(null);
			// The DataObject has no owner and is pinned to the given address before the effigy
			// constructor sees it.
			DataObject returnDO = new DataObject(null, mapTo, context);
			returnDO.setAddress(address);
			Class[] parmtypes = new Class[2];
			parmtypes[0] = Class.forName(packageNameDot + "sov.data.DataObject");
			parmtypes[1] = Class.forName(packageNameDot + "sov.image.AddressSpaceProxy");
			Constructor cstr = eclass.getConstructor(parmtypes);
			Object[] arglist = new Object[2];
			arglist[0] = returnDO;
			arglist[1] = context;
			Object result = cstr.newInstance(arglist);
			return (Effigy)result;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			// A CorruptDataException thrown by the effigy constructor is unwrapped and rethrown as
			// itself, so callers can handle it as corrupt data; any other cause becomes
			// RuntimeException.
			if(e.getCause() instanceof CorruptDataException) {
				throw (CorruptDataException)e.getCause();
			}
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}	

	/**
	 * Builds the DataObject from an owner and mapto but sets no address, so callers such as a list
	 * iterator set it afterwards; constructor failures, corrupt data included, all become
	 * RuntimeException here.
	 */
	public static Effigy create(String effigyName, Object owner, AddressSpaceProxy context, String mapto, String platform) throws CorruptDataException {
		try {
			Class eclass = Class.forName(getFullEffigyName(effigyName, platform));
			// A null or empty mapto falls back to the class's MaptoLocator; if the class has none,
			// mapto keeps its null or empty value.
			if (mapto == null || mapto.length() == 0) {
				try {
					Field maptoField = eclass.getField("MaptoLocator");
					mapto = (String)maptoField.get(null);
				} catch (NoSuchFieldException e) {
					// no mapto defined for this class
				}
			} 
			DataObject effigyDataObject = new DataObject(owner, mapto, context);

			Class[] parmtypes = new Class[2];
			parmtypes[0] = Class.forName(packageNameDot + "sov.data.DataObject");
			parmtypes[1] = Class.forName(packageNameDot + "sov.image.AddressSpaceProxy");
			Constructor cstr = eclass.getConstructor(parmtypes);
			Object[] arglist = new Object[2];
			arglist[0] = effigyDataObject;
			arglist[1] = context;
			Effigy newEffigy = (Effigy)cstr.newInstance(arglist);

			return newEffigy;

		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * If no "." is found in effigyName, it is treated as a short name and the package name for the current platform is added.
	 */
	private static String getFullEffigyName(String effigyName, String platform) {
		String fullEffigyName = null;
		// A dotted name is used as is; otherwise, e.g. "Thread" on platform "p", the result is
		// "com.ibm.dtfj.sov.imp.p.Thread".
		if (effigyName.indexOf('.') != -1) {
			fullEffigyName = effigyName;
		} else {
			fullEffigyName = packageNameDot + "sov.imp." + platform + "." + effigyName;
		}
		return fullEffigyName;
	}
	private static void throwInstantiationException(String effigyName, Exception e)
		throws InstantiationException
		{
			InstantiationException x = new InstantiationException("Creating class " + effigyName + ": " + e.toString());
			x.setStackTrace(e.getStackTrace());
			throw x;
		}

		/**
		 * Member names and members come from the structured object's descriptor, so both need a
		 * non-null myStructuredObject.
		 */
		public Iterator getMemberNames() {
		return myStructuredObject.getDescriptor().getMemberNames();
	}

		public DescriptorMember getMember(String name) {
		return myStructuredObject.getDescriptor().getMember(name);
	}
	/**
	 * @return address of the underlying structured object
	 */
	public long getEffigyAddress() {
		return myStructuredObject.getAddress();
	}
	/**
	 * Each typed getter reads the named member through the structured object's reader, and memory
	 * or corruption failures propagate unchanged.
	 */
	public String getString(String memberName) throws CorruptDataException, MemoryAccessException {
		return myStructuredObject.getReader().getString(memberName);
	}
	public long getLong(String memberName) throws CorruptDataException, MemoryAccessException {
		return myStructuredObject.getReader().getLong(memberName);
	}
	public int getInteger(String memberName) throws MemoryAccessException, CorruptDataException {
		return myStructuredObject.getReader().getInteger(memberName);
	}
	public char getCharacter(String memberName) throws MemoryAccessException, CorruptDataException {
		return myStructuredObject.getReader().getChar(memberName);
	}
	public byte getByte(String memberName) throws MemoryAccessException, CorruptDataException {
		return myStructuredObject.getReader().getByte(memberName);
	}
	public short getShort(String memberName) throws MemoryAccessException, CorruptDataException {
		return myStructuredObject.getReader().getShort(memberName);
	}
	public float getFloat(String memberName) throws MemoryAccessException, CorruptDataException {
		return myStructuredObject.getReader().getFloat(memberName);
	}
	public double getDouble(String memberName) throws MemoryAccessException, CorruptDataException {
		return myStructuredObject.getReader().getDouble(memberName);
	}
	public boolean getBoolean(String memberName) throws MemoryAccessException, CorruptDataException {
		return myStructuredObject.getReader().getBoolean(memberName);
	}
}
