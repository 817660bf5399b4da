package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.imp.JavaClassLoaderEffigy;
import com.ibm.dtfj.sov.java.JavaClassLoaderProxy;
import com.ibm.dtfj.sov.java.JavaClassProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;
import com.ibm.dtfj.sov.utils.JoinedIterator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Proxy over a ClassLoaderShadow. Loader data is read lazily by getData, and loadedClassesCount ==
 * -1 means it has not been read yet.
 */
public class JavaClassLoaderProxyImpl implements JavaClassLoaderProxy {

	private DataObject myDataObject;

	private AddressSpaceProxy context;

	/** Set by getData */
	private DataObject classLoaderObject = null;
	private JavaObjectProxyImpl classesVectorObject = null;
	private JavaObjectProxyImpl classesArray = null;
	/** Contains the number of elements in the classesArray array */
	private long loadedClassesCount = -1L;

	/**
	 * Create a new JavaClassLoaderProxyImpl from a DataObject referencing
	 * shadow
	 * 
	 * @param dataObject a DataObject refering to ClassLoaderShadow
	 */
	public JavaClassLoaderProxyImpl(DataObject dataObject, AddressSpaceProxy context) {
		myDataObject = dataObject;
		this.context = context;
	}
	
	/** Create a new JavaClassLoaderProxyImpl from an address in memory
	 * @param address an address in memory of the data
	 */
	public JavaClassLoaderProxyImpl(long address, AddressSpaceProxy context) throws CorruptDataException {
		myDataObject = new DataObject(null, "ClassLoaderShadow", context);
		myDataObject.setAddress(address);
		this.context = context;
	}

	/**
	 * Try to get the real object data.
	 * @throws CorruptDataException
	 * @throws MemoryAccessException
	 */
	private void getData(AddressSpaceProxy context) throws CorruptDataException, MemoryAccessException {
		// If this first read fails, loadedClassesCount stays -1 and a later call retries getData.
		long loader_address = myDataObject.getReader().getLong("(Long)loader");
		loadedClassesCount = myDataObject.getReader().getLong("loadedCount");  
		// A zero loader leaves classesArray null, and callers then fall back to the class cache.
		if (loader_address != 0L) {
			classLoaderObject = new DataObject(null, "Hjava_lang_ClassLoader", context);
			classLoaderObject.setAddress(loader_address);
			/** No check for corruption here */
			long vector_address = classLoaderObject.getReader().getLong("obj.(Long)classes");
			classesVectorObject = JavaObjectProxyImpl.getInstance(vector_address, context);

			Iterator fields = classesVectorObject.getFields();
			while (fields.hasNext()) {
				ObjectFieldProxyImpl f = (ObjectFieldProxyImpl) fields.next();
				// The array is taken from the Vector's elementData field. If no such field exists,
				// classesArray stays null.
				if (f.getName().equals("elementData")) {
					long array_address = ((Long) f.getValue()).longValue();
					classesArray = JavaObjectProxyImpl.getInstance(array_address, context);
					return;
				}
			} 
			return;
		}
	}
	
	/** Turn an array class signature into a readable name */
	private String decode(String name) {
		// For example, "[[I" gives "Array of Array of int", and "[Ljava/lang/String;" gives "Array
		// of java/lang/String" once the L and ; are dropped.
		if ( name.charAt(0) != '[' ) {
			return name;
		}
		else {
			StringBuffer buf = new StringBuffer(name.length() + 20);
			int i=0;
			while ( name.charAt(i) == '[' ) {
				i++;
				buf.append("Array of ");
			}
			try {
				switch ( name.charAt(i) ) {
					case 'B' :
						buf.append("byte");
						break;
					case 'C' :
						buf.append("char");
						break;
					case 'D' :
						buf.append("double");
						break;
					case 'F' :
						buf.append("float");
						break;
					case 'I' :
						buf.append("int");
						break;
					case 'J' :
						buf.append("long");
						break;
					case 'L' :
						buf.append(name.substring(i+1, name.length() - 1));
						break;
					case 'S' :
						buf.append("short");
						break;
					case 'Z' :
						buf.append("boolean");
						break;
					default: return name;
					}
				return buf.toString();
				}
			catch (Exception e) {
				return e.toString() + name;
				}
			}
		}
	
