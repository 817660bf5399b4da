package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObjectDescriptor;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.image.WordLength;
import com.ibm.dtfj.sov.image.WordType;
import com.ibm.dtfj.sov.imp.ImageAddressSpaceEffigy;
import com.ibm.dtfj.sov.imp.ImagePointerEffigy;
import com.ibm.dtfj.sov.imp.ImageProcessEffigy;
import com.ibm.dtfj.sov.java.JavaRuntimeProxy;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.dtfj.sov.utils.DumpReader;
import com.ibm.dtfj.sov.utils.ErrorLog;
import com.ibm.dtfj.sov.utils.Mapper;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Vector;

/**
 *
 * <p>A SDFFAddressSpace generally contains meta data to help it know
 * where in a SDFF file individual bits of data are
 *
 */
public class SDFFAddressSpace implements AddressSpaceProxy, Mapper {

    private SDFFDump image;

    /** index, within processes, of the current process */
    private int currentProcessIndex;

    private String platformName;

    /** list of memory ranges */
    MemRange[] memRanges;

    /** the file that will be used to access SDFF related data */
    private RandomAccessFile sdffFile ;

    /** the file that will be used to access the memory data */
    private RandomAccessFile memoryFile ;

    /** reader for data read from SDFF */
    DumpReader dumpReader ;

    /** AS level JavaRuntime */
    private JavaRuntimeProxy jvmProxy;

    /** process owned */
    private Vector processes = new Vector();

    /** address space id (from header) */
    private  long id ;

    /**
     * This is the index of this address space. Only memory range records whose address space id
     * equals it are kept.
     */
    private int arrayPosition;

    /**
     * This is the fixed size in bytes of each memory range record. It is used both to count
     * records and to step between them.
     */
    private static final int MEMRANGE_SIZE = 64;

    /**
     * @return A simple 'toString' for the address space.<br>
     * In this case the address space id displayed as hex.
     */
    public String toString() {
        // The id is shown as hex, whereas id() gives it in decimal.
        return "0x"+Long.toHexString(id);
    }

