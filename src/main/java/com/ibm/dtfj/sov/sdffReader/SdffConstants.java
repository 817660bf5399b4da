/*
 * Holds the shared constants for reading SDFF data: segment type codes, eight-byte eye-catcher
 * tags and their String forms, a version value, container format codes with readable descriptions,
 * and a byte count for checksumming. All members are public static fields, read by class name.
 */
package com.ibm.dtfj.sov.sdffReader;

/**
 * Class is for storing various constants
 */
public class SdffConstants {

	   /* Segment types */
	   public static int SEGMENT_SdffHead = 0;
	   /**
	    * Segment type codes run consecutively from 0 for SEGMENT_SdffHead to 4 for
	    * SEGMENT_SdffRas.
	    */
	   public static int SEGMENT_Sdffprth = 1;
	   public static int SEGMENT_Sdffmmap = 2;
	   public static int SEGMENT_Sdffmem  = 3;
	   public static int SEGMENT_SdffRas  = 4;
	   
	   /* Eye Catcher definitions */
	   public static byte[] sdffhead   =  {'S','D','F','F','H','E','A','D'};
	   /**
	    * Every eye-catcher is exactly eight bytes, and shorter tags are padded on the right with
	    * spaces, as in "THREAD  ", so a comparison against them must include the padding.
	    */
	   public static byte[] sdffprth   =  {'S','D','F','F','P','R','T','H'};
	   /**
	    * Despite the field name, these bytes spell SDFFMMAP.
	    */
	   public static byte[] sdffmmem   =  {'S','D','F','F','M','M','A','P'};
	   public static byte[] sdffmem    =  {'S','D','F','F','M','E','M',' '};
	   public static byte[] sdffmeta   =  {'S','D','F','F','M','A','T','A'};
	   public static byte[] sdffas     =  {'A','D','D','R','S','P','C',' '};
	   public static byte[] sdffproc   =  {'P','R','O','C','E','S','S',' '};
	   public static byte[] sdffthread =  {'T','H','R','E','A','D',' ',' '};
	   public static byte[] sdffenv    =  {'E','N','V','D','A','T','A',' '};
	   public static byte[] sdffloaded =  {'L','O','A','D','E','D',' ',' '};
	   public static byte[] sdffjstack =  {'J','S','T','A','C','K','T','R'};
	   public static byte[] sdffnstack =  {'N','S','T','A','C','K','T','R'};
	   public static byte[] sdffregister= {'R','E','G','I','S','T','E','R'};
	   public static byte[] sdffras     =  {'S','D','F','F','R','A','S',' '};
	   
	   /**
	    * Each String is decoded from its byte array with the platform default charset, so its
	    * contents depend on that charset.
	    */
	   public static String SEGMENT_Eye_SdffHead = new String(sdffhead);
	   public static String SEGMENT_Eye_SdffPrth = new String(sdffprth);
	   public static String SEGMENT_Eye_SdffMmem = new String(sdffmmem);
	   public static String SEGMENT_Eye_SdffMem  = new String(sdffmem);
	   public static String SEGMENT_Eye_SdffMeta = new String(sdffmeta);
	   public static String SEGMENT_Eye_SdffAs = new String(sdffas);
	   public static String SEGMENT_Eye_SdffProc = new String(sdffproc);
	   public static String SEGMENT_Eye_SdffThread = new String(sdffthread);
	   public static String SEGMENT_Eye_SdffEnvData = new String(sdffenv);
	   public static String SEGMENT_Eye_SdffLoaded = new String(sdffloaded);
	   public static String SEGMENT_Eye_SdffJstackTr = new String(sdffjstack);
	   public static String SEGMENT_Eye_SdffNstackTr = new String(sdffnstack);
	   public static String SEGMENT_Eye_SdffRegister = new String(sdffregister);
	   public static String SEGMENT_Eye_SdffRas = new String(sdffras);
	   
	   public static int VERSION1_0_0 = 100;
	   
	   public static final int FORMAT_CLASSIC  = 0;
	   public static final int FORMAT_ARCHIVE_V1 = 1;
	   public static final int FORMAT_ARCHIVE_V2 = 2;
	   /**
	    * The format codes index this array, so FORMAT_CLASSIC (0) gives the flat-file text and
	    * FORMAT_ARCHIVE_V2 (2) gives the second jar version.
	    */
	   public static String[] FORMAT_DESCRIPTION = {
	   "Original format - single flat file",
	   "Jar file containing SDFF header data, original dump and (possibly) libraries",
	   "Jar file containing SDFF header data, original dump and (possibly) libraries. second version"};
	   // versions available for general comparison
	   public static final int FORMAT_FIRST = FORMAT_CLASSIC;
	   /**
	    * FORMAT_FIRST and FORMAT_LAST bound the codes 0 to 2, so any code in that range is a valid
	    * index into FORMAT_DESCRIPTION.
	    */
	   public static final int FORMAT_LAST = FORMAT_ARCHIVE_V2;
	   public static final int HOW_MUCH_TO_CHECKSUM = 4096;  // How many bytes should we use for FileCRC32()
}
