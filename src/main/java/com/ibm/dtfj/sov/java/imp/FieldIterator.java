package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;

import java.util.Iterator;

/** 
 * An iterator over the fields of a JavaObjectProxyImpl, or over the static
 * fields of a JavaClassProxyImpl.
 * 
 */
class FieldIterator implements Iterator 
{
	/** The real object */
	private final JavaObjectProxyImpl impl;

	/** the number of the next field to be returned. */
	private int currentFieldNo = 0;
	/** Total number of fields to return for the current ClassBlock */
	private long maxFields;
	/** Address of the current FieldBlock */
	private long fieldBlockAddress;
	/** A DataObject of Hjava_lang_Class reused while walking up the superclasses */
	private DataObject superClassBlockDO = null;
	/** A DataObject of the current class */
	private DataObject currentClassBlockDO = null;
	/** If this flag is true,  only static fields will be returned */
	private boolean staticsOnly = false;
	/** the AddressSpaceProxy */
	private AddressSpaceProxy context;
	/** sizeof(FieldBlock) */
	private static int fieldBlockSize = -1;
	
	/**
	 * A normal constructor
	 * 
	 * @param impl The JavaObjectProxyImpl whose fields are to be iterated over.
	 * @throws CorruptDataException if a problem is encountered accessing process memory
	 */
	FieldIterator(JavaObjectProxyImpl impl) throws CorruptDataException {
		// The same field walk serves both constructors; only this one keeps impl, which next()
		// needs for the object's data address and shared class id.
		this.impl = impl;
		this.context = impl.getContext();
		// read the number of fields and address of first field
		try {
			// One Hjava_lang_Class DataObject is reused and re-addressed for every superclass, so
			// it is created once per iterator.
			if (superClassBlockDO == null) {
				superClassBlockDO = new DataObject(null, "Hjava_lang_Class", context);
			}
			// The FieldBlock size is static and read from the descriptor only once for all
			// iterators; -1 means it has not been read yet.
			if (fieldBlockSize == -1) {
				fieldBlockSize = context.getDescriptor("fieldblock").getByteSize();
			}
			// fields_count is read as a short. A value of zero or below makes hasNext move
			// straight on to the superclass.
			maxFields = this.impl.classBlockDO.getReader().getShort("obj.fields_count").shortValue();
			fieldBlockAddress = this.impl.classBlockDO.getMemberAddress("obj.fields");

		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
		// The superclass walk in getSuperClass starts from this class block.
		currentClassBlockDO = this.impl.classBlockDO;
	}
	
	/**
	 * An alternative constructor for use with static fields in JavaClassProxyImpl
	 * 	 
	 * @param javaClassProxyImpl The JavaClassProxyImpl whose statics are to be iterated over.
	 * @throws CorruptDataException if a problem is encountered accessing process memory
	 */
	public FieldIterator(JavaClassProxyImpl javaClassProxyImpl) throws CorruptDataException {
		this.impl = null;
		currentClassBlockDO = javaClassProxyImpl.myDataObject;
		context = javaClassProxyImpl.context;
		// read the number of fields and the address of the first field
		try {
			if (superClassBlockDO == null)
				superClassBlockDO = new DataObject(null, "Hjava_lang_Class", context);
			if (fieldBlockSize == -1)
				fieldBlockSize = context.getDescriptor("fieldblock").getByteSize();
			maxFields = currentClassBlockDO.getReader().getShort("obj.fields_count").shortValue();
			fieldBlockAddress = currentClassBlockDO.getMemberAddress("obj.fields");
			// Set only after the reads succeed. The statics walk also climbs superclasses, because
			// hasNext calls getSuperClass in both modes.
			staticsOnly = true;
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
	}
	
	/**
	 * Update fields from super class ClassBlock
	 * 
	 * @return true if a superclass was found, false otherwise
	 *  (in which case iteration should terminate).
	 */
	private boolean getSuperClass() {
		long superClassBlockAddress = 0L;
		try {
			// Read failures end the iteration instead of throwing, because hasNext cannot throw
			// checked exceptions.
			superClassBlockAddress  = currentClassBlockDO.getReader().getLong("obj.(Long)superclass");
		} catch (CorruptDataException e1) {
			return false; // end iteration
		} catch (MemoryAccessException e) {
			return false; // end iteration
		}
		
		if (superClassBlockAddress == 0L) {
			return false; // end iteration
		}
		// After the first step currentClassBlockDO and superClassBlockDO are the same object, so
		// each step overwrites the previous class's address.
		superClassBlockDO.setAddress(superClassBlockAddress);
		currentClassBlockDO = superClassBlockDO;
		try {	
			maxFields = superClassBlockDO.getReader().getShort("obj.fields_count").shortValue();
			fieldBlockAddress = superClassBlockDO.getMemberAddress("obj.fields");
			// The field number is reset only after both reads succeed, so a failed read leaves the
			// old count in place.
			currentFieldNo = 0;
			return true;						
		} catch (MemoryAccessException ex) {
			return false; // end iteration
		} catch (CorruptDataException ex) {
			return false; // end iteration
		}
	}
	
	/**
	 * Are there more fields to return?
	 */
	public boolean hasNext() {	
		// Loops through fields and then superclasses until a field can be returned or the chain
		// ends. Classes with no fields are passed over.
		while (true)
		if (currentFieldNo >= maxFields) {
			if (getSuperClass()) {
				continue;
			} else {
				return false;
			}			
		} else {
			if (!staticsOnly)
				return true;;

			// skip over non-static fields
			try {
				// In statics mode each non-static block is skipped by advancing one
				// fieldBlockSize.
				if (ObjectFieldProxyImpl.isStatic( 
						fieldBlockAddress, context)) {
					return true;
				} 
			} catch (MemoryAccessException e) {
				return false;
			} catch (CorruptDataException e) {
				return false;
			}
			
			fieldBlockAddress += fieldBlockSize;
			currentFieldNo++;
		}
	}
	
	/**
	 * Returns the next field.
	 * @return an ObjectFieldProxyImpl object, or null if no more are available
	 */
	public Object next() {
		try {
			if (hasNext()) {
				
				// The address is kept before advancing, so the next hasNext starts at the
				// following block.
				final long currentFieldBlockAddress = fieldBlockAddress;
				fieldBlockAddress += fieldBlockSize;
				currentFieldNo++;
				// Static fields have no owning instance, so 0 is passed for the data address and
				// the shared class id.
				if (staticsOnly)
					return new ObjectFieldProxyImpl(currentFieldBlockAddress,
						0, 0, context);
				else 
					return new ObjectFieldProxyImpl(currentFieldBlockAddress,
							impl.getDataAddress(), impl.sharedClassId, context);

			} else {
				return null; // end iteration
			}
		} catch (MemoryAccessException e) {
			// Failures are returned as the element rather than thrown, so callers must check the
			// element's type.
			return new CorruptDataImpl(e.getPointer(), e.toString());
		} catch (CorruptDataException e) {			
			return e.getCorruptData();
		}
	}
	
	/**
	 * Unsupported - throws UnsupportedOperationException.
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