    private void getMemRanges(RandomAccessFile raf, long offset, long length) {
        Vector myMemRanges = new Vector();
        int count = 0;

        Trace.writeToTrace("Entry getMemRanges - offset = "+offset+"  length= "+length);

        // Work out how many ranges we should expect to see
        // 1.  Subtract the offset from the file at which the metadata starts
        // 2.  Offset the offset of the MMRS with the length of the metadata

        // First, get the location of the metadata

        long work_offset = offset + length - 8L;
     
        boolean metaDataPresent = true;
        try {
            raf.seek(work_offset);
        
            // And then read in the value at that location
		  	
            work_offset = raf.readLong();
        
            if (0L >= work_offset) {
                metaDataPresent = false;
            }
            else {
                   byte [] bytes = new byte [8]; 
                   raf.seek(work_offset);
                   raf.read(bytes,0, 8);
                   String eye = new String(bytes,"ASCII");
                   // A bad eyecatcher is only traced. The metadata is still treated as present and
                   // still shortens the record count.
                   if (!eye.equals(SdffConstants.SEGMENT_Eye_SdffMeta)){
                       Trace.writeToTrace("getMemRanges : invalid METADATA Eyecatcher");
                   }
                   metaDataPresent = true;
            }
     
        } catch (IOException ioe) {
            System.out.println("!!!!! IOEXception out of getMemRanges");
            metaDataPresent = false;
        }

        if (metaDataPresent) {
            // With metadata present the records end where the metadata begins, so this works out
            // to work_offset - offset - MEMRANGE_SIZE bytes. For example, offset 1000, length 400
            // and metadata at 1300 give 400 - 64 - 100 = 236, which becomes 3 records after the
            // division below.
            count = (int)(length - MEMRANGE_SIZE);
            count -= (int)(offset + length - work_offset);
        } else {
            // Without metadata the header and the trailing 8-byte pointer are excluded, and the
            // records fill the bytes in between.
            count = (int) (length - SdffStd.getSize() - 8L);
        }
        
        // There will be one MemRange header per memory range
        // and each is the same size and so we can easily
        // calculate how many ranges we should see
        
        count /= MEMRANGE_SIZE;
        
        //there should be 'count' ranges between offset_in_file and offset_in_file + length

        long offset_in_file = offset + SdffStd.getSize();
        MemRange currentMemRange = null;

        Trace.writeToTrace("MEMRANGES START");
        for (int i=0; i < count; i++) {
        	
        	try {
        		raf.seek(offset_in_file);
        		// now in "Meta Data" area: address space id, then a skipped field
        	
        		long as_id = raf.readLong();
        		raf.readLong();
        	
            // now in MemRange struct
        	
        		long start_address = raf.readLong();
        		long memory_length = raf.readLong();
        		long memOffset = raf.readLong();
        	
        		Trace.writeToTrace("--Got start 0x"+Long.toHexString(start_address)+" length 0x"+Long.toHexString(memory_length)+" offset 0x"+Long.toHexString(memOffset)+" as_id "+as_id+" arrayPosition "+arrayPosition);
        	
        		// Records for every address space share this section, so only those tagged with
        		// this space's index are kept.
        		if (as_id == arrayPosition) {
        			// Merging only ever joins a record to the range directly before it. Records
        			// out of address order therefore stay as separate ranges rather than failing.
        			if (currentMemRange != null) {
        				if (currentMemRange.mergeRanges(start_address, memory_length, memOffset)) {
        					Trace.writeToTrace("--Merged "+currentMemRange);
        				} else {
        					myMemRanges.add(currentMemRange);
        					Trace.writeToTrace("--Added "+currentMemRange);
        					currentMemRange = new MemRange(start_address, memory_length, memOffset);
        					Trace.writeToTrace("--Created "+currentMemRange);
        				}
        			} else {
        				currentMemRange = new MemRange(start_address, memory_length, memOffset);
        				Trace.writeToTrace("--Created "+currentMemRange);
        			}
        		} else {
        			Trace.writeToTrace("--Ignoring");
        		}
        	} catch (IOException e) {
        		Trace.writeToTrace(e.toString());
        		Thread.dumpStack();
        	}
        	// Each record occupies MEMRANGE_SIZE bytes although only five longs are read. The
        	// fixed stride skips the rest.
        	offset_in_file += MEMRANGE_SIZE;
        }
        if (currentMemRange != null){
            myMemRanges.add(currentMemRange);
            Trace.writeToTrace("--Added "+currentMemRange);
        }
        memRanges = new MemRange[myMemRanges.size()];
        {
            int i = 0;
            for (Iterator memRangeIterator = myMemRanges.iterator(); memRangeIterator.hasNext(); ) {
                memRanges[i++] = (MemRange) memRangeIterator.next();
            }
        }
        Trace.writeToTrace("MEMRANGES END");
    }
    
    private class MemRange {
        long start_address;
        long memory_length; // memoryrange fields
        /**
         * end_address and end_offset are inclusive, so a range of length 1 has start equal to end.
         */
        long end_address;
        
        long offset;
        long end_offset;
        MemRange(long start_address, long memory_length, long offset){
            this.start_address = start_address;
            this.memory_length = memory_length;
            this.end_address = start_address + memory_length - 1;
            this.offset = offset;
            this.end_offset = offset + memory_length - 1;
        }
        boolean mergeRanges(long start_address, long memory_length, long offset){
            // A range is accepted only if it starts inside the current one or at the byte just
            // after end_address. Anything else starts a new MemRange.
            if (  start_address >= this.start_address &&
                  start_address <= this.end_address + 1){
                // start address within range or contiguous with it
                // we ignore invalid possiblities eg. this.start_address lies withing new range
                if (start_address + memory_length - 1 <=this.end_address){
                    // already range
                    return true;
                }
                // new start address is within current range but new end address is out of it
                
                // 0x1000 10  0x1000
                // 0x1005 5   0x1005
                // new offset should be off this.offset + start_address - this.start_address
                long start_difference = start_address - this.start_address;
                // Extension is allowed only where the file data is also contiguous. For example,
                // current 0x1000 length 0x10 offset 0x200 plus new 0x1008 length 0x10 offset 0x208
                // gives end 0x1017, length 0x18 and end_offset 0x217. The same range at offset
                // 0x300 is refused.
                if (offset == (this.offset + start_difference)){
                    this.end_address = start_address + memory_length - 1;
                    this.memory_length = this.end_address - this.start_address + 1;
                    this.end_offset = this.offset + this.memory_length - 1;
                    return true;
                }
            }
            return false;
        }
        /**
         * -1 is the "not in this range" result, checked by getOffset.
         */
        long addrToOffset(long addr){
            if (addr >= start_address && addr <= end_address){
                return offset + (addr - start_address);
            } else {
                return -1;
            }
        }
        long offsetToAddr(long offset){
            if (offset >= this.offset && offset <= this.end_offset){
                return start_address + (offset - this.offset);
            } else {
                return -1;
            }
        }
        public String toString(){
            return (new StringBuffer()).append("Start Address 0x").append(Long.toHexString(start_address)).append(" length ").append(memory_length).append(" end Address 0x").append(Long.toHexString(end_address)).append(" offset ").append(offset).append("\n").toString();
        }
        
    }
    
