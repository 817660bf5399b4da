/*
 * Represents a 32-byte SDFF section header with four fields: length, type, an 8-byte eyecatcher
 * and version, each 8 bytes. One constructor builds a header for output by picking the eyecatcher
 * that matches the type. The other decodes one from bytes in big-endian order through
 * DataInputStream. checkMatch confirms that the eyecatcher and the type agree.
 */
package com.ibm.dtfj.sov.sdffReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/*
 * SDFF Section Header Object (Standard Segment)
 */
public class SdffStd {
	
	public byte[] sectionEye = new byte[8];
	public long sectionLen;
	public long sectionType;

	public long sectionVer;



	/**
	 * Four 8-byte fields: 8 + 8 + 8 + 8 = 32.
	 */
	public static long getSize() {
		return 32;
	}

	/* constructor when writing to output file */
	public SdffStd(long type, long ver) {
		
		// The type is used as an index into this array, so it must be 0 to 4, in this order; any
		// other value throws ArrayIndexOutOfBoundsException. sectionLen is left at 0 by this
		// constructor.
		String[] SEGMENT_EYECATCHER ={SdffConstants.SEGMENT_Eye_SdffHead, SdffConstants.SEGMENT_Eye_SdffPrth, SdffConstants.SEGMENT_Eye_SdffMmem, SdffConstants.SEGMENT_Eye_SdffMem, SdffConstants.SEGMENT_Eye_SdffRas};
		sectionType = type;
		sectionEye = SEGMENT_EYECATCHER[(int)type].getBytes();
		sectionVer = ver;

	}
	
	/* constructor object from file input. we pass in and read from input stream and return section header object */
	public SdffStd(byte[] bytes) throws IOException {
		
		/* initialising the object from file input */
		ByteArrayInputStream ba = new ByteArrayInputStream(bytes);
		DataInputStream da = new DataInputStream(ba);
	    // The field order here (length, type, eyecatcher, version) defines the byte layout; fewer
	    // than 32 bytes causes an EOFException.
	    sectionLen = da.readLong();
	    sectionType = da.readLong();
	    da.readFully(sectionEye);
	    sectionVer = da.readLong();

	}
	
	/**
	 * Returns false for an unknown eyecatcher, or when the type does not equal the constant paired
	 * with that eyecatcher. The type is cast to int before comparing.
	 */
	public boolean	checkMatch() {
		/* compare section type with eye catcher */
		boolean bresult = true;
		String y = new String(sectionEye);
		{
			if ( true == y.equals(SdffConstants.SEGMENT_Eye_SdffHead)) {
				if ((int)sectionType != SdffConstants.SEGMENT_SdffHead) {
					bresult = false;
				}
			} else {    
		        if ( true == y.equals(SdffConstants.SEGMENT_Eye_SdffPrth)) {	
		           if ((int)sectionType != SdffConstants.SEGMENT_Sdffprth) {
		        	   bresult = false;
		           }
		       }  else { 
		           if ( true == y.equals(SdffConstants.SEGMENT_Eye_SdffMmem)) {	
				           if ((int)sectionType != SdffConstants.SEGMENT_Sdffmmap) {
				        	   bresult = false;
				           }
		           } else {    
			            if ( true == y.equals(SdffConstants.SEGMENT_Eye_SdffMem)) {	       
					           if ((int)sectionType != SdffConstants.SEGMENT_Sdffmem) {
						        	   bresult = false;
					           }		            	
			            }  else {
				            if ( true == y.equals(SdffConstants.SEGMENT_Eye_SdffRas)) {	       
						           if ((int)sectionType != SdffConstants.SEGMENT_SdffRas) {
							        	   bresult = false;
						           }		            	
				            }  else {
				        		   bresult = false;
				        	   }
			            }
		           }
		       }
		    }
		}
		return bresult;
	}
}