	/** Get an iterator for the contents of classes vector object.
	 * 
	 * The vector's array may be larger than the number of loaded classes,
	 * so iteration is bounded by loadedClassesCount.
	 */
	private final class ClassVectorIterator implements Iterator {		

		/** Index of the current entry in the array */
		int currentEntry;
		/** Address held at current entry */
		long currentReference = 0L;
		
		/**
		 * Finds the first non-null entry up front, so hasNext is valid before the first next().
		 */
		ClassVectorIterator() {
			currentEntry = 0;
			findNextReference();
		}
		
		/** Update the index to the next class in the array if possible */
		private void findNextReference() {
			currentReference=0;
			// Bounded by loadedClassesCount rather than the array's length, and null slots are
			// skipped. With 4-byte words, entry 3 is read at the data address + 12.
			while (currentEntry < loadedClassesCount) {
				try {
					currentReference = context.readPointer(classesArray.getDataAddress() + currentEntry*context.getWordLength().size);
					// if null keep going
					if (currentReference == 0) {
						currentEntry++;
					} else {
						return;
					}									
				} catch (MemoryAccessException e) {
					// A read failure jumps past the last entry. currentReference is still 0 here,
					// so hasNext returns false.
					currentEntry = (int)loadedClassesCount;
				}
			}
		}
		
		/** Is there another member in the Vector? */
		public boolean hasNext() {
			return (currentReference != 0);
		}
		/** Get the next member of the Vector, or null if none */
		public Object next() {
			if (hasNext()) {		
				final long currentReferenceAddress = currentReference;
				Object ret;
				{
					try {
						// A class that cannot be built is returned as its CorruptData instead.
						ret = new JavaClassProxyImpl(currentReferenceAddress, context);
					} catch(CorruptDataException e) {
                        ret = e.getCorruptData();
					}                                                                                                                                
				}                 
				// The index moves past the returned entry before searching, or the same entry
				// would be found again.
				currentEntry++;
				findNextReference();
				return ret;
			} else
				return null;
		}
		public void remove() {
			throw new UnsupportedOperationException();
		}		
	}
	
	/** An Iterator for the cache */
	private final class classCacheIterator implements Iterator {

		/** The number of buckets in the hash table */
		private static final int LOADER_CACHE_TABLE_SIZE = 101;
		/** The number of the bucket in which the current address was found */
		private int bucketNumber = 0;
		/** The address of the current bucket in the hash table */
		private long bucketAddress = 0L;
		/** chain of hash cells, a bucket can have a chain of several cells,
		 * each containing a class pointer */
		DataObject classCacheEntryDO;
		/** address of current hash cell */
		private long cceAddress = 0L;
		/** Address held at current bucket/cell */
		private long currentReference = 0L;
		
		public classCacheIterator() throws CorruptDataException, MemoryAccessException {
			classCacheEntryDO = new DataObject(null, "ClassCacheEntry", context);
			// The cache is 101 word-sized bucket pointers starting at utf8_bucket, and each bucket
			// heads a chain of ClassCacheEntry cells.
			bucketAddress = myDataObject.getReader().getLong("cache.(Long)utf8_bucket");
			getNextNonEmptyBucket();
			getNextReference();
		}		
		
		/** Find the next non-empty bucket, starting at the current one;
		 * after this call bucketNumber contains the number of the
		 * non-empty bucket, and cceAddress the address of its first cell.
		 */
		private void getNextNonEmptyBucket() {
			// Seek next non-empty bucket
			while (bucketNumber < LOADER_CACHE_TABLE_SIZE) {
				try {
					// Any read failure ends the whole walk, not just this bucket.
					cceAddress = context.readPointer(bucketAddress);
					if (cceAddress != 0)
						return;
				} catch (MemoryAccessException e) {
					// Just cut out here; ignore all exceptions.
					cceAddress = 0;
					bucketNumber = LOADER_CACHE_TABLE_SIZE;
					currentReference = 0;
					return;
				}
				nextBucket();
			}
		}
		
		/** sets this.bucketNumber to the next bucket in the hash table,
		 * and this.bucketAddress to the address of this bucket.
		 */
		private void  nextBucket() {
			bucketNumber++;
			// For example, with 8-byte words bucket 5 is at the table start + 40.
			bucketAddress += context.getWordLength().size;
		}
		