    /**
     * The first matching range wins, and -1 means the address is not in the dump. memRanges is
     * only set at the end of the constructor.
     */
    public long getOffset(long address) throws IOException{
        for (int i=0; i< memRanges.length; i++){
            
            long offset = memRanges[i].addrToOffset(address);
            if (offset != -1 ){
                return offset;
            }
        }
        return -1;
    }

    /**
     * This is the reverse of getOffset: the first range holding the file offset wins, and -1 means
     * none does.
     */
    public long getAddress(long offset) throws IOException{
        for (int i=0; i< memRanges.length; i++){
            long address = memRanges[i].offsetToAddr(offset);
            if (address != -1){
                return address;
            }
        }
        return -1;
    }
    
   /**
    * @param theDump the dump containing this address space
    * @param mmo offset at which the memory range data begins
    * @param mml length of the memory range data
    * @param sdffRaf RandomAccessFile - the file which will be used
    *       to access sdff specific data.
    * @param memoryRaf RandomAccessFile - the file which will be used
    *       to access the memory data.
    * @param position index of this address space
    */
    public SDFFAddressSpace(SDFFDump theDump, long mmo, long mml, RandomAccessFile sdffRaf, RandomAccessFile memoryRaf, int position) {
                 
        image = theDump;
        arrayPosition = position;
        memoryFile = memoryRaf;

        this.sdffFile = sdffRaf;

        // getSystemType() must not return null here.
        this.platformName = theDump.getPlatformName();

        // Memory reads go through DumpReader, which calls back into this class as the Mapper to
        // turn addresses into file offsets.
        if (memoryRaf != null) {
            this.dumpReader = new DumpReader( this.memoryFile ,theDump.getWordType(), theDump.getWordLength(), this) ;
        } else {
            // An address space cannot be built without a memory file.
            throw new RuntimeException("No memory file");
        }

	boolean format_problem_found = false;
        try {
            id = sdffRaf.readLong();
            Trace.writeToTrace("ADDRSPC id is: "+ id);
            long prCount = sdffRaf.readLong();

		    // peek past the next field to see whether the process data follows directly
		    long temp_pos = sdffRaf.getFilePointer();
		    sdffRaf.readLong();
			// In the newer layout process records start here, as a length followed by an
			// eyecatcher. A byte other than 'P' means the older layout, with a current process
			// index in between.
			if ( sdffRaf.readByte() != 'P' ) // older format: current process index is present
			{
			         sdffRaf.seek(temp_pos);
 				     currentProcessIndex = sdffRaf.readInt();
                     Trace.writeToTrace("There appear to be "+prCount+" processes and current process index is " +currentProcessIndex);
                     // The 4-byte index plus these 60 bytes skip 64 bytes in all, leaving the file
                     // at the first process record.
                     byte[] ba = new byte[60];
                     sdffRaf.read(ba);
            }
			else   // newer format case
			{
			     Trace.writeToTrace("There appear to be "+prCount+" processes ");
                 // The newer layout has no current process index, so it stays 0.
                 sdffRaf.seek(temp_pos);
        	}
			long prOffset_in_file = sdffRaf.getFilePointer();
		    format_problem_found = loadProcesses(prOffset_in_file,sdffRaf, prCount);
		    if (format_problem_found) // Try again with different offset
        	{
        		Trace.writeToTrace("First pass at loadProcesses failed ... retry using different format ");
                // If the process records do not validate at the expected place, one retry is made
                // 64 bytes further on, the size of the older layout's extra block.
                format_problem_found = loadProcesses(prOffset_in_file+64L,sdffRaf, prCount);
                if (format_problem_found)
        	        ErrorLog.output("PROCESSS eyecatcher invalid\nFurther failures expected");
        	}

        } catch (IOException e) {
            ErrorLog.output("IOException " + e);
            java.lang.Thread.dumpStack();

        }
            		    					  
        // Memory ranges are read even when process loading failed. getMemRanges seeks for itself,
        // so the file position left by process loading does not matter.
        this.getMemRanges(this.sdffFile, mmo, mml);
    }


