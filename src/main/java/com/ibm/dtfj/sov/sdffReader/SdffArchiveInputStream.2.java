package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.sov.utils.FileCRC32;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Provides functionality for extracting information from the SDFF Java archive
 */
public class SdffArchiveInputStream 
{		
    private JarInputStream jarIn;	
    private String extractSdffHeaderName;
    private String extractOriginalDumpName;
    private String extractSdffHeaderPath;
    private String extractOriginalDumpPath;
    
    private long sdffHeaderCrc32FromManifest;
    private long originalDumpCrc32FromManifest;
    private String sdffHeaderNameFromManifest;
    private String originalDumpNameFromManifest;
	/**
	 * Must be set before any SdffArchiveData is built, because that inner class reads it to decide
	 * whether a size token follows the CRC.
	 */
	private int newSdffFormatVersion ;	

    /**
     * Constructor takes a single File argument with the SDFF archive name
     * @param SDFFFile the SDFF Java archive
     * 
     */
    public SdffArchiveInputStream (File SDFFFile) throws IOException
    {
    	// The archive is opened twice. This first pass only validates the manifest and the first
    	// two entries. It then reopens the archive so extractHeader starts again at the first
    	// entry.
    	Trace.writeToTrace("Entry to SdffArchiveInputStream constructor ("+SDFFFile+")");
        jarIn = null;
        
        jarIn = new JarInputStream(new FileInputStream(SDFFFile));
        
    	Trace.writeToTrace("SdffArchiveInputStream opened Jar, getting manifest ("+SDFFFile+")");
        /* Validate the sdff manifest */
		Manifest jarManifest = jarIn.getManifest ();
    	Trace.writeToTrace("SdffArchiveInputStream got manifest ("+SDFFFile+")");
        Attributes jarManifestMainAttributes = jarManifest.getMainAttributes ();
        // Check that the manifest version is OK
        String newSdffVersion = jarManifestMainAttributes.getValue(Attributes.Name.MANIFEST_VERSION );
        // The match is exact, so a value such as "1.0" is rejected. A missing attribute gives a
        // NullPointerException here rather than an IOException.
        if (!newSdffVersion.equals("1")) {
        	Trace.writeToTrace("SdffArchiveInputStream: sdff manifest version is "+newSdffVersion+
            	" but should be " +"1");
            throw new IOException("sdff manifest version is "+newSdffVersion+
            	           " but should be " +"1");
        }
    	Trace.writeToTrace("SdffArchiveInputStream manifest version OK for ("+SDFFFile+")");

        // check the SDFF Archive vendor
        String newSdffVendor = jarManifestMainAttributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
        if (!newSdffVendor.equals("Example Vendor Lab (Sample Site)")) {
        	Trace.writeToTrace("SdffArchiveInputStream:sdff manifest vendor is "+newSdffVendor+
                    	" but should be "+"Example Vendor Lab (Sample Site)");
            throw new IOException("sdff manifest vendor is "+newSdffVendor+
                    	" but should be "+"Example Vendor Lab (Sample Site)");
        }
    	Trace.writeToTrace("SdffArchiveInputStream manifest vendor OK for ("+SDFFFile+")");


        // Check that the archive version is OK
        newSdffFormatVersion = Integer.parseInt(jarManifestMainAttributes.getValue (SdffArchive.FORMAT_VERSION) );
        if ((newSdffFormatVersion != SdffConstants.FORMAT_ARCHIVE_V1) &&
           (newSdffFormatVersion != SdffConstants.FORMAT_ARCHIVE_V2)) {
        	Trace.writeToTrace("SdffArchiveInputStream:sdff format version is "+newSdffFormatVersion+
                    	" but should be "+SdffConstants.FORMAT_ARCHIVE_V1+"or"+SdffConstants.FORMAT_ARCHIVE_V2);
            // This is a RuntimeException, so callers catching only IOException will not see it.
            throw new RuntimeException("sdff format version is "+newSdffFormatVersion+
                    	" but should be "+SdffConstants.FORMAT_ARCHIVE_V1+"or"+SdffConstants.FORMAT_ARCHIVE_V2);
        }
    	Trace.writeToTrace("SdffArchiveInputStream format version OK for ("+SDFFFile+")");

        sdffHeaderNameFromManifest = jarManifestMainAttributes.getValue (SdffArchive.SDFF_HEADER_NAME);
        // The manifest CRCs are decimal. They are later compared with the header and dump
        // checksums, never the library ones.
        sdffHeaderCrc32FromManifest = Long.parseLong(jarManifestMainAttributes.getValue (SdffArchive.SDFF_HEADER_CRC32));

        originalDumpNameFromManifest = jarManifestMainAttributes.getValue (SdffArchive.ORIGINAL_DUMP_NAME);
        originalDumpCrc32FromManifest = Long.parseLong(jarManifestMainAttributes.getValue (SdffArchive.ORIGINAL_DUMP_CRC32));

    	/*
    	 *  The SDFF Header and the original dump must be the first two entries in the archive
    	 * 
    	 *  Check that the first file is the SDFF header and store details
    	 */
        SdffArchiveData sda = null;
    	// Throwable is caught so that anything can be rewrapped as an IOException carrying only
    	// the message. That includes a null entry, a null extra field or a short token list.
    	try {
        	Trace.writeToTrace("SdffArchiveInputStream getting SDFF header ("+SDFFFile+")");
    		JarEntry currentJarEntry = jarIn.getNextJarEntry();
            // Kept only for comparison with the dump entry's time in getDumpTimestamp.
            headerTimestamp = currentJarEntry.getTime ();
    		sda = new SdffArchiveData (new String(currentJarEntry.getExtra()));
    		if ((sda.contentType == null) || (!sda.contentType.equals("SDFF Header"))) {
            	Trace.writeToTrace("SdffArchiveInputStream:Did not find an sdff header");
        		throw new IOException("Did not find an sdff header");
    		}

            // Set up the outFile's
            File sdffHeader = new File (currentJarEntry.getName());
            // getName drops any directory part, so the name compared with the manifest has no
            // path.
            extractSdffHeaderName = sdffHeader.getName ();

    	} catch (Throwable e) {
    		e.printStackTrace();
        	Trace.writeToTrace("SdffArchiveInputStream didn't get header for ("+SDFFFile+")"
    				+" expected content type '"+"SDFF Header"+"'"
    				+" but found '"+(sda == null ? null : sda.contentType)+"'");
    		throw new IOException(e.toString());
    	}
    	
    	// Check the sdff header name in the JarEntry matches that in the manifest.
    	// If it doesn't we either have a corrupted sdff archive or a coding error somewhere
    	if (!extractSdffHeaderName.equals(sdffHeaderNameFromManifest)) {
    		Trace.writeToTrace("SdffArchiveInputStream - Sdff header name "+extractSdffHeaderName
    				+" differs from that in the manifest "+sdffHeaderNameFromManifest);
           throw new RuntimeException("Corrupted Sdff Archive - invalid sdff header name");
    	} else {
    		// Replace characters that are not valid in file names
    		this.extractSdffHeaderName = normalize(this.extractSdffHeaderName);
    	}

    	/*
    	 *  The SDFF Header and the original dump must be the first two entries in the archive
    	 * 
    	 *  Check that the second file is the original dump and store details
    	 */
    	try {
        	Trace.writeToTrace("SdffArchiveInputStream getting original dump ("+SDFFFile+")");
    		JarEntry currentJarEntry = jarIn.getNextJarEntry();
            this.dumpTimestamp = currentJarEntry.getTime ();
            
    		sda = new SdffArchiveData (new String(currentJarEntry.getExtra()));
    		if ((sda.contentType == null) || (!sda.contentType.equals("Original Dump"))) {
            	Trace.writeToTrace("SdffArchiveInputStream:Did not find the original dump");
        		throw new IOException("Did not find the original dump");
    		}

            // Set up the outFile's
            File originalDump = new File (currentJarEntry.getName());
            extractOriginalDumpName = originalDump.getName ();

    	} catch (Throwable e) {
    		e.printStackTrace();
        	Trace.writeToTrace("SdffArchiveInputStream didn't get original dump for ("+SDFFFile+")"
    				+" expected content type '"+"Original Dump"+"'"
    				+" but found '"+sda.contentType+"'");
    		throw new IOException(e.toString());
    	}

    	// Check the original dump name in the JarEntry matches that in the manifest.
    	// If it doesn't we either have a corrupted sdff archive or a coding error somewhere
    	if (!extractOriginalDumpName.equals(originalDumpNameFromManifest)) {
    		Trace.writeToTrace("SdffArchiveInputStream - original dump name "+extractOriginalDumpName
    				+" differs from that in the manifest "+originalDumpNameFromManifest);
           throw new IOException("Corrupted Sdff Archive - invalid original dump name");
    	} else {
    		// Replace characters that are not valid in file names
    		this.extractOriginalDumpName = normalize(this.extractOriginalDumpName);
    	}

    	// Re-open archive from the start for other processing if necessary
    	close();
        // Reopened at the start so that extractHeader's first getNextJarEntry returns the header
        // again.
        jarIn = new JarInputStream(new FileInputStream(SDFFFile));
    }
   