		/** get the next cell in the hash table
		 * sets cceAddress to the address of the cell.
		 */
		private void getNextCce() throws CorruptDataException, MemoryAccessException {
			// Reads from whatever address classCacheEntryDO currently holds, so it must already
			// point at the current cell, as set in getNextReference.
			cceAddress = classCacheEntryDO.getReader().getLong("(Long)next");
			if (cceAddress != 0) {
				return;
			}
			nextBucket();
			getNextNonEmptyBucket();
		}
		
		/** get the next class pointer in the hash table
		 * sets currentReference to the corresponding address, or sets it to null.
		 */
		private void getNextReference() throws CorruptDataException, MemoryAccessException {
			currentReference = 0;
			// Cells whose cb is 0 are skipped, and the loop stops once bucketNumber reaches the
			// table size.
			while (bucketNumber < LOADER_CACHE_TABLE_SIZE) {
				classCacheEntryDO.setAddress(cceAddress);
				currentReference = classCacheEntryDO.getReader().getLong("(Long)cb");
				if (currentReference == 0) {
					getNextCce();
				} else {
					break;
				}
			}
			return;
		}
		
		/** Is there another class in the hash table? */
		public boolean hasNext() {
			return (currentReference != 0);
		}
		/** Get the next class in the hash table */
		public Object next() {
			// Saved first, because getNextCce and getNextReference overwrite currentReference.
			final long currentReferenceAddress = currentReference;                 
			Object ret;
			try {
				 getNextCce();
				 getNextReference();
				 ret = new JavaClassProxyImpl(currentReferenceAddress, context);                                                                   
            } catch (CorruptDataException e) {  
                ret = e.getCorruptData();
            } catch (MemoryAccessException e) {
                ret = new CorruptDataImpl(e.getPointer(), e.toString());
            }
            return ret;
		}
		public void remove() {
			throw new UnsupportedOperationException();
		}		
	}

	/** Get defined classes. <br>
	 * Uses the classes vector when the loader has one, otherwise the class cache.
	 * 
	 * @return an Iterator over JavaClassProxy objects
	 */
	public Iterator getDefinedClasses() {
		// A failed read is returned as a one-element iterator holding the corrupt data, not
		// thrown.
		if (loadedClassesCount == -1){ // Don't know yet what type it is
			try {
				getData(context);
			} catch (CorruptDataException e) {
				// return an iterator with one entry, the corrupt data
				Vector badvec = new Vector();
				badvec.add(e.getCorruptData());
				return badvec.iterator();
			} catch (MemoryAccessException e) {
				// return an iterator with one entry, the corrupt data
				Vector badvec = new Vector();
				badvec.add(new CorruptDataImpl(e.getPointer(), e.toString()));
				return badvec.iterator();
			}
		}
		// classesArray is null both when the loader is 0 and when no elementData field was found.
		if (classesArray == null) 
			// cached classes
			return this.getCachedClasses(); 
		else 
			return new ClassVectorIterator();
	}

	private HashMap classLoaderHash = null;
	private Vector /* of JavaClassProxyImpl */ prunedPrimitiveArrays;
	
	/**
	 * Find a class by name among the cached classes.
	 * 
	 * @return the class, or null if not found
	 */
	public JavaClassProxy findClass(String className)
     {
     	// The name map is built once, on the first call. Non-class entries and unreadable names
     	// are skipped, and a later class with the same name replaces an earlier one.
     	if (classLoaderHash == null) {
     		Iterator classes = getCachedClasses();
             classLoaderHash = new HashMap();
             while (classes.hasNext()) {
             	Object aclass = classes.next();
             	if (aclass instanceof JavaClassProxy) {
                     try {
						classLoaderHash.put(
								((JavaClassProxy)aclass).
								getName(), aclass);
					} catch (CorruptDataException e) {
						continue;
					}
             	}
             }
     	}
		return (JavaClassProxy)classLoaderHash.get(className);
     }