    /** read the count of ADDRSPC structs from the SDFF file */
    public static int countThem(long o, RandomAccessFile raf) {
        // 8 byte eyecatcher
        byte [] asEyeCatcher= new byte [8];
        int count = 0;
        long asOffset_in_file = o + SdffStd.getSize();

        try {
            raf.seek(asOffset_in_file);

            // The count is the first long after the standard header, and an eyecatcher follows
            // after one more 8-byte field.
            count = (int)raf.readLong();

            raf.readLong();
		    raf.readFully(asEyeCatcher);
            String y = new String(asEyeCatcher);
		    // A bad eyecatcher or a read failure yields 0 address spaces rather than an exception.
		    if ( true != y.equals(SdffConstants.SEGMENT_Eye_SdffAs))
			{ErrorLog.output("ADDRSPC eyecatcher invalid"); count = 0; }

        } catch(IOException e) {
		System.out.println("\nIOException caught in SDFFAddressSpace:countThem");
		count = 0;
        }
         return count;
    }
    /**
     * @return an iterator of all processes which are part of the address space represented by this proxy.
     * The iterator returns com.ibm.dtfj.image.ImageProcesses.
     */
    public Iterator getProcesses() {
         return processes.iterator();
    }

    /**
     * @return the generated id of the address space.
     */
    public String id() {
        return Long.toString(id);
    }

    /**
     * The pointer is attached to MemoryAccessException so callers can see which address failed.
     */
    private ImagePointer getImagePointer(long address){
        // look this up here because we might want to do something with the ImageAddresSpace instead ?
        ImagePointer myPointer = (ImagePointerEffigy)Effigy.create("ImagePointerEffigy", this.getPointer(address), this, getPlatformName());
        return myPointer;

    }
    /**
     * Read specified number of bytes at an address.
     * Platform will need implementing as an interface with byte readers in each platform.
     * @param   address the address to read from.
     * @param   len the number of bytes to read.
     * @return an array containing the bytes read.
     * @throws MemoryAccessException
     */
    public byte[] readBytes(long address, long len) throws MemoryAccessException {
        try {
            return dumpReader.readBytes(address, len);
        } catch (IOException e) { 
            // IOException is rethrown as MemoryAccessException so callers see one failure type for
            // unreadable addresses.
            throw new MemoryAccessException(getImagePointer(address), "IOException "+e+", could not read address 0x"+Long.toHexString(address));
        }
    }

    /**
     * Read a single byte from the specified address.
     * @param address the address at which to read the byte.
     */
    public long readByte(long address) throws MemoryAccessException {
        try{
            return dumpReader.readByte(address);
        }
        catch(IOException e){
            throw new MemoryAccessException(getImagePointer(address), "IOException "+e+", could not read address 0x"+Long.toHexString(address));
        }
    }

    /**
     * Read an integer value from the specified address in the appropriate endian.
     * Platform will need implementing as an interface with byte readers in each platform.
     * @param address the address to read from.
     * @throws MemoryAccessException
     */
    public long readInt(long address) throws MemoryAccessException {
        try{
            return dumpReader.readInt(address);
        }
        catch(IOException e){
            throw new MemoryAccessException(getImagePointer(address), "IOException "+e+", could not read address 0x"+Long.toHexString(address));
        }
    }