    /*
     * Replace characters in a file name that would cause problems for java.io.File later on.
     */ 
    private String normalize(String fileName) 
	{
		// Each listed character becomes '_', for example "dump:1/a" gives "dump_1_a". Other
		// characters, including '(', are kept.
		StringBuffer normalizedName = new StringBuffer(fileName);
		char[] badChar = ")?<>\\/\":|".toCharArray();
		boolean swapped = false;

		for (int i=0 ; i<normalizedName.length(); i++){
			for (int j=0; j < badChar.length; j++){
				if ( normalizedName.charAt(i) == badChar[j]){
					normalizedName.setCharAt(i,'_');  /* If it's bad, replace it with underscore */
					swapped = true;
					break;
				}
			}
		}
		
		if (swapped) {
			System.err.println("WARNING: filename \""+fileName+ "\" contains bad characters " +
    		                   "and has been transformed to \""+normalizedName.toString()+"\"");
			return normalizedName.toString();
		}
    	// The same instance is returned when nothing was replaced.
    	return fileName;  /* No need to create a new string */
	}

    /**
     * Extract the SDFF header and optionally the original dump and the library files from the archive.
     * @param andOriginalDump true if the original dump is to be extracted
     * @param andLibraryFiles true if library files are to be extracted
     * @param destDir path of destination directory
     */    
    public void extractHeader (boolean andOriginalDump,  boolean andLibraryFiles, String destDir) throws IOException
    {
		// First the SDFF header
        JarEntry currentJarEntry = jarIn.getNextJarEntry();
		SdffArchiveData sda = new SdffArchiveData (new String(currentJarEntry.getExtra()));
        
        // The header name was normalized in the constructor, so it has no separators and stays
        // directly under destDir.
        extractSdffHeaderPath = destDir+File.separator+extractSdffHeaderName;
		// For version 1 archives the size is 0 and is not checked.
		checkedExtractFile (extractSdffHeaderPath, sdffHeaderCrc32FromManifest, sda.size, true);	   

		// Next the original dump
		if (andOriginalDump) {
	        currentJarEntry = jarIn.getNextJarEntry();
			sda = new SdffArchiveData (new String(currentJarEntry.getExtra()));
			
			extractOriginalDumpPath = destDir+File.separator+extractOriginalDumpName;
			checkedExtractFile (extractOriginalDumpPath, originalDumpCrc32FromManifest, sda.size, true);	   
		}

		// Finally process the libraries
        if (andLibraryFiles) {
        	Trace.writeToTrace("SdffArchiveInputStream: Extracting libraries to "+destDir);
	        while(true) {
	           currentJarEntry = jarIn.getNextJarEntry();
	           if (currentJarEntry == null) {
	              break;
	           }
			   sda = new SdffArchiveData (new String(currentJarEntry.getExtra()));
        	   // The raw entry name may contain directory parts or "..", hence the containment
        	   // check below.
        	   String libName = destDir+File.separator+currentJarEntry.getName();
        	   if (sda.contentType.equals("Library")) {
        		   if (!isWithinDirectory(destDir+File.separator, libName)) {
        			   Trace.writeToTrace("SdffArchiveInputStream: library entry "+currentJarEntry.getName()+
        					   " resolves outside "+destDir);
        			   throw new IOException("Library entry "+currentJarEntry.getName()+
        					   " resolves outside the destination directory "+destDir);
        		   }
				   // Library checks use the CRC from the entry's own extra field, not from the
				   // manifest.
				   checkedExtractFile (libName, sda.crc, sda.size, true);	   
        	   }
	        }
		}
    }