	/** Copy the runtime's primitive array classes and prune them against
	 * the primitive array classes found in the class cache. <br>
	 * 
	 */
	private void initPrunedPrimitiveArrays()
	 throws CorruptDataException, MemoryAccessException {
		
		// A copy is pruned so the runtime's own Vector is left unchanged.
		prunedPrimitiveArrays = (Vector) ((JavaRuntimeProxyImpl)
            context.getJavaRuntimeProxy()).
             getPrimitiveArrays().clone();
		
		Iterator classes = new classCacheIterator();
		while (classes.hasNext()) {
			Object obj = classes.next();
			try {
				if (obj instanceof JavaClassProxyImpl) {
					JavaClassProxyImpl jcpl = (JavaClassProxyImpl) obj;
					String name = jcpl.getName();
                    // Only two-character names starting with '[', such as "[I", are primitive
                    // array signatures.
                    if (name.charAt(0) != '[')
                       continue;
                    
                    if (name.length() != 2)
                        continue;
                    
                    Iterator primArrays = prunedPrimitiveArrays.iterator();
                    while (primArrays.hasNext()) {
                        JavaClassProxyImpl javaClass = (JavaClassProxyImpl) primArrays.next();
                        if (javaClass.getName().equals(name)) {
                            prunedPrimitiveArrays.remove(obj);
                            // Stop here: the Vector has been modified
                            // under its running iterator.
                            break;
                        }
                    }
				}
			} catch (CorruptDataException e) {
				continue;
			}
		}
   }
	
	/**
	 * Get the cached classes, together with the primitive classes and
	 * pruned primitive array classes when the loader has no classes vector.
	 * 
	 * @return an Iterator
	 */
	public Iterator getCachedClasses() {
		try {
			if (loadedClassesCount == -1) { // Don't know yet what type it is
				getData(context);
			}
			// With a classes vector, only the cache is walked. Otherwise the result is primitive
			// classes, then cached classes, then the pruned primitive arrays, in that order.
			if (classesArray != null) { // array of classes
				return new classCacheIterator();
			}
			else {
                
                if (prunedPrimitiveArrays == null)
                	initPrunedPrimitiveArrays();

                Iterator[] iterators = new Iterator[3];
                iterators[0] = ((JavaRuntimeProxyImpl) context.getJavaRuntimeProxy()).getPrimitiveClasses().iterator();
                iterators[1] = new classCacheIterator(); 
                iterators[2] = prunedPrimitiveArrays.iterator();
                return new JoinedIterator(iterators, 3);
			}
		} catch (CorruptDataException e) {
			// return an iterator with one entry, the corrupt data
			Vector badvec = new Vector();
			badvec.add(e.getCorruptData());
			return badvec.iterator();
		} catch (MemoryAccessException e) {
			// return an iterator with one entry, the corrupt data
			Vector badvec = new Vector();
			badvec.add(new CorruptDataImpl(e.getPointer(), e.toString()));
			return badvec.iterator();
		}
	}
	
	private JavaObjectProxyImpl classLoaderObjectProxy = null;
	/**
	 * Get classloader object
	 * 
	 * @return the classloader object, or null if the loader has no classes vector
	 */
	public JavaObjectProxy getObject() throws CorruptDataException {
		if (loadedClassesCount == -1) { // data not read yet
			try {
				getData(context);
			} catch(MemoryAccessException e) {
                throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
            }
		}
		// Without a classes vector there is no loader object to return.
		if (classesArray == null)
			return null;
		if (classLoaderObjectProxy == null) {
			try {
				classLoaderObjectProxy = JavaObjectProxyImpl.getInstance(classLoaderObject.getAddress(), context);
			}
			catch(MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
			}
		}
		return classLoaderObjectProxy;
	}

	/**
	 * Hashing and equality both go through myDataObject. equals also unwraps a
	 * JavaClassLoaderEffigy to its proxy before comparing.
	 */
	public int hashCode() {
		return myDataObject.hashCode();
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof JavaClassLoaderEffigy) {
			return ((JavaClassLoaderProxyImpl)((JavaClassLoaderEffigy)obj).getProxy()).myDataObject.equals(myDataObject);
		} else {
			if (obj instanceof JavaClassLoaderProxyImpl)
			return ((JavaClassLoaderProxyImpl)obj).myDataObject.equals(myDataObject);
		}
		return false;
	}

	public long getAddress() {
		return myDataObject.getAddress();
	}	
}