    /**
     * Read a long value from the specified address in the appropriate endian.
     * Platform will need implementing as an interface with byte readers in each platform.
     * @param address the address to read from.
     * @throws MemoryAccessException
     */
    public long readLong(long address) throws MemoryAccessException {
        try {
            return dumpReader.readLong(address);
        }
        catch(IOException e){
            throw new MemoryAccessException(getImagePointer(address), "IOException "+e+", could not read address 0x"+Long.toHexString(address));
        }
    }

    /**
     * Read a short value from the specified address in the appropriate endian.
     * Platform will need implementing as an interface with byte readers in each platform.
     * @param   address the address to read from.
     * @throws MemoryAccessException
     */
    public long readShort(long address) throws MemoryAccessException {
        try{
            return dumpReader.Short(address);
        }
        catch(IOException e){
            throw new MemoryAccessException(getImagePointer(address), "IOException "+e+", could not read address 0x"+Long.toHexString(address));
        }
    }

    /**
     * Read a pointer value from the specified address.
     * @param address the address to read from
     * @throws MemoryAccessException
     */
    public long readPointer(long address) throws MemoryAccessException {
        try{
            return dumpReader.readPointer(address);
        }
        catch (IOException e) {
            throw new MemoryAccessException(getImagePointer(address), "IOException "+e+", could not read address 0x"+Long.toHexString(address));
        }
    }

    /**
     * Read a string from the specified address.
     * @param address the address to read from
     * @return a string from the specified address
     * @throws MemoryAccessException
     */
    public String readString(long address) throws MemoryAccessException {
        try{
            return dumpReader.readString(address);
        }
        catch(IOException e){
            throw new MemoryAccessException(getImagePointer(address), "IOException "+e+", could not read address 0x"+Long.toHexString(address));
        }
    }


    /**
     * This is not in DTFJ interface but is needed for reading the JavaVM
	 * type name string.
	 * The string is stored in 16 bit format and this need converting to 8 bit ascii
     * @param address the address to read from
     * @return a character array
     * @throws MemoryAccessException
     */
    public char[] readCharArray(long address) throws MemoryAccessException {
        try{
            return dumpReader.readCharArray(address);
        }
        catch(IOException e){
            throw new MemoryAccessException(getImagePointer(address), "IOException "+e+", could not read address 0x"+Long.toHexString(address));
        }
    }

	/**
	 * This is now more like getCurrentProcessProxy
	 * but without the Effigy as index has already
	 * been checked.
	 */
    public ImageProcess getCurrentProcess() {
         // currentProcessIndex comes from the older header layout or defaults to 0. Vector.get
         // throws if no process with that index was loaded.
         return (ImageProcess) processes.get(currentProcessIndex);
    }

	/**
	 * Return current Process from the list.
	 * Index is the result of the header parse.
	 */
	public ImageProcessProxy getCurrentProcessProxy() {
        // This has the same index rule as getCurrentProcess and returns the proxy behind the
        // effigy.
        return (((ImageProcessEffigy) processes.get(currentProcessIndex)).getProxy());
	}
 
 /** go through the process structs in the SDFF, checking each
     * eyecatcher and creating a process for each valid one.
     * @return true if a format problem was found
     */ 
    private boolean loadProcesses(long start, RandomAccessFile raf, long prCount)
    {
           boolean format_problem_found = false;
    	   long prOffset_in_file = start;
    	   long prLength ;
           byte[] prEyeCatcher= new byte [8];
   	       try {
               processes.clear();
               for(int j=0; j<prCount;j++){
               Trace.writeToTrace("Checking PROCESS with index "+j);
		       // each record starts where the one before it ends
		       raf.seek(prOffset_in_file);
               prLength = raf.readLong();
               Trace.writeToTrace("Process length is "+prLength);
		       Trace.writeToTrace("Checking PROCESS eyecatcher @ offset " + raf.getFilePointer());
		   	   raf.readFully(prEyeCatcher);
               String y = new String(prEyeCatcher);
		       if ( true == y.equals(SdffConstants.SEGMENT_Eye_SdffProc))
		       {
		    	      Trace.writeToTrace("PROCESS eyecatcher is valid");
		       }
		       else
		       {
                      format_problem_found = true;
                      // This forces the loop to end at the first bad eyecatcher, leaving later
                      // records unread.
                      j = (int)prCount;
		       }
   	           if ( false == format_problem_found)
		       {
		           ImageProcessEffigy myProcess = (ImageProcessEffigy)Effigy.create("ImageProcessEffigy", new SDFFProcess(prOffset_in_file, prLength, raf, this, image), this, getPlatformName());
                   processes.add(myProcess);
   		           // prLength is the stride from one process record to the next.
   		           prOffset_in_file += prLength;
		       }
 	       }  // end for
 	       } catch(IOException e) {
		     System.err.println("\nIOException caught in SDFFAddressSpace:loadProcesses");
             format_problem_found = true;
        }
	    return(format_problem_found);       
    }
    