    /*
     * Check that a path lies within the given directory once both are resolved.
     */
    private static boolean isWithinDirectory(String dir, String path) throws IOException
    {
        // Canonical paths resolve "..", "." and links before the prefix test.
        String base = new File(dir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The trailing separator stops "/out" from accepting "/output/x".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return target.startsWith(base);
    }

    /**
     * Used both as the read chunk and as the output buffer size.
     */
    static int BUFFER_SIZE = 32*1024;

    /*
     * Extract a file of given size and crc from the input stream.
     * 
     * @param fileName full path of the file to be extracted
     * @param the expected CRC32 value for the file
     * @param the expected file size
     * @param force - do we extract when file exists already?
     */
	private void checkedExtractFile (String fileName, long expectedChecksum, long expectedSize, boolean force) throws IOException
    {
		Trace.writeToTrace("SdffArchiveInputStream.checkedExtractFile "+
				" File is "+fileName+
				" expectedChecksum is "+expectedChecksum+" (0x"+Long.toHexString(expectedChecksum)+")" +
				" expectedSize is "+expectedSize);
	    // A file that is already present and correct is kept, and the entry's data is left unread.
	    // The next getNextJarEntry skips past it.
	    File extractFile = new File(fileName);
		// Does the file exist?
	    if (!extractFile.exists()) {
        	// Doesn't exist - so extract
	    	doExtract (extractFile, expectedChecksum, expectedSize);
	    	return;
		}
	    
	    // It exists.  Is it correct?
	    try {
			checkExtractedFile (extractFile, expectedChecksum, expectedSize);
			Trace.writeToTrace(extractFile.getPath()+" already exists with " +
					           "correct checksum and size - will not extract");	   
			return;
		} catch (IOException e) {
			// Size or CRC doesn't match - but do we have to extract it anyway?
			if (force) {
				Trace.writeToTrace(extractFile.getPath()+" already exists but with the wrong checksum or size -" +
						           " as force is set, will extract over it");	   
		    	doExtract (extractFile, expectedChecksum, expectedSize);
				return;
			} else {
				Trace.writeToTrace(extractFile.getPath()+" already exists but with the wrong checksum or size" +
		                           " - cannot extract without force option");	   
				throw new IOException (extractFile.getPath()+" already exists but "+
							       "with the wrong checksum or size - cannot extract without force option");
			}
	    }
	} 

    /*
     * Extract a file of given size and crc from the input stream.
     * 
     * @param fileName full path of the file to be extracted
     * @param the expected CRC32 value for the file
     * @param the expected file size
     */
	private void doExtract (File extractFile, long expectedChecksum, long expectedSize) throws IOException
	{
    	byte[] buf = new byte[BUFFER_SIZE];
   		BufferedOutputStream os = null;

 		// create output stream for the extracted file
   		os = new BufferedOutputStream(new FileOutputStream(extractFile), buf.length);
		   
	    // Extract the file.
   		int len;
        try {
            // jarIn returns -1 at the end of the current entry, not at the end of the archive.
            while ((len = jarIn.read(buf, 0, buf.length)) != -1) {
               os.write(buf, 0, len);
            }
        } catch(IOException e) {
        	// Read errors are only traced. A short file is then caught by the size or CRC check
        	// below.
        	Trace.writeToTrace("SdffArchiveInputStream.doExtract: "+e);
        	e.printStackTrace();
        }

        try {
           // Closing flushes the buffer. It must happen before the check, otherwise the length and
           // CRC would miss the unwritten bytes.
           os.close();
        } catch( IOException e ) {
	        e.printStackTrace();
        }
		
	    // Check the extracted file.
		checkExtractedFile (extractFile, expectedChecksum, expectedSize);
	} 

	/*
	 *  Check the checksum and length of a given file
	 *  @param File object for file to be checked
	 *  @param Checksum that the CRC of the file should have
	 *  @param Size that the file should be 
	 *  @exception IOException with message describing error.
	 */
	private void checkExtractedFile (File extractFile, long expectedChecksum, long expectedSize) throws IOException
	{
        // Version 1 checks the CRC over the whole file and ignores the size. Other versions check
        // the exact length, then the CRC over only the first HOW_MUCH_TO_CHECKSUM bytes. For a 10
        // MB dump only 4096 bytes are checksummed, so later damage is found only if the length
        // changes.
        long theChecksum = 0;
	    // Check the size (for version 2 archives) and crc
	    if (newSdffFormatVersion == SdffConstants.FORMAT_ARCHIVE_V1) {
		    // Now calculate the CRC for version 1 archives
	        theChecksum = new FileCRC32(extractFile).getValue();
	    } else {
	    	// Check the size first
			if (extractFile.length() != expectedSize) {
		    	Trace.writeToTrace("SdffArchiveInputStream.doExtract: Length for "+
		        		extractFile.getName()+" is "+extractFile.length()+" but was expected to be " + expectedSize);
		    	throw new IOException ("SdffArchiveInputStream.doExtract: Length for "+
		    		     extractFile.getName()+" is "+extractFile.length()+" but was expected to be " + expectedSize);
			}

	        // Now calculate the CRC over the start of the file
	        theChecksum = new FileCRC32(extractFile, (long)SdffConstants.HOW_MUCH_TO_CHECKSUM).getValue(); 
	    }
        	
        if(theChecksum != expectedChecksum) {
        	Trace.writeToTrace("SdffArchiveInputStream.doExtract: Checksum for "+
        		extractFile.getName()+" is calculated as "+theChecksum+" but was expected to be " +expectedChecksum);
        	throw new IOException("SdffArchiveInputStream.doExtract: Checksum for "+
        		extractFile.getName()+" is calculated as "+theChecksum+" but was expected to be " +expectedChecksum);		        	
        }
	} 
    /**
     * Close the archive input stream 
     *
     */    
    public void close ()
    {
    	try {
			// Close failures are printed, never thrown.
			jarIn.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * @return The file name of the header as stored in the archive, without the path and 
     * 			  with any bad characters transformed
     */    
    public String getExtractSdffHeaderName() {
		return extractSdffHeaderName;
	}

    /**
     * @return The file name of the dump as stored in the archive, without the path and 
     * 			  with any bad characters transformed
     */    
    public String getExtractOriginalDumpName() {
		return extractOriginalDumpName;
	}
	
	/**
	 * @return The full path to the extracted header as used during extraction
	 */
	public String getExtractSdffHeaderPath() {
		return extractSdffHeaderPath;
	}
	
	/**
	 * @return The full path to the extracted dump as used during extraction
	 */
	public String getExtractOriginalDumpPath() {
		return extractOriginalDumpPath;
	}

	/**
	 * @return version of the format.
	 */
	int getNewSdffFormatVersion() {
	return newSdffFormatVersion;
	}

	/**
	 * Field initializers run before the constructor body, so these -1 values are overwritten by
	 * the entry times despite being declared here.
	 */
	private long dumpTimestamp = -1;
	private long headerTimestamp = -1;

	/**
	 * @return timestamp of original dump file as recorded in archive metadata.
	 */
	long getDumpTimestamp() {
		// Returns -1 when both entries carry the same time, including both being unset.
		if (headerTimestamp != dumpTimestamp) {
			// Timestamp in dump file differs from that in header file
			return dumpTimestamp;
		} else {
			return -1;
		}
	}
	/**
	 * Parses a JarEntry extra field of the form "type/crc" (version 1) or "type/crc/size" (later
	 * versions), for example "Library/123456/7890". The numbers are decimal. Missing tokens throw
	 * NoSuchElementException.
	 */
	private class SdffArchiveData
	{
		String contentType;
		long crc;
		long size;
		SdffArchiveData (String extraData)
		{
			// StringTokenizer skips empty tokens, so "a//b" yields two tokens, not three.
			StringTokenizer st = new StringTokenizer(extraData, "/");
            contentType = st.nextToken();
            String crcAsString = st.nextToken();
            crc = Long.parseLong(crcAsString);
            // Reads the outer instance's format version, which must already be set.
            if (getNewSdffFormatVersion() == SdffConstants.FORMAT_ARCHIVE_V1) {
            	size = 0;
            } else {
                String sizeAsString = st.nextToken();
                size = Long.parseLong(sizeAsString);
            }
		}
	}
}
