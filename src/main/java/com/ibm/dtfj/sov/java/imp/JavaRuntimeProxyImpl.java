/*
 * Reads a Java runtime's state out of a process image through DataObject readers and exposes it as
 * heaps, compiled methods, monitors, trace buffers, class loaders and primitive classes. The
 * constructor reads heap bounds, allocation and mark bit addresses from the STGlobal structure. It
 * records thread-local allocation chunks by walking every Java thread's execenv, then builds three
 * heap proxies and a TraceSpec; the heaps call back into isLiveChunk, isMarkedChunk and
 * tlhChunkLength. Most collections are built lazily on first call and cached in fields. The
 * process and jvm fields stay unset until setProcessAndJVM is called, and getThreads,
 * getJavaThread, getJavaVM and the primitive-class lookups read them.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.image.LittleEnd;
import com.ibm.dtfj.sov.imp.ImageThreadEffigy;
import com.ibm.dtfj.sov.imp.JavaRuntimeEffigy;
import com.ibm.dtfj.sov.java.JavaHeapProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;
import com.ibm.dtfj.sov.java.JavaRuntimeProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;
import com.ibm.dtfj.sov.java.JavaVMInitArgsProxy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;

public class JavaRuntimeProxyImpl implements JavaRuntimeProxy {
	private DataObject myDataObject;
	private ImageProcessProxy process = null;
	/**
	 * Holds -1 until setProcessAndJVM stores the JVM address that getJavaVM wraps.
	 */
	private long jvm = -1;
	/**
	 * Heap order is fixed by the constructor (system, transient, middleware), and getObjectLocks
	 * visits locked objects in that order.
	 */
	private JavaHeapProxy[] heaps = new JavaHeapProxy[3];
	/**
	 * Maps a chunk start address (Long) to a TlhChunk; filled once by loadTLHs during construction
	 * and only read afterwards.
	 */
	private Map tlhMap;
	protected AddressSpaceProxy context;
	/**
	 * Selects the bit numbering inside each 32-bit bitmap word in isBitSetForChunk.
	 */
	private boolean littleEndian;
	// Middleware heap
	private long mh_heapbase;
	private long mh_heaplimit;
	// Transient heap
	private long th_heapbase;
	private long th_heaplimit;
	// Metadata
	private long allocBitsAddress;
	private long allocBitsMax;
	private long markBitsAddress;
	private long markBitsMax;
	
	private StructuredDataLocator jvmReader;
	private int WORD_LENGTH;
	/**
	 * random1 and random2 are read from STGlobal and mixed into MANGLE.
	 */
	private int random1;
	private int random2;
	private TraceSpec traceSpec;
	
	private Vector registeredMonitors = null;
	private HashMap objectLocks = null;
	private HashMap sysMonCache = new HashMap();
	/**
	 * Filled only by buildWaitingThreadsList, so getExecenvForLockId and getExecenvForThread
	 * return null until getMonitors has run.
	 */
	private HashMap execenvsByLockId = new HashMap();
	private HashMap execenvsBySysThread = new HashMap();

	public JavaRuntimeProxyImpl(DataObject dataObject, AddressSpaceProxy context) throws CorruptDataException{
		myDataObject = dataObject;
		this.context = context;
		context.setJavaRuntimeProxy(this);
		
		littleEndian = context.getWordType() instanceof LittleEnd;
		WORD_LENGTH = context.getWordLength().size;
		// loadTLHs runs before jvmReader is set because it needs only context and WORD_LENGTH;
		// WORD_LENGTH must already be set, since extendTlh sizes its header chunks with it.
		loadTLHs();
		
		jvmReader = myDataObject.getReader();
		try {
			long stGlobal = jvmReader.getLong("facade.st.(Long)dataP");
			DataObject stGlobalDO = new DataObject(null,"STGlobal",context);
			stGlobalDO.setAddress(stGlobal);

			StructuredDataLocator stGlobalReader = stGlobalDO.getReader();
			th_heapbase = stGlobalReader.getLong("(Long)TH_heapbase");
			th_heaplimit = stGlobalReader.getLong("(Long)TH_heaplimit");
			mh_heapbase = stGlobalReader.getLong("(Long)curHeapMin");
			mh_heaplimit = stGlobalReader.getLong("(Long)curHeapMax");
			
			allocBitsAddress = stGlobalReader.getLong("(Long)allocbits");
			allocBitsMax = stGlobalReader.getLong("(Long)allocmax");
			markBitsAddress = stGlobalReader.getLong("(Long)markbits");
			markBitsMax = stGlobalReader.getLong("(Long)markmax");
			random1 = stGlobalReader.getInteger("random1");
			random2 = stGlobalReader.getInteger("random2");
		} catch (MemoryAccessException e) {
			// A failed read of STGlobal aborts construction, so no heaps or TraceSpec exist for a
			// runtime that could not be read.
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(),e.getMessage()));
		}
		// The system heap gets -1 bounds, so no chunk falls in its range and the bitmap checks
		// never apply to it.
		heaps[0] = new JavaHeapProxyImpl("System Heap",-1,-1,context,this); 
		heaps[1] = new JavaHeapProxyImpl("Transient Heap",th_heapbase,th_heaplimit,context,this);
		heaps[2] = new JavaHeapProxyImpl("Middleware Heap",mh_heapbase,mh_heaplimit,context,this);
		
		// Built last because the TraceSpec constructor reads through jvmReader, which is assigned
		// above.
		traceSpec = new TraceSpec();
	}
	public Iterator getHeaps() {
		return new Iterator() {
			int heapNumber = 0;
			public boolean hasNext() {
				return heapNumber < heaps.length;
			}

			public Object next() {
				return heaps[heapNumber++];
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
	/**
	 * Locates a chunk's bit in a bitmap where each 32-bit word covers 256 heap bytes and each bit
	 * covers 8 bytes. The offset is always taken from the middleware heap base, including for
	 * transient-heap chunks. Example: offset 296 gives word index 296>>8 = 1, read at
	 * bitsAddress+4, and bit (296>>3)&31 = 37&31 = 5, which is mask 0x20 on little-endian images
	 * and 0x04000000 otherwise.
	 */
	private boolean isBitSetForChunk(long chunk,long bitsAddress) throws CorruptDataException {
		final int SHIFT_WSIZE_VALUE = 2;
		final int WSIZE_BITS_VALUE = (1 << SHIFT_WSIZE_VALUE) * 8;
		final int SHIFT_OBJEVEN = 3;
		int offset = (int)(chunk - mh_heapbase);
		// each 32-bit word of bits covers 256 bytes of heap
		int bitsIndex = offset>>8;
		int bitsOffset = (offset>>SHIFT_OBJEVEN) & (WSIZE_BITS_VALUE-1);
		int bits;
		try {
			bits = (int) this.context.readInt(bitsAddress + (bitsIndex<<2));
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(),e.getMessage()));
		}
		// Little-endian images number bits from the least significant end; other images number
		// them from the most significant end.
		int bit = littleEndian ? 1 << bitsOffset : Integer.MIN_VALUE >>> bitsOffset;
		return (bits & bit) != 0;
	}
	/**
	 * A TLH entry takes precedence and gives its own allocated flag, so the leading free part of a
	 * TLH reports false. Chunks inside the middleware or transient ranges consult the allocation
	 * bits. Anything else, including system heap chunks, is reported live.
	 */
	public boolean isLiveChunk(long chunk) throws CorruptDataException {
		TlhChunk tlhChunk = (TlhChunk)tlhMap.get(new Long(chunk));
		if (tlhChunk == null) {
			if ((chunk >= mh_heapbase && chunk < mh_heaplimit) || (chunk >= th_heapbase && chunk < th_heaplimit)) {
				return isBitSetForChunk(chunk,allocBitsAddress);
			} else {
				return true;
			}
		} else {
			return tlhChunk.allocated;
		}
	}
	/**
	 * Returns -1 for any address that is not the start of a recorded TLH chunk.
	 */
	public long tlhChunkLength(long chunk) {
		TlhChunk tlhChunk = (TlhChunk)tlhMap.get(new Long(chunk));
		if (tlhChunk == null) {
			return -1;
		}
		return tlhChunk.length;
	}
	/**
	 * Only the middleware heap has its mark bits consulted; transient-heap and all other chunks
	 * are reported marked.
	 */
	public boolean isMarkedChunk(long chunk) throws CorruptDataException {
		if (chunk >= mh_heapbase && chunk < mh_heaplimit) {
			return isBitSetForChunk(chunk,markBitsAddress);
		} else {
			return true;
		}
	}
	public StructuredDataLocator getReader() {
		return jvmReader;
	}
	/**
	 * One recorded TLH piece: its length in bytes, and whether it holds allocated objects or is
	 * the still-free area.
	 */
	private class TlhChunk {
		long length;
		boolean allocated;
		TlhChunk(long length,boolean allocated) {
			this.length = length;
			this.allocated = allocated;
		}
	}
	/**
	 * One execenv DataObject is re-pointed at each Java thread's EE address in turn. A corrupt TLH
	 * on one thread is skipped, but entries already recorded for that thread before the failure
	 * stay in the map.
	 */
	private void loadTLHs() {
		ImageProcessProxy thisProcess = context.getCurrentProcessProxy();
		Iterator threadIterator = thisProcess.getThreads();
		DataObject execEnvDO = null;
		try {
			execEnvDO = new DataObject(null,"execenv",context);
		} catch (CorruptDataException e1) {
		}
		tlhMap = new HashMap();
		while (threadIterator.hasNext()) {
			ImageThreadProxy thisThread = (ImageThreadProxy)threadIterator.next();
			if (thisThread.getIsJava()) {
				long execEnvAddress = thisThread.getEEAddress();
				execEnvDO.setAddress(execEnvAddress);
				try {
					extendTlh(execEnvDO.getReader());
				} catch (CorruptDataException e) {
				}
			} 
		}
	}
	/**
	 * Get information about TLH buffer
	 * @param locator An accessor to an execenv DataObject
	 * @throws CorruptDataException
	 */
	private void extendTlh(StructuredDataLocator locator) throws CorruptDataException {
		// The free chunk is keyed three words before cache_block and is three words longer than
		// cache_size. The allocated objects run from cache_block+cache_size up to
		// cache_block+cache_orig_size. Example with 4-byte words, start 0x1000, size 0x100 and
		// orig size 0x400: a free chunk at 0xFF4 of length 0x10C, then objects walked from 0x1100
		// to 0x1400 using each object's own length.
		long tlhStart = -1;
		int tlhSize = -1;
		int tlhOrigSize = -1;
		try {
		     tlhStart     = locator.getLong("alloc_cache.c.tc.(Long)cache_block");
		     tlhSize     = locator.getInteger("alloc_cache.c.tc.cache_size");
		     tlhOrigSize = locator.getInteger("alloc_cache.c.tc.cache_orig_size");
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(),e.getMessage()));
		}

		// A zero cache block means the thread has no TLH, so nothing is recorded.
		if (tlhStart == 0) return;
		long tlhTail = tlhStart + tlhOrigSize;
		tlhMap.put(new Long(tlhStart-WORD_LENGTH*3),new TlhChunk((long)(tlhSize+WORD_LENGTH*3),false)); // the free at the start -- i.e. get back to the size
		long nextTlhEntry = tlhStart+tlhSize;
		long tlhEntrySize;
		while (nextTlhEntry < tlhTail) {
			tlhEntrySize = 0;
			tlhEntrySize = HeapChunk.olinkLen(nextTlhEntry, context);
			// A non-positive length would leave nextTlhEntry unchanged and loop forever, so the
			// walk stops with corrupt data instead; entries already put remain in the map.
			if (tlhEntrySize <= 0) {
				throw new CorruptDataException(new CorruptDataImpl("Invalid length " + tlhEntrySize + " for TLH entry @ 0x" + Long.toHexString(nextTlhEntry)));
			}
			tlhMap.put(new Long(nextTlhEntry),new TlhChunk(tlhEntrySize,true));
			nextTlhEntry += tlhEntrySize;
		}
	}
	/**
	 * Steps back one word from the given address, e.g. 0x2008 becomes 0x2004 with 4-byte words.
	 */
	protected long hand2link(long address) {
		return address - WORD_LENGTH;
	}
	/**
	 * Drops the low three bits and truncates to int, e.g. 0x1010 gives 0x202.
	 */
	protected int Handle2Hash(long address) {
		return (int)(address >>> 3);
	}
	/**
	 * Rotates right by n bits, e.g. ROTATE(1,17) moves bit 0 to bit 15, giving 0x8000.
	 */
	protected int ROTATE(int value,int n) {
		return (value >>> n) | (value << (32-n));
	}
	/**
	 * XORs with random1, rotates right 17, XORs with random2, then shifts right unsigned by one,
	 * so the result is never negative.
	 */
	protected int MANGLE(int hashCode) {
		return ((ROTATE(hashCode^random1,17)^random2)>>>1);
	}
	private TreeMap compiledMethodsMap = null;

	/**
	 * Built once and cached, even when it holds only corrupt data. Keys are the method block
	 * address as a decimal string, so a repeated mb overwrites the earlier entry. The TreeMap
	 * orders the keys as text, not as numbers ("100" sorts before "99"). A failure for one method
	 * stores CorruptData under that key and the walk continues. A failure to start the walk stores
	 * a single "DataCorruption" entry.
	 */
	public TreeMap getJITCompiledMethods() {
		if (compiledMethodsMap == null) {
			compiledMethodsMap = new TreeMap();

			Iterator itCM = null;
			try {
				itCM = new CompiledMethodsIterator();
			} catch (CorruptDataException e) {
				compiledMethodsMap.put("DataCorruption",e.getCorruptData());
				return compiledMethodsMap;
			}
        
			while (itCM.hasNext()) {
				CompiledMethod cm = (CompiledMethod)(itCM.next()); 
				long mb = cm.getMb();
				long start = cm.getStartAddress();
				long end = cm.getEndAddress(); 
                                
				try {
					compiledMethodsMap.put(String.valueOf(mb), new JavaMethodProxyImpl(mb, this.context, start, end));
				} catch (MemoryAccessException e) {
					compiledMethodsMap.put(String.valueOf(mb),new CorruptDataImpl(e.getPointer(),e.getMessage()));
				} catch (CorruptDataException e) {
					compiledMethodsMap.put(String.valueOf(mb),e.getCorruptData());
				}
                                
			}
		}
		return compiledMethodsMap;
	}
	
	/**
	 * Both branches yield the values of the same cached map, building it on first use.
	 */
	public Iterator getCompiledMethods(){

		if (this.compiledMethodsMap == null) 
			return getJITCompiledMethods().values().iterator();
		else
			return compiledMethodsMap.values().iterator();
	}
    
	/**
	 * One committed_code node copied out of the image. left and right are set only in the tree
	 * layout and next only in the list layout; the fields not read stay 0.
	 */
	private class CompiledMethod{
		
		long address;		// Address of this CompiledMethod
  		long mb;				// Address of method block
		long left;
		long right; 
		long next; 
		long start, end;
		
		CompiledMethod(long address, long left, long right, long mb, long start, long end){
			
			this.address = address;
			this.left = left;
			this.right = right;
			this.mb = mb;
			this.start = start;
			this.end = end;
		}
		
		public CompiledMethod(long address, long next, long mb, long start, long end){
	          
			this.address = address;
			this.next = next;
			this.mb = mb;
			this.start = start;
			this.end = end;
		}
		
		public String toString(){
			
			StringBuffer sb = new StringBuffer();

			sb.append("CompiledMethodImpl\n ");
			sb.append("\tLeft node @ 0x" + Long.toHexString(this.left));
			sb.append("\tRight node @ 0x" + Long.toHexString(this.right));
			return sb.toString();
		}       


		public Long getAddress(){
			
			return new Long(this.address);
		}

		public long getMb(){
			
			return this.mb;
		}
		
		public long getEndAddress(){
			
			return end;
		}

		public long getStartAddress(){
			
			return start;
		}

		public Long getLeft(){
			
			return new Long(this.left);
		}
		public Long getRight(){
			
			return new Long(this.right);
		}
		
	}

    /**
     * Walks compiled-method nodes in either layout. The tree is traversed in pre-order with an
     * explicit stack instead of recursion. Each StackEntry holds the children of a node still to
     * visit, and each child slot is zeroed once taken.
     */
    private class CompiledMethodsIterator implements Iterator{

      private DataObject committedCodeDO; 	// committed_code data object, re-pointed at each node read
      private CompiledMethod currentMethod;	 // CompiledMethod currently being queried
      
      private class StackEntry{
        long right;
        long left;
		
        StackEntry(long left, long right){ 

          this.left = left;
          this.right = right; 
        }
      }
      
      private Stack visited;				// Stack of nodes visited (to avoid rereading nodes)
      private StackEntry currentStackEntry;	// Current StackEntry 
      private boolean isAVL = false;
      private long AVLRoot;

      /**
       * The root is found through a chain of reads: jvm_ras_t gives a pointer to the jitRas slot,
       * which is dereferenced to the jit_ras_t, whose avl_tree_root field is dereferenced again.
       * Any memory failure along the way becomes a CorruptDataException for the caller.
       */
      CompiledMethodsIterator() throws CorruptDataException {

        committedCodeDO = new DataObject(null, "committed_code", context);
        if (committedCodeDO.getDescriptor().getMember("left") != null){ // AVL tree nodes have a left member
          isAVL = true;
        }
        visited = new Stack();
        
        long jvmRasAddress = context.getRas().jvmRas;
        DataObject jvmRasDO = null;
        jvmRasDO = new DataObject(null, "jvm_ras_t", context);
        jvmRasDO.setAddress(jvmRasAddress);
				
        long jitRasAddress = -1;
        try {
        	jitRasAddress = jvmRasDO.getReader().getLong("ras.data.(Long)jitRas");
        	jitRasAddress = context.readPointer(jitRasAddress);       
        	DataObject jitRasDO = null;
        	jitRasDO = new DataObject(null, "jit_ras_t", context);
        	jitRasDO.setAddress(jitRasAddress);
        	AVLRoot = jitRasDO.getReader().getLong("ras.data.(Long)avl_tree_root");
          AVLRoot = context.readPointer(AVLRoot);
        } catch (MemoryAccessException e1) {
        	throw new CorruptDataException(new CorruptDataImpl(e1.getPointer(),e1.getMessage()));
        }
        // A root that is not positive leaves currentMethod null, so hasNext is false from the
        // start.
        if (AVLRoot > 0){
          currentMethod = getCompiledMethod(AVLRoot);
          if (isAVL){
            currentStackEntry = new StackEntry(currentMethod.left, currentMethod.right);
          }
        } else {
        	currentMethod  = null;
        }
      }
      
      /**
       * The shared committedCodeDO is re-pointed on each call, so every field is copied into a new
       * CompiledMethod before the next read moves it.
       */
      private CompiledMethod getCompiledMethod(long committedCodeAddress) throws CorruptDataException {

          committedCodeDO.setAddress(committedCodeAddress);
          try {
            if (isAVL){
            long left = committedCodeDO.getReader().getLong("(Long)left");
            long right = committedCodeDO.getReader().getLong("(Long)right");
            long mb = committedCodeDO.getReader().getLong("(Long)mb");
            long start = committedCodeDO.getReader().getLong("(Long)start");
            long end = committedCodeDO.getReader().getLong("(Long)end");
            	return new CompiledMethod(committedCodeAddress, left, right, mb, start, end);
            } else {
              long next = committedCodeDO.getReader().getLong("(Long)next");
              long mb = committedCodeDO.getReader().getLong("(Long)mb");
              long start = committedCodeDO.getReader().getLong("(Long)start");
              long end = committedCodeDO.getReader().getLong("(Long)end");
            	return new CompiledMethod(committedCodeAddress, next, mb, start, end);
            }
          } catch (MemoryAccessException e) {
        	  throw new CorruptDataException(new CorruptDataImpl(e.getPointer(),e.getMessage()));
          }
        }

      
      public boolean hasNext(){

        return currentMethod != null;
      }

      
      /**
       * Returns the node already loaded and advances to the next one before returning. Example for
       * root A with children B and C: the first call returns A and descends to B, pushing A's
       * entry with left cleared. The second call finds B childless, pops A's entry and moves to C.
       * The third call returns C and ends the walk. A read failure returns the current node and
       * ends the walk.
       */
      public Object next(){ 
        
    	if (currentMethod == null) return null;
        CompiledMethod returnMethod = currentMethod;
        if (isAVL){

          while (true){
            if (currentStackEntry.left != 0){
              // The pushed entry is the same object whose left is zeroed just below, so when it is
              // popped the walk goes on to its right child.
              visited.push(currentStackEntry);
              try {
                currentMethod = getCompiledMethod(currentStackEntry.left);
              } catch (CorruptDataException e) { 
            	  currentMethod = null;
            	  return returnMethod;
              }
              currentStackEntry.left = 0;
              currentStackEntry = new StackEntry(currentMethod.left, currentMethod.right);
              return returnMethod;
            } else if (currentStackEntry.right != 0){
              try {
                currentMethod = getCompiledMethod(currentStackEntry.right);
              } catch (CorruptDataException e){
            	currentMethod = null;
            	return returnMethod;
              }
              currentStackEntry.right = 0;
              currentStackEntry = new StackEntry(currentMethod.left, currentMethod.right);
              return returnMethod;              
            } else {
              if ( visited.empty() ){
                currentMethod = null;
                return returnMethod;
              } else {
                currentStackEntry = (StackEntry)visited.pop();
              }
            }
          }
        } else { // Old style linked list, a.k.a a[next]
          // The list ends at a null link or when it wraps back to the head node, which also guards
          // against a circular list.
          if (currentMethod.next == 0 || currentMethod.next == AVLRoot) {
            currentMethod  = null;
          } else {
            try {
              currentMethod = getCompiledMethod(currentMethod.next);
            } catch (CorruptDataException e) {
              currentMethod = null;
            }
          }
          return returnMethod;
        }
      }


      public void remove(){

        throw new UnsupportedOperationException();
      }


    }

	public boolean isTraceEnabled() {
		return traceSpec.isTraceEnabled();
	}

	public byte[] getTraceHeader() throws MemoryAccessException {
		return traceSpec.getTraceHeader();
	}

	/**
	 * Class to encapsulate the use of all the trace datatypes.
	 * Handles both the utGlobalData and the DgData layouts.
	 *
	 */
	private class TraceSpec {
		DataObject traceFileHeaderDO = null;
		DataObject traceBufferDO = null;
		StructuredDataLocator traceBufferReader = null;
		DataObject traceDataDO = null;
		int traceBufferSize = 0;
		long traceFileHeaderAddr = 0;
		int traceFileHeaderLength = 0;
		long traceGlobal = 0;
		
		/**
		 * Chooses between the utGlobalData layout, used when DgData reports a nonzero
		 * utGlobalDataP member address, and the older DgData layout. Both supply a trace file
		 * header address and a buffer type name. Buffer size and header length are read only when
		 * traceGlobal is nonzero. Every failure, including a NullPointerException, is swallowed;
		 * if it happens before traceGlobal is read, tracing is reported disabled.
		 */
		TraceSpec() {
			long utGlobalData = 0;
			
			try {

				// Get the DgData data object, just in case.
				
				long dgData = jvmReader.getLong("facade.dg.(Long)dataP");
				DataObject dgDataDO = new DataObject(null, "DgData", context);
				dgDataDO.setAddress(dgData);
				
				utGlobalData = dgDataDO.getMemberAddress("utGlobalDataP");
				if(utGlobalData != 0) {
					
					// Use the utTrace* data objects following the utGlobalData pointer
					
					DataObject utGlobalDataDO = new DataObject(null, "utGlobalData", context);
					traceDataDO = utGlobalDataDO;
					utGlobalDataDO.setAddress(utGlobalData);
					
					StructuredDataLocator utGlobalDataReader = utGlobalDataDO.getReader();	
					
					traceFileHeaderDO = new DataObject(null, "utTraceFileHdr", context);
					traceFileHeaderAddr = utGlobalDataReader.getLong("(Long)traceHeader");
					traceFileHeaderDO.setAddress(traceFileHeaderAddr);
					traceBufferDO = new DataObject(null, "utTraceBuffer", context);
					
				} else {
					
					// Use the DgData structures
					traceDataDO = dgDataDO;

					StructuredDataLocator dgDataReader = dgDataDO.getReader();
					
					traceFileHeaderDO = new DataObject(null, "TraceFileHeader", context);
					traceFileHeaderAddr = dgDataReader.getLong("(Long)traceHeader");
					traceFileHeaderDO.setAddress(traceFileHeaderAddr);
					traceBufferDO = new DataObject(null, "DgTraceBuffer", context);
				}
				traceGlobal = traceDataDO.getReader().getLong("(Long)traceGlobal");
				if(traceGlobal != 0) {
					traceBufferReader = traceBufferDO.getReader();
					traceBufferSize = traceFileHeaderDO.getReader().getInteger("bufferSize");
					traceFileHeaderLength = traceFileHeaderDO.getReader().getInteger("header.length");
					traceGlobal = traceDataDO.getReader().getLong("(Long)traceGlobal");
				}
			} catch (NullPointerException e) {
				utGlobalData = 0;
			} catch (CorruptDataException e) {
				utGlobalData = 0;
			} catch (MemoryAccessException e) {
				utGlobalData = 0;
			}
		}
		boolean isTraceEnabled() {
			return traceGlobal != 0;
		}
		/**
		 * Returns null when tracing is off; otherwise reads header.length raw bytes from the trace
		 * file header.
		 */
		byte[] getTraceHeader() throws MemoryAccessException {
			if ( !isTraceEnabled() ) {
				return null;
			}
			return context.readBytes(traceFileHeaderAddr, traceFileHeaderLength);
		}
		/**
		 * Follows the globalNext chain from traceGlobal and collects each buffer's record address,
		 * keyed by record.sequence. Iteration is therefore in ascending sequence order whatever
		 * the chain order, and a repeated sequence keeps only the last buffer. A read failure
		 * stops the walk and stores CorruptData under Long.MAX_VALUE so it comes last, after the
		 * buffers already collected. Record bytes (bufferSize each) are read only when next is
		 * called.
		 */
		Iterator getTraceBuffers() {
			if ( !isTraceEnabled() ) {
				return new Vector().iterator();
			}
			TreeMap buffersBySequence = new TreeMap();
			try {
				long traceBufferAddr = traceGlobal;
				while (traceBufferAddr != 0) {
					traceBufferDO.setAddress(traceBufferAddr);
					Long traceSequence = traceBufferReader.getLong("record.sequence");
					Long traceRecordAddr = new Long(traceBufferDO.getMemberAddress("record"));
					buffersBySequence.put(traceSequence, traceRecordAddr);
					traceBufferAddr = traceBufferReader.getLong("(Long)globalNext");
				} 
			} catch (MemoryAccessException e) {
				buffersBySequence.put(
						new Long(Long.MAX_VALUE),
						new CorruptDataImpl(e.getPointer(), e.getMessage()));
			} catch (CorruptDataException e) {
				buffersBySequence.put(
						new Long(Long.MAX_VALUE),
						e.getCorruptData());
			}
			final Iterator bufferBySequenceIterator = buffersBySequence.entrySet().iterator(); 
			return new Iterator() {
				public boolean hasNext() {
					return bufferBySequenceIterator.hasNext();
				}
				public Object next() {
					Map.Entry recordEntry = (Map.Entry)bufferBySequenceIterator.next();
					Object recordValue = recordEntry.getValue();
					if (!(recordValue instanceof Long)) {
						// corrupt data recorded while walking the buffers
						return recordValue;
					}
					long traceRecordAddr = ((Long)recordValue).longValue();
					try {
						return context.readBytes(traceRecordAddr, traceBufferSize);
					} catch (MemoryAccessException e) {
						return new CorruptDataImpl(e.getPointer(), e.getMessage());
					}
				}
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}
	}
	/**
	 * The key is the thread identifier shifted right by 16, as stored by buildWaitingThreadsList;
	 * e.g. ident 0x00050000 is found under 5.
	 */
	public Long getExecenvForLockId(Long ownerThreadid) {
		return (Long)execenvsByLockId.get(ownerThreadid);
	}
	public Long getExecenvForThread(Long sysThread) {
		return (Long)execenvsBySysThread.get(sysThread);
	}
	/**
	 * Waiters are attached to the cached SystemMonitors before iterating, so monitors reached
	 * later already list their waiting threads. If that fails, the result is a single CorruptData.
	 * The iterator then yields the registered monitors, followed by the object locks.
	 */
	public Iterator getMonitors() {
		try {
			buildWaitingThreadsList();
		} catch (CorruptDataException e) {
			Vector monitors = new Vector();
			monitors.add(e.getCorruptData());
			return monitors.iterator();
		}
		return new Iterator() {
			final int REGISTERED_MONITORS = 0;
			final int OBJECT_LOCKS = 1;
			final int FINISHED = 2;
			int state = REGISTERED_MONITORS;
			Iterator currentIterator = getRegisteredMonitors();
			
			// When the current source runs dry, hasNext switches to the next source and rechecks;
			// after the object locks it sets currentIterator to null, so next then throws
			// NoSuchElementException.
			public boolean hasNext() {
				while (state != FINISHED) {
					if (currentIterator.hasNext()) {
						return true;
					}
					switch (state) {
						case REGISTERED_MONITORS:
							currentIterator = getObjectLocks();
							state = OBJECT_LOCKS;
							continue;
						case OBJECT_LOCKS:
							currentIterator = null;
							state = FINISHED;
					}
				}
				return false;
			}

			public Object next() {
				if (currentIterator != null) {
					return currentIterator.next();
				} else {
					throw new NoSuchElementException();
				}
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}};
	}
	/**
	 * Follows the reg_mon linked list through next and resolves each monitor's mid through the
	 * shared cache. The vector is cached even when a failure stopped the walk, so later calls
	 * return the same partial list ending in CorruptData.
	 */
	public Iterator getRegisteredMonitors() {
		if (registeredMonitors == null) {
			registeredMonitors = new Vector();
			DataObject regMonDO = null;
			long regMonAddress = 0;
			try {
				regMonDO = new DataObject(null, "reg_mon", context);
				regMonAddress = jvmReader.getLong("facade.lk.(_lkgldata*)dataP.(Long)reg");
				// The reg field gives a slot that is dereferenced once more to reach the first
				// reg_mon.
				regMonAddress = jvmReader.getPointerAt(regMonAddress);
			} catch (CorruptDataException e) {
				registeredMonitors.add(e.getCorruptData());
				return registeredMonitors.iterator();
			} catch (MemoryAccessException e) {
				registeredMonitors.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
				return registeredMonitors.iterator();
			} 
			while (regMonAddress != 0) {
				regMonDO.setAddress(regMonAddress);
				try {
					String name = regMonDO.getReader().getString("name");
					long systemMonitorAddress = regMonDO.getReader().getLong("(Long)mid");
					registeredMonitors.add(new RegisteredMonitor(name,getSystemMonitor(systemMonitorAddress),context));
					regMonAddress = regMonDO.getReader().getLong("(Long)next");
				} catch (CorruptDataException e) {
					registeredMonitors.add(e.getCorruptData());
					break;
				} catch (MemoryAccessException e) {
					registeredMonitors.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
					break;
				}
			}
		}
		return registeredMonitors.iterator();
	}
	/**
	 * Keeps one SystemMonitor per address, so waiters added while building the waiting list show
	 * up on the same objects returned through registered monitors and object locks.
	 */
	private synchronized SystemMonitor getSystemMonitor(long sysMonAddress) {
		SystemMonitor monitor = (SystemMonitor)sysMonCache.get(new Long(sysMonAddress));
		if (monitor == null) {
			monitor = SystemMonitor.getInstance(sysMonAddress, this, context);
			sysMonCache.put(new Long(sysMonAddress),monitor);
		}
		return monitor;
	}
	/**
	 * First maps each locked object address to an ObjectLock using the inflated monitor table. The
	 * scan starts one word past the table base and runs count-1 entries. Example: count 4 with
	 * 8-byte words reads pointers at table+8, +16 and +24. Entries whose object is 0 are skipped,
	 * and a repeated object reuses its ObjectLock with the later monitor. A failure stores
	 * CorruptData and stops the scan.
	 */
	public Iterator getObjectLocks() {
		if (objectLocks == null) {
			objectLocks = new HashMap();
			DataObject inflMonDO = null;
			int inflMonCount = 0;
			long inflMonTableAddress = 0; 
			Vector corruptData = new Vector(); // used if either of the above throw
			try {
				inflMonDO = new DataObject(null, "infl_mon", context);
				inflMonCount = jvmReader.getLong("facade.lk.(_lkgldata*)dataP.micb.count").intValue();
				inflMonTableAddress = jvmReader.getLong("facade.lk.(_lkgldata*)dataP.micb.(long)table");
				inflMonTableAddress += context.getWordLength().size;
			} catch (CorruptDataException e) {
				corruptData.add(e.getCorruptData());
				return corruptData.iterator();
			} catch (MemoryAccessException e) {
				corruptData.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
				return corruptData.iterator();
			}
			for (int i=1; i<inflMonCount; i++,inflMonTableAddress+=context.getWordLength().size) {
				Long objectAddress = null;
				try {
					long inflMonAddress = context.readPointer(inflMonTableAddress);
					inflMonDO.setAddress(inflMonAddress);
					long systemMonitorAddress = inflMonDO.getReader().getLong("(long)_sysmon");
					objectAddress = inflMonDO.getReader().getLong("(long)object");
					if (objectAddress.longValue() != 0) {
						ObjectLock objectLock = (ObjectLock)objectLocks.get(objectAddress);
						if (objectLock == null) {
							objectLock = new ObjectLock(this,context);
						}
						SystemMonitor systemMonitor = getSystemMonitor(systemMonitorAddress);
						objectLock.setSystemMonitor(systemMonitor);
						objectLock.setLockedObject(objectAddress,context);
						objectLocks.put(objectAddress,objectLock);
						inflMonAddress = inflMonDO.getReader().getLong("(long)next");
					}
				} catch (MemoryAccessException e) {
					objectLocks.put(e.getPointer(),new CorruptDataImpl(e.getPointer(), e.getMessage()));
					break;
				} catch (CorruptDataException e) {
					objectLocks.put(objectAddress,e.getCorruptData());
					break;
				}
			}
		}
		final JavaRuntimeProxyImpl parent = this;
		// Yields one entry per locked object the heaps report, in heap order. Each address is
		// looked up in the map built above, and an address missing from the map gets a fresh
		// ObjectLock with no monitor set. CorruptData from a heap or the map is passed through,
		// and next returns null once finished.
		return new Iterator() {
			boolean finished = false;
			Iterator itheap = parent.getHeaps();
			// The first heap is taken as soon as the iterator is created, so creating it already
			// queries the system heap.
			JavaHeapProxyImpl thisHeap = (JavaHeapProxyImpl)itheap.next();
			Iterator objIt = thisHeap.getLockedObjects();
			
			public boolean hasNext() {
				while (!finished) {
					if ( objIt.hasNext() ) {
						return true;
					} else {
						if ( itheap.hasNext() ) {
							thisHeap = (JavaHeapProxyImpl)itheap.next();
							objIt = thisHeap.getLockedObjects();
							continue;
						} else {
							finished = true;
						}
					}
				}
				return false;
			}

			public Object next() {
				if (finished) {
					return null;
				} else {
					Object obj = objIt.next();
					if (obj instanceof CorruptData) {
						return obj;
					}
					JavaObjectProxyImpl thisObject = (JavaObjectProxyImpl)obj;
					Long objectAddress = new Long(thisObject.getAddress());
					Object lockEntry = objectLocks.get(objectAddress);
					if (lockEntry instanceof CorruptData) {
						return lockEntry;
					}
					ObjectLock objectLock = (ObjectLock)lockEntry;
					if (objectLock == null) {
						objectLock = new ObjectLock(parent,context);
					}
					objectLock.setLockedObject(objectAddress,context);
					return objectLock;
				}
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}};
	}
	/**
	 * For each Java thread, records its EE address under its shifted lock identifier and its
	 * sys_thr member address. A thread with a nonzero monitor read from sys_thr is added as a
	 * waiter on that cached monitor. One memory failure aborts the whole build, leaving the maps
	 * with the threads processed so far.
	 */
	private void buildWaitingThreadsList() throws CorruptDataException {
		Iterator itthread = context.getCurrentProcess().getThreads();
		DataObject execenvDO = null;
		execenvDO = new DataObject(null,"execenv",context);
		while (itthread.hasNext()) {
			ImageThreadProxy thread = ((ImageThreadEffigy)itthread.next()).getProxy();
			if (thread.getIsJava()) {
				execenvDO.setAddress(thread.getEEAddress());
				Long eeAddress = new Long(thread.getEEAddress());
				try {
					// The identifier is truncated to int before the shift, so the key is the upper
					// 16 bits of the low 32 bits.
					int lockId = (int)execenvDO.getReader().getLong("lk_thread_local.lk.flc.thread_ident").longValue();
					execenvsByLockId.put(new Long(lockId >> 16),eeAddress);
					long sysThreadAddress = execenvDO.getMemberAddress("sys_thr");
					execenvsBySysThread.put(new Long(sysThreadAddress),eeAddress);
					long waitMonitor;
					waitMonitor = execenvDO.getReader().getLong("(sys_thread)sys_thr.(Long)mon_enter|(sys_thread)sys_thr.(Long)enter_monitor|(sys_thread)sys_thr.(Long)wait_monitor");
					if (waitMonitor != 0) {
						SystemMonitor systemMonitor = getSystemMonitor(waitMonitor);
						JavaThreadProxy javaThread = getJavaThread(eeAddress);
						systemMonitor.addWaiter(javaThread);
					}	
				} catch (MemoryAccessException e) {
					throw new CorruptDataException(new CorruptDataImpl(e.getPointer(),e.getMessage() + " exception detected when building list of waiting threads"));
				}
			}
		}
	}
	
	/**
	 * Names match without regard to case: the verbose GC name returns a String, the two trace
	 * names return an iterator of buffers, and any other name returns null.
	 */
	public Object getTraceBuffer(java.lang.String name, boolean formatted) throws CorruptDataException {
		if (name.equalsIgnoreCase("VerboseGcBuffer")) {
			try {
			return myDataObject.getReader().getString("facade.st.(STGlobal*)dataP.verbosegc_buffer");
			} catch (MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
			}
		} else if (name.equalsIgnoreCase("UTETracebuffers") || name.equalsIgnoreCase("trace")){
				return traceSpec.getTraceBuffers();
		} else {
			return null;
		}
	}

	public Iterator getThreads() {
		return process.getJavaThreads();
	}
	public ImagePointerProxy getJavaVM() throws CorruptDataException {
		return new ImagePointerProxy(jvm, context);
	}
	private String myVersion = null;
	/**
	 * The version string is cached only after a successful read, so a failed read is retried on
	 * the next call.
	 */
	public String getVersion() throws CorruptDataException {
		if (myVersion == null){
			try {
				myVersion = myDataObject.getReader().getString("fullVersion");
			} catch (MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
			}
		}
		return myVersion;
	}
	HashMap execenv_to_threads = new HashMap();
	public void setProcessAndJVM(ImageProcessProxy process, long jvm) {
		this.process = process;
		this.jvm = jvm;
	}
	public JavaThreadProxy getJavaThread(Long eeAddress) {
		return process.getJavaThread(eeAddress);
	}
	public int hashCode() {
		return myDataObject.hashCode();
	}
	/**
	 * Two runtimes are equal when they wrap equal DataObjects; a JavaRuntimeEffigy is unwrapped to
	 * its proxy before the comparison.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof JavaRuntimeEffigy) {
			return ((JavaRuntimeProxyImpl)((JavaRuntimeEffigy)obj).getProxy()).myDataObject.equals(myDataObject);
		} else if ( obj instanceof JavaRuntimeProxyImpl ) { 
			return ((JavaRuntimeProxyImpl)obj).myDataObject.equals(myDataObject);
		} else {
			return false;
		}
	}	
	/**
	 * Reads the class block pointer from slot offset of the primitive array class table; e.g.
	 * offset 5 with 8-byte words reads at table+40.
	 */
	public long getPrimitiveArray(long offset) throws CorruptDataException, MemoryAccessException{
		    long jvmAddress = this.getJavaVM().getAddress();
		    DataObject jvmDO = new DataObject(null, "Jvm", context);
		    jvmDO.setAddress(jvmAddress);
		    long primitive_array_classes =  jvmDO.getMemberAddress("facade.cl.class_tables.primitive_array_classes");
		    long classBlockAddress = context.readPointer((primitive_array_classes + (offset * context.getWordLength().size)));
			return classBlockAddress;
	}	
	/**
	 * Maps array element letters to slots 1 to 8 of the array table; any other letter returns 0
	 * with no read.
	 */
	public long getPrimitiveArray(char label) throws CorruptDataException, MemoryAccessException{
		switch (label) {
		case 'Z' :
	         return getPrimitiveArray((long)1);
	    case 'B' :
	        return getPrimitiveArray((long)2);  
	    case 'C' :
	        return getPrimitiveArray((long)3);   
	    case 'S' :
	        return getPrimitiveArray((long)4);  
	    case 'I' :
	        return getPrimitiveArray((long)5);  
	    case 'J' :
	        return getPrimitiveArray((long)6);    
	    case 'F' :
	        return getPrimitiveArray((long)7);   
	    case 'D' :
	        return getPrimitiveArray((long)8);     
	    default :
	        return 0; 
		}
	}	
	/**
	 * The same letter-to-slot mapping as for arrays, plus 'V' at slot 0, is applied to the
	 * primitive class table.
	 */
	public long getPrimitiveClass(char label) throws CorruptDataException, MemoryAccessException{
		long offset = 0;
		switch (label) {
		case 'V' :
	         offset = (long)0;   break;
	    case 'Z' :
	    	 offset = (long)1;   break;
	    case 'B' :
	    	offset = (long)2;   break;
	    case 'C' :
	    	offset = (long)3;   break;
	    case 'S' :
	    	offset = (long)4;   break;
	    case 'I' :
	    	offset = (long)5;   break;
	    case 'J' :
	    	offset = (long)6;   break;
	    case 'F' :
	    	offset = (long)7;   break;
	    case 'D' :
	    	offset = (long)8;   break;
	    default :
	        return 0; 
		}	    
	    long jvmAddress = this.getJavaVM().getAddress();
	    DataObject jvmDO = new DataObject(null, "Jvm", context);
	    jvmDO.setAddress(jvmAddress);
	    long primitive_array_classes =  jvmDO.getMemberAddress("facade.cl.class_tables.primitive_classes");
	    long classBlockAddress = context.readPointer((primitive_array_classes + (offset * context.getWordLength().size)));
		return classBlockAddress;		
	}

	public long getPrimitiveClass(long offset) throws CorruptDataException, MemoryAccessException{
		    long jvmAddress = this.getJavaVM().getAddress();
		    DataObject jvmDO = new DataObject(null, "Jvm", context);
		    jvmDO.setAddress(jvmAddress);
		    long primitive_array_classes =  jvmDO.getMemberAddress("facade.cl.class_tables.primitive_classes");
		    long classBlockAddress = context.readPointer((primitive_array_classes + (offset * context.getWordLength().size)));
			return classBlockAddress;		
	}
		
	private Vector primitiveClasses;
	private Vector primitiveArrays;
	/**
	 * Caches nine classes, slots 0 to 8 in letter order V, Z, B, C, S, I, J, F, D. The vector is
	 * stored before filling, so a read that throws partway leaves later calls with only the
	 * entries already added.
	 */
	public Vector getPrimitiveClasses() throws CorruptDataException, MemoryAccessException {
		
		if (primitiveClasses == null) {
			primitiveClasses = new Vector(9);
			for (int i = 0; i <= 8;i++) {
			primitiveClasses.add(new JavaClassProxyImpl(getPrimitiveClass(i), context));
			}
		}
		return primitiveClasses;
	}

	/**
	 * Caches the eight array classes from slots 1 to 8, so vector index i holds slot i+1.
	 */
	Vector getPrimitiveArrays() throws CorruptDataException, MemoryAccessException {
	if (primitiveArrays == null) {
		primitiveArrays = new Vector(8);
		for (int i = 1; i <= 8;i++) {
			primitiveArrays.add(new JavaClassProxyImpl(getPrimitiveArray(i), context));
		}
	}
	return primitiveArrays;
	}
	
	public DataObject getMyObject(){
		return myDataObject;
	}
	
	private Vector classLoaders = null;
	
	/**
	 * Follows the class loader shadow list through next until a null link and caches the result. A
	 * failure appends CorruptData and stops, and that partial list stays cached.
	 */
	public Iterator getJavaClassLoaders() {
		if (classLoaders == null) {
			classLoaders = new Vector();
			try {
				DataObject shadow = new DataObject(null,"ClassLoaderShadow",context);
				long address = myDataObject.getReader().getlong("facade.cl.(ClData*)dataP.(long)class_loader_shadows");	
				shadow.setAddress(address);
				while (address != 0) {
					classLoaders.add(new JavaClassLoaderProxyImpl(address,context));
					address = shadow.getReader().getlong("(long)next");
					shadow.setAddress(address);
				}
			} catch (CorruptDataException e) {
				classLoaders.add(e.getCorruptData());
			} catch (MemoryAccessException e) {
				classLoaders.add(new CorruptDataImpl(e.getPointer(),e.getMessage()));
			}
		}
		return classLoaders.iterator();
	}

	/**
	 * Linear scan of the cached loaders; CorruptData entries are skipped and null is returned when
	 * no address matches.
	 */
	public JavaClassLoaderProxyImpl findClassLoader(long address) {
		Iterator its = getJavaClassLoaders();
		while (its.hasNext()) {
			Object obj = its.next();
			if ( obj instanceof JavaClassLoaderProxyImpl) {
			JavaClassLoaderProxyImpl jclpi = (JavaClassLoaderProxyImpl)obj;
			if (jclpi.getAddress() == address) {
				return jclpi;
			}
			}
		}
		return null;
	}

	/**
	 * Version check example: 0x00010002 passes and stays at word 7, while 0x00020000 or 0x00010005
	 * makes the code use word 6 without checking that one.
	 */
	public JavaVMInitArgsProxy getJavaVMInitArgs() throws DataUnavailable, CorruptDataException {
				
		DataObject JVMRasDO =  new DataObject(null, "jvm_ras_t", context);
		JVMRasDO.setAddress(context.getRas().jvmRas);
		long user_args;
		long properties = 0;
		
		try {
			properties = JVMRasDO.getReader().getlong("ras.data.(long)properties");
		} catch (MemoryAccessException e) {
			CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.toString()));
			cde.initCause(e);
			throw cde;
		}
		try {
			
			// Try the init args at word 7 first; fall back to word 6 if the version looks wrong
			user_args = properties + 7*context.getWordLength().size;
			JavaVMInitArgsProxyImpl jviapi = new JavaVMInitArgsProxyImpl(user_args,context);
			if ( ( ( jviapi.getVersion() & 0xFFFF0000L) != 0x00010000L ) || 
				 ( ( jviapi.getVersion() & 0x0000FFFFL) > 0x00000004L) ) { 
				user_args = properties + 6*context.getWordLength().size;
				jviapi = new JavaVMInitArgsProxyImpl(user_args,context);
			}
			return jviapi;
		} catch (MemoryAccessException e) {
			CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.toString()));
			cde.initCause(e);
			throw cde;
		
		}
		
		
	}	
	/**
	 * Always throws DataUnavailable, whatever the address.
	 */
	public JavaObjectProxy getObjectAtAddress(ImagePointer address)
			throws DataUnavailable {
		throw new DataUnavailable("JavaRuntime.getObjectAtAddress() not implemented.");
	}

	/**
	 * Always returns an empty iterator.
	 */
	public Iterator getHeapRoots() {
		return new Vector().iterator();
	}

}