    /** <p>An address space within an image may also have a header</p>
     * <p>containing data which helps identify the target system.</p>
     * <p>eg processor type and memory size.</p>
     */
    public byte[] getMetaData() {
    	
    	// SDFF images return null here.
    	return(null); // meta data not implemented for SDFF images

    }

    /**
     * <p>Returns the RAS (Reliability, Availability and Serviceability)</p> 
     * <p>for the image.</p> 
     * <p>This may be absent. It is null if not present.</p> 
     * @return a com.ibm.dtfj.image.Ras or null if it is absent
    */
    public Ras getRas() {
    	return(image.getRas()); // should return Ras in containing image
    }

    /**
     *  Returns the word length
     */
    public WordLength getWordLength() {
        return (image.getWordLength());
    }
    /**
     * Set the java runtime associated with this address space
     * @param proxy the JavaRuntime associated with that address space 
     */
    public void setJavaRuntimeProxy(JavaRuntimeProxy proxy){
        this.jvmProxy = proxy;
    }

    /** 
     * Get the java runtime associated with this address space.
     * This will be null if there is no java runtime in the address 
     * space. 
     */
    public JavaRuntimeProxy getJavaRuntimeProxy(){
        return (this.jvmProxy);
    }
    /**
     *  Returns the word type.
     */
    public WordType getWordType(){
       return (image.getWordType());
    }
    /**
     *  Sets the platform name.
     */
    public void setPlatformName(String aPlatformName){
    	platformName = aPlatformName;
    }
    /**
     *  Returns the platform name.
     */
    public String getPlatformName(){
    	return (platformName);
    }
    
    /**
     * @param address to get pointer to from this class.
     * Returns an ImagePointerProxy
     */
    public ImagePointerProxy getPointer(long address) {
    	 return(new ImagePointerProxy(address, this));
    }

    /**
     * Get data object descriptor already created 
     * @param type of data object descriptor previously created 
     * in  DataObjectDescriptorCollection
     */
    public DataObjectDescriptor getDescriptor(String type) {
    	// check assumption that this is at image level
        return(image.getDescriptor(type));
    }
    
    private Vector imageSections = null;
    
    public Iterator getImageSections() {
          
        // The sections are built once and cached, one per merged memory range, in the order the
        // records appeared in the file.
        if (imageSections == null){
            imageSections = new Vector(memRanges.length);

            for (int i=0; i< memRanges.length; i++){
                imageSections.add(new ImageSectionImpl(
                                (ImagePointer)Effigy.create("ImagePointerEffigy", new ImagePointerProxy(memRanges[i].start_address,this), this, getPlatformName()),
                                memRanges[i].memory_length,
                                "Memory Range "+i,
                                false, false, false, false
                                ));
            }
        }
        return (imageSections.iterator());
    }

    
    public AddressSpaceProxy getCopy(){
        try {
            return (AddressSpaceProxy)this.clone();
        } catch (CloneNotSupportedException e){
            System.err.println("SDFFAddressSpace.getCopy() couldn't clone oneself.");
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Proxy is supposed to implement an equals test.
     */
    public boolean equals(Object obj) {
        if (obj instanceof SDFFAddressSpace) {
            // Equality is identity: this object itself, or an effigy wrapping it.
            return this == obj;
        } else if (obj instanceof ImageAddressSpaceEffigy) {
            return this == ((ImageAddressSpaceEffigy)obj).getProxy();
        } else {
            return false;
        }
    }    
}
