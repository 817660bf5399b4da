package com.ibm.dtfj.sov.sdffReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Class to represent the SDFF standard section header.
 */

public class SdffStd {

	public long sectionLen;
	public long sectionType;
	public byte[] sectionEye = new byte[8];
	public long sectionVer;
	
   /**
    * Four 8-byte fields: length, type, eye catcher and version.
    */
   public static long getSize() {
	   return 32L;
   }

   /**
    * type must be 0 to 4, otherwise an ArrayIndexOutOfBoundsException is thrown. The table order
    * matches the SEGMENT_ constants.
    */
   public SdffStd(long type, long ver) {
	   
	   String[] SEGMENT_EYECATCHER = {
			   SdffConstants.SEGMENT_Eye_SdffHead,
			   SdffConstants.SEGMENT_Eye_SdffPrth,
			   SdffConstants.SEGMENT_Eye_SdffMmem,
			   SdffConstants.SEGMENT_Eye_SdffMem,
			   SdffConstants.SEGMENT_Eye_SdffRas};
	   
	   sectionType = type;
	   sectionEye = SEGMENT_EYECATCHER[(int)type].getBytes();
	   sectionVer = ver;
   }
	
	/**
	 * Fields are read big-endian in this fixed order. Fewer than 32 bytes gives an EOFException.
	 */
	public SdffStd(byte[] bytes)  throws IOException {
		 
		// Memory area from which data will be read.
	    ByteArrayInputStream byteStream =
              new ByteArrayInputStream(bytes);
        DataInputStream dataStream = new DataInputStream(byteStream);
     
        /*
         * Use DataInputStream methods to extract section header fields
         */
        
        // Read in the section length
        sectionLen = dataStream.readLong();

        // Read in the section type
        sectionType = dataStream.readLong();
 
        // Read in the eyecatcher
        dataStream.readFully(sectionEye);
 
        // Read in the section version
        sectionVer = dataStream.readLong();
	}

    /**
     * True only when the eye is one of the five segment eye catchers and the type matches it.
     * Other eye catchers, such as meta, return false. Only the low 32 bits of sectionType are
     * compared.
     */
    public boolean checkMatch()
    {
    	boolean bresult = true;
    	String eyeCatcher = new String(sectionEye);
    	
    	if(true == eyeCatcher.equals(SdffConstants.SEGMENT_Eye_SdffHead)) {
    		if((int)sectionType != SdffConstants.SEGMENT_SdffHead) {
    			bresult = false;
    		}
    	}
    	else if(true == eyeCatcher.equals(SdffConstants.SEGMENT_Eye_SdffPrth)) {
    		if((int)sectionType != SdffConstants.SEGMENT_Sdffprth) {
    			bresult = false;
    		}
    	}
    	else if(true == eyeCatcher.equals(SdffConstants.SEGMENT_Eye_SdffMmem)) {
    		if((int)sectionType != SdffConstants.SEGMENT_Sdffmmap) {
    			bresult = false;
    		}
    	}
    	else if(true == eyeCatcher.equals(SdffConstants.SEGMENT_Eye_SdffMem)) {
    		if((int)sectionType != SdffConstants.SEGMENT_Sdffmem) {
    			bresult = false;
    		}
    	}
    	else if(true == eyeCatcher.equals(SdffConstants.SEGMENT_Eye_SdffRas)) {
    		if((int)sectionType != SdffConstants.SEGMENT_SdffRas) {
    			bresult = false;
    		}
    	}
    	else {
    		bresult = false;
    	}
    	
        return bresult;
    }
    
}
