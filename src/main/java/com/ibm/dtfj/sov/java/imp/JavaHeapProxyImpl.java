/*
 * Models one Java heap in a dump as a named address range, and walks the objects and memory
 * sections in it. getObjects picks one of two iterators. SovHeapIterator steps chunk by chunk from
 * base to limit for an ordinary heap. SovSystemHeapIterator handles the system heap, marked by
 * base -1: it starts at the current extent and follows prev links backwards. Both advance by the
 * chunk length HeapChunk.olinkLen reports, skip the linking word before each object, and return
 * corrupt-data objects in place of elements they cannot read. getSections reports sections in the
 * same two ways, and SovSystemHeapSections builds its list eagerly.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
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
import com.ibm.dtfj.sov.imp.JavaHeapEffigy;
import com.ibm.dtfj.sov.java.JavaHeapProxy;

import java.util.Iterator;
import java.util.Vector;

public class JavaHeapProxyImpl implements JavaHeapProxy {
    private String name; // heap name
	/**
	 * A base of -1 marks the system heap; getObjects and getGCType both branch on it.
	 */
	private long base; // heap base
	private long limit; // heap limit
	private static final String GC_TYPE = "Mark, Sweep & Compact";
	private AddressSpaceProxy context;
	/**
	 * The runtime's reader, from which the system heap classes read the first extent and the
	 * system_heap_next bound.
	 */
	private StructuredDataLocator reader;
	private JavaRuntimeProxyImpl jvmProxy;
	
    /**
     * Constructor.
     */
    public JavaHeapProxyImpl(String name, long base, long top, AddressSpaceProxy context, JavaRuntimeProxyImpl jvmProxy) {
        this.name = name;
        this.base = base;
        this.limit = top;
        this.context = context;
        this.jvmProxy = jvmProxy;
        this.reader = jvmProxy.getReader();
    }
    
	public String getName()
	{
		return name;
	}
	
	public long getBase()
	{
		return base;
	}
	
	public long getLimit()
	{
		return limit;
	}

	/**
	 * Returns an iterator of all the java heap objects if lockedOnly is false. 
	 * Returns an iterator of locked objects only if lockedOnly is true.
	 */
	public Iterator getObjects(boolean lockedOnly)
	{      
        try {
        	if (base != -1) {
        		// Only the ordinary-heap iterator uses base and limit; the system heap iterator
        		// finds its bounds from runtime data.
        		return new SovHeapIterator(base, limit, context, lockedOnly);   
        	} else {
            // System class heap.
        		return new SovSystemHeapIterator(context, lockedOnly);
        	}
        } catch (CorruptDataException e) 
        {
            // A failure while positioning on the first object yields a one-element iterator over
            // the corrupt data, so callers still get an iterator.
            Vector sovSystemObjects = new Vector();
            sovSystemObjects.add(e.getCorruptData());
            return sovSystemObjects.iterator();
        }
	}

    /**
     * Invariant: currentAddress is the chunk next() will return, or at or past heapLimit once the
     * walk is over.
     */
    private class SovHeapIterator implements Iterator {
        private long currentAddress, heapLimit;
        private AddressSpaceProxy svhContext;
        private boolean lockedOnly;
        
        SovHeapIterator(long heapBase, long heapLimit, AddressSpaceProxy context, boolean lockedOnly) throws CorruptDataException {
            this.currentAddress = heapBase;
            this.heapLimit = heapLimit;
            svhContext = context;
            this.lockedOnly = lockedOnly;
            // Positions on the first matching chunk before any hasNext call.
            findNextObject();
        }
        
        private void findNextObject() throws CorruptDataException {
            // Stops at the first chunk that is an object and, when lockedOnly is set, is also
            // locked; otherwise it runs until currentAddress reaches heapLimit.
            while (currentAddress < heapLimit) {
                if(!HeapChunk.isObject(currentAddress, svhContext)) {
                    getNextChunk();
                } else if (!lockedOnly) {
                    break;
                } else if (HeapChunk.isLocked(currentAddress, svhContext)) {
                    break;
                } else {
                    getNextChunk();
                }
            }
        }
        
        private void getNextChunk() throws CorruptDataException{
            long olinkLen;
            try {
                olinkLen = HeapChunk.olinkLen(currentAddress, svhContext);
            } catch (CorruptDataException e) {
                // Unreadable chunk length: stop iterating this heap
                currentAddress = heapLimit + 1;
                // The walk is ended before rethrowing, so the failing call is the last one with
                // work to do.
                throw e;
            }
            // An olink length of -1 or 0 moves past heapLimit, which makes hasNext false and ends
            // the walk.
            if (olinkLen <= 0) {
                // Invalid chunk length: stop iterating this heap
                currentAddress = heapLimit + 1;
            } else {
                // E.g. a chunk at 0x1000 with length 0x20 moves the walk to 0x1020.
                currentAddress += olinkLen;
            }
        }
        
        public boolean hasNext() {
            return (currentAddress < heapLimit);
        }
        
        public Object next() {
            
            if (hasNext()) {
                try {
                    // The current chunk is saved first because advancing happens before the object
                    // is built.
                    long tmpAddress = currentAddress;
                    getNextChunk();
                    findNextObject();
                    // skip over the linking pointer word that precedes the object
                    JavaObjectProxyImpl ho = JavaObjectProxyImpl.getInstance(tmpAddress + svhContext.getWordLength().size, svhContext, true);
                    return ho;
                } catch (MemoryAccessException e) {
                    // Read errors come back as CorruptDataImpl elements instead of being thrown; a
                    // failing getNextChunk has already pushed the walk past the limit.
                    return new CorruptDataImpl(e.getPointer(), e.getMessage());
                } catch (CorruptDataException e) {
                    return e.getCorruptData();
                }
            }
            else {
                // Past the end, next returns null rather than throwing.
                return null;
            }
        }
        
        public void remove() {
            throw new UnsupportedOperationException(); 
        }
    }
    
    /**
     * Uses a finished flag instead of an address test because extents are visited in turn, each
     * with its own base and limit.
     */
    private class SovSystemHeapIterator implements Iterator {
        private long currentAddress, heapLimit, currentExtent;
        private AddressSpaceProxy sshContext;
        private DataObject heapExtentInfoDO;
        private StructuredDataLocator heapExtentInfoReader;
        boolean lockedOnly, finished;
        
        SovSystemHeapIterator(AddressSpaceProxy context, boolean lockedOnly) throws CorruptDataException {
            finished = false;
            sshContext = context;
            this.lockedOnly = lockedOnly;
            try {
                heapExtentInfoDO = new DataObject(null, "heap_extent_info" , sshContext);
                // The walk starts at the current extent named in the runtime's st_jab data.
                currentExtent = reader.getLong("facade.st.(STGlobal*)dataP.st_jab.(Long)system_heap_this_extent");
                heapExtentInfoDO.setAddress(currentExtent);
                heapExtentInfoReader = heapExtentInfoDO.getReader();
                currentAddress = heapExtentInfoReader.getLong("(Long)base");
                // The first extent is bounded by system_heap_next; later extents use their own
                // limit field in nextExtent.
                heapLimit = reader.getLong("facade.st.(STGlobal*)dataP.st_jab.(Long)system_heap_next");
                findNextObject();
            } catch (MemoryAccessException e) {
                // Memory read errors are rethrown as CorruptDataException, which getObjects turns
                // into a one-element iterator.
                throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
            }
        }
        
        private void findNextObject() throws CorruptDataException {
            // With lockedOnly false nothing is skipped, and unlike SovHeapIterator no isObject
            // test is made.
            while ((!finished) && (lockedOnly) && (!HeapChunk.isLocked(currentAddress, sshContext))) {
                getNextChunk();
            }
        }
        
        private void getNextChunk() throws CorruptDataException{
            // Stepping to or past heapLimit, or a chunk without length, moves the walk to the
            // previous extent.
            long olinkLen;
            try {
                olinkLen = HeapChunk.olinkLen(currentAddress, sshContext);
            } catch (CorruptDataException e) {
                finished = true;
                throw e;
            }
            // The length is added before the check, so a zero or negative length, or stepping to
            // or past heapLimit, hands over to nextExtent.
            currentAddress += olinkLen;
            if (olinkLen <= 0 || currentAddress >= heapLimit) {
                nextExtent();
            }
        }
        
        public boolean hasNext() {
            return (!finished);
        }
        
        /**
         * A prev link above zero moves to that extent's base and limit; otherwise the walk
         * finishes.
         */
        private void nextExtent() throws CorruptDataException {
            long previousExtent = 0L;
            try {
                previousExtent = heapExtentInfoReader.getLong("(Long)prev");
                if (previousExtent > 0) {
                    currentExtent = previousExtent;
                    heapExtentInfoDO.setAddress(currentExtent);
                    currentAddress = heapExtentInfoReader.getLong("(Long)base");
                    heapLimit = heapExtentInfoReader.getLong("(Long)limit");
                } else {
                    heapLimit = 0L;
                    // Setting address 1 above limit 0 leaves no range to walk once finished.
                    currentAddress = 1L;
                    finished = true;
                }
            } catch (MemoryAccessException m) {
                finished = true;
                throw new CorruptDataException(new CorruptDataImpl(m.getPointer(), m.getMessage()));
            }
        }
        
        public Object next() {   
            if (hasNext()) {
                // Advance past the collectors linking pointers before we create an object.
                long objectAddress = currentAddress + sshContext.getWordLength().size;
                try {
                    // The walk moves on before the object is read, so a chunk that can't be read
                    // is passed over.
                    getNextChunk();
                    findNextObject();
                    // The object is built from the saved address, one word past the chunk start.
                    return JavaObjectProxyImpl.getInstance(objectAddress, sshContext, false);
                } catch (MemoryAccessException e) {
                    return new CorruptDataImpl(e.getPointer(), e.getMessage());
                } catch (CorruptDataException e) {
                    return e.getCorruptData();
                }
            } else {
                return null;
            }
        }
        
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

	/**
	 * Returns an iterator of objects in the java heap. 
	 */
	public Iterator getObjects()
	{
		// Unfiltered walk, the same as getObjects(false).
		return getObjects(false);
	}
	
	/**
	 * Returns an iterator of locked objects only.
	 */
	public Iterator getLockedObjects()
	{
		// Filtered walk that returns only chunks HeapChunk reports as locked.
		return getObjects(true);
	}
	
    public Iterator getSections() {
        // Any name other than the two listed is treated as the system heap and walked extent by
        // extent.
        if ( !name.equals("Middleware Heap") 
          && !name.equals("Transient Heap") ) {
            return getSHSections();
        } else {
            return getTHandMHSections();
        }        
     }

	/**
	 * Handles only Java System Heaps (Shared Heaps).
	 * 
	 * @return iterator over a system heap's sections.
	 */
	public Iterator getSHSections() {
		// The sections are all collected in the constructor; the iterator just replays them.
		SovSystemHeapSections sshSections = new SovSystemHeapSections(context);
		return sshSections.getSHSections();
	}
	
	/**
	 * Handles Transient and Middleware Heaps.
	 * @return iterator over a TH or MH's sections.
	 */
	public Iterator getTHandMHSections() {
	    ImagePointerProxy basePointer = new ImagePointerProxy(base, context);
	    ImagePointer myBasePointer = (ImagePointerEffigy) Effigy.create(
				"ImagePointerEffigy", basePointer, context,
				context.getPlatformName());
	    // E.g. base 0x10000000 and limit 0x10400000 give one section of 0x400000 bytes.
	    long size = limit - base;
	    Vector mySections = new Vector();
	    mySections.add(new ImageSectionImpl(myBasePointer, size, name, false, false, false, false));
	    return mySections.iterator();
    }
	
	/**
	 * Builds one section per system heap extent, current extent first, then each prev extent in
	 * turn.
	 */
	private class SovSystemHeapSections {
		private long currentAddress, heapLimit, currentExtent;
		private Vector sections = new Vector();
		private AddressSpaceProxy sshContext;
		private DataObject heapExtentInfoDO;
		private StructuredDataLocator heapExtentInfoReader;
		boolean lockedOnly, finished;
        
        SovSystemHeapSections(AddressSpaceProxy context) {
            finished = false;
            sshContext = context;
            lockedOnly = true;
            try {
                heapExtentInfoDO = new DataObject(null, "heap_extent_info" , sshContext);
                currentExtent = reader.getLong("facade.st.(STGlobal*)dataP.st_jab.(Long)system_heap_this_extent");
                heapExtentInfoDO.setAddress(currentExtent);
                heapExtentInfoReader = heapExtentInfoDO.getReader();
                currentAddress = heapExtentInfoReader.getLong("(Long)base");
                heapLimit = reader.getLong("facade.st.(STGlobal*)dataP.st_jab.(Long)system_heap_next");
                ImagePointerProxy basePointerProxy = new ImagePointerProxy(currentAddress, context);
                ImagePointer myBasePointer = (ImagePointerEffigy) Effigy.create(
              "ImagePointerEffigy", basePointerProxy, sshContext,
              sshContext.getPlatformName());                
                // The first section runs from the current extent's base up to system_heap_next.
                sections.add(new ImageSectionImpl(myBasePointer, heapLimit - currentAddress, null, false, false, false, false));
                // nextExtent sets finished both at the end of the chain and on a read error.
                while (!finished) {
                    nextExtent();
                }
            } catch (CorruptDataException e) {
                // A failure appends corrupt data after the sections already collected, so earlier
                // extents are still reported.
                sections.add(e.getCorruptData());
            } catch (MemoryAccessException e) {
                sections.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
            }
        }
        
        private void nextExtent() throws CorruptDataException {
            long previousExtent = 0L;
            try {
                previousExtent = heapExtentInfoReader.getLong("(Long)prev");
                // Each earlier extent adds a section from its base to its own limit.
                if (previousExtent > 0) {
                    currentExtent = previousExtent;
                    heapExtentInfoDO.setAddress(currentExtent);
                    currentAddress = heapExtentInfoReader.getLong("(Long)base");
                    heapLimit = heapExtentInfoReader.getLong("(Long)limit");
                    ImagePointerProxy basePointerProxy = new ImagePointerProxy(currentAddress, context);
                    ImagePointer myBasePointer = (ImagePointerEffigy) Effigy.create(
                  "ImagePointerEffigy", basePointerProxy, sshContext,
                  sshContext.getPlatformName());
                    sections.add(new ImageSectionImpl(myBasePointer, heapLimit - currentAddress, null, false, false, false, false));
                } else {
                    heapLimit = 0L;
                    currentAddress = 1L;
                    finished = true;
                }
            } catch (MemoryAccessException m) {
                finished = true;
                throw new CorruptDataException(new CorruptDataImpl(m.getPointer(), m.getMessage()));
            }
        }

		public Iterator getSHSections() {
			return sections.iterator();
		}

	};
	
	public String getGCType()
	{
		// Ordinary heaps report the fixed collector type; the system heap reports "NONE".
		if(base != -1){
			return GC_TYPE;
		}
		return "NONE";
	}

	public boolean equals(Object obj) {
		JavaHeapProxyImpl objProxy = null;
		if (obj instanceof JavaHeapEffigy) {
			objProxy = (JavaHeapProxyImpl)((JavaHeapEffigy)obj).getProxy();
		}
		else {
			if (obj instanceof JavaHeapProxyImpl) {
				objProxy = (JavaHeapProxyImpl)obj;
			}
			else {
				return false;
			}
		}
		// Heaps match on address space and base alone; name and limit are not compared.
		return (context.equals(objProxy.context) && (base == objProxy.base));
}

public int hashCode() {
	// The cast keeps only the low 32 bits of base, consistent with equals comparing context and
	// base.
	return context.hashCode() ^ (int) base;
}
}
