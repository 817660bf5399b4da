/*
 * Reads an SDFF archive: a jar whose manifest records the names and CRC32 values of an SDFF header
 * and an original dump, followed by those two entries and optional library entries. The
 * constructor checks the manifest and the first two entries, then closes and reopens the jar, so
 * that extractHeader reads from the first entry again. extractHeader walks the entries in the same
 * order: header, then optionally the dump, then the rest. It passes each one to
 * checkedExtractFile, which skips, overwrites or rejects an existing file; doExtract streams out
 * the current entry and checkExtractedFile verifies it. Each entry's extra field is parsed by
 * SdffArchiveData, using the format version read from the manifest.
 */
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
   SdffArchiveInputStream deals with reading from an SDFF Archive
   (jar) file when extracting.

 */
public class SdffArchiveInputStream {

	/**
	 * Shared by every method; its position is the current jar entry, so each read depends on which
	 * entries earlier calls have already consumed.
	 */
	private JarInputStream jarIn;
	/**
	 * Taken from the entry's last path element and then passed through normalize, so it can differ
	 * from the manifest value it was compared with.
	 */
	private String extractSdffHeaderName;
	private String extractOriginalDumpName;
	/**
	 * Set only by extractHeader; remains null until then.
	 */
	private String extractSdffHeaderPath;
	private String extractOriginalDumpPath;
	/**
	 * Values read from the manifest main attributes in the constructor; the CRCs and names are
	 * used to check the entries.
	 */
	private long sdffHeaderCrc32FromManifest;
	private long originalDumpCrc32FromManifest;
	private String sdffHeaderNameFromManifest;
	private String originalDumpNameFromManifest;
	/**
	 * Must be set before any SdffArchiveData is built, because that class reads it to decide
	 * whether a size token is present.
	 */
	private int newSdffFormatVersion;
	/**
	 * Both stay -1 unless the constructor reaches the corresponding entry; getDumpTimestamp
	 * compares the two.
	 */
	private long dumpTimestamp = -1;
	private long headerTimestamp = -1;


	/**
	   Constructor
	*/
	public SdffArchiveInputStream(File SDFFFile) throws IOException
	{
		Trace.writeToTrace("Entry to SdffArchiveInputStream constructor ("+SDFFFile+")");
		jarIn = null;


		jarIn = new JarInputStream(new FileInputStream(SDFFFile));
		Trace.writeToTrace("SdffArchiveInputStream opened Jar, getting manifest ("+SDFFFile+")");
		Manifest jarManifest = jarIn.getManifest();
		// getManifest returns null when the jar has no manifest; the stream is closed before the
		// failure is reported.
		if (jarManifest == null) {
			close();
			throw new IOException(SDFFFile + " is not an sdff archive: it has no manifest");
		}
		Trace.writeToTrace("SdffArchiveInputStream got manifest ("+SDFFFile+")");

		//Check manifest version, vendor and so on.
		Attributes jarManifestMainAttributes = jarManifest.getMainAttributes();

		// Any IOException raised in this block closes the stream before being rethrown (see the
		// catch at the end).
		try {
		String newSdffVersion = jarManifestMainAttributes.getValue(Attributes.Name.MANIFEST_VERSION);
		if (!SdffArchive.MANIFEST_VERSION.equals(newSdffVersion)) {
			Trace.writeToTrace("SdffArchiveInputStream: sdff manifest version is "+newSdffVersion + " but should be " + SdffArchive.MANIFEST_VERSION);
			throw new IOException("sdff manifest version is "+newSdffVersion + " but should be " + SdffArchive.MANIFEST_VERSION);
		} else {
			Trace.writeToTrace("SdffArchiveInputStream manifest version OK for ("+SDFFFile+")");
		}

			String newSdffVendor = jarManifestMainAttributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
		if (!SdffArchive.IBM_JTC.equals(newSdffVendor)) {
			Trace.writeToTrace("SdffArchiveInputStream:sdff manifest vendor is "+newSdffVendor + " but should be " + SdffArchive.IBM_JTC);
			throw new IOException("sdff manifest vendor is "+newSdffVendor + " but should be " + SdffArchive.IBM_JTC);
		} else {
			Trace.writeToTrace("SdffArchiveInputStream manifest vendor OK for ("+SDFFFile+")");
		}

		// Integer.parseInt and Long.parseLong throw NumberFormatException on a missing attribute
		// (null) as well as on non-numeric text, so both cases become the IOException below.
		try {
		//Check SDFF Format version
		newSdffFormatVersion = 
		Integer.parseInt(jarManifestMainAttributes.getValue(SdffArchive.FORMAT_VERSION));
		// Only the two archive format versions are accepted; the version also decides how sizes
		// and checksums are checked later.
		if (newSdffFormatVersion != SdffConstants.FORMAT_ARCHIVE_V1 &&
			newSdffFormatVersion != SdffConstants.FORMAT_ARCHIVE_V2) {
			Trace.writeToTrace("SdffArchiveInputStream:sdff format version is "+newSdffFormatVersion + " but should be " + SdffConstants.FORMAT_ARCHIVE_V1  + "or" + SdffConstants.FORMAT_ARCHIVE_V2);
			throw new IOException("sdff format version is "+newSdffFormatVersion + " but should be " + SdffConstants.FORMAT_ARCHIVE_V1  + "or" + SdffConstants.FORMAT_ARCHIVE_V2);
		} else {
			Trace.writeToTrace("SdffArchiveInputStream format version OK for ("+SDFFFile+")");
		}

		//Fetch out the information from the manifest that we will need
		//later
		sdffHeaderNameFromManifest = 
			jarManifestMainAttributes.getValue(SdffArchive.SDFF_HEADER_NAME);
		sdffHeaderCrc32FromManifest = 
			Long.parseLong(jarManifestMainAttributes.getValue(SdffArchive.SDFF_HEADER_CRC32));
		originalDumpNameFromManifest = 
			jarManifestMainAttributes.getValue(SdffArchive.ORIGINAL_DUMP_NAME);
		originalDumpCrc32FromManifest = 
			Long.parseLong(jarManifestMainAttributes.getValue(SdffArchive.ORIGINAL_DUMP_CRC32));
		} catch (NumberFormatException e) {
			throw new IOException("sdff manifest attribute missing or not a number: " + e.getMessage());
		}

		SdffArchiveData sda = null;
		//get and check the sdff header
		try {
			Trace.writeToTrace("SdffArchiveInputStream getting SDFF header ("+SDFFFile+")");
			// JarInputStream has already consumed the manifest, so this returns the first ordinary
			// entry, which must be the header. A null entry or a null extra field throws here and
			// is rewrapped as IOException by the Throwable catch.
			JarEntry currentJarEntry = jarIn.getNextJarEntry();
			headerTimestamp = currentJarEntry.getTime();
			// The extra field holds slash-separated text: content type, CRC and, for version 2,
			// size.
			sda = new SdffArchiveData(new String(currentJarEntry.getExtra()));
			if (sda.contentType == null ||
				!sda.contentType.equals(SdffArchive.CONTENT_TYPE_SDFF_HEADER)) {
				Trace.writeToTrace("SdffArchiveInputStream:Did not find an sdff header");
				throw new IOException("Did not find an sdff header");
			}

			// Only the last path element is kept, so any directory part of the entry name is
			// ignored when it is compared with the manifest.
			File sdffHeader = new File(currentJarEntry.getName());
			extractSdffHeaderName = sdffHeader.getName();
			
		} catch (Throwable e) {
			e.printStackTrace();
			// sda is still null if the entry or its extra field could not be read, hence the null
			// check in the message.
			Trace.writeToTrace("SdffArchiveInputStream didn't get header for (" + SDFFFile + ")" + " expected content type \'"+"SDFF Header"+"\'" + " but found \'"+(sda == null ? null : sda.contentType)+"\'");
			throw new IOException(e.toString());
		}

		// The raw name is compared, before normalize replaces any characters.
		if (!extractSdffHeaderName.equals(sdffHeaderNameFromManifest)) {
			Trace.writeToTrace("SdffArchiveInputStream - Sdff header name " +
							   extractSdffHeaderName + " differs from that in the manifest " +
							   sdffHeaderNameFromManifest);
			throw new IOException("Corrupted Sdff Archive - invalid sdff header name");
		}

		//Replace characters that are not allowed in file names
		extractSdffHeaderName = normalize(extractSdffHeaderName);

		//get and check the original dump
		try {
			Trace.writeToTrace("SdffArchiveInputStream getting original dump ("+SDFFFile+")");
			// The second entry must be the original dump; the same failure handling applies as for
			// the header.
			JarEntry currentJarEntry = jarIn.getNextJarEntry();
			dumpTimestamp = currentJarEntry.getTime();
			sda = new SdffArchiveData(new String(currentJarEntry.getExtra()));
			if (sda.contentType == null ||
				!sda.contentType.equals(SdffArchive.CONTENT_TYPE_ORIGINAL_DUMP)) {
				Trace.writeToTrace("SdffArchiveInputStream:Did not find the original dump");
				throw new IOException("Did not find the original dump");
			}

			File originalDump = new File(currentJarEntry.getName());
			extractOriginalDumpName = originalDump.getName();

		} catch (Throwable e) {
			e.printStackTrace();
			Trace.writeToTrace("SdffArchiveInputStream didn't get original dump for (" + SDFFFile + ")" + " expected content type \'"+"Original Dump"+"\'" + " but found \'"+sda.contentType+"\'");
			throw new IOException(e.toString());
		}

		if (!extractOriginalDumpName.equals(originalDumpNameFromManifest)) {
			Trace.writeToTrace("SdffArchiveInputStream - original dump name " +
							   extractOriginalDumpName + " differs from that in the manifest " +
							   originalDumpNameFromManifest);
			throw new IOException("Corrupted Sdff Archive - invalid original dump name");
		}

		//Replace characters that are not allowed in file names
		extractOriginalDumpName = normalize(extractOriginalDumpName);
		} catch (IOException ioe) {
			close();
			throw ioe;
		}

		//Close and re-open so that it refetches the next time
		close();
		// A fresh stream starts again at the first entry, so extractHeader can read the header's
		// bytes that were skipped during validation.
		jarIn = new JarInputStream(new FileInputStream(SDFFFile));

	}


	/**
	 * Replaces each character in the fixed bad-character set with an underscore, e.g.
	 * "core:1?.dmp" becomes "core_1_.dmp" and a warning is printed; if nothing was replaced, the
	 * original string is returned.
	 */
	private String normalize(String fileName)
	{
		StringBuffer normalizedName = new StringBuffer(fileName);
		//Replace any bad characters with _
		char[] badChar = "*?<>\\/\":|".toCharArray();

		boolean swapped=false;
		
		for (int i=0; i< normalizedName.length(); i++) {
			for (int j=0; j< badChar.length; j++) {
				if (normalizedName.charAt(i)== badChar[j]) {
					normalizedName.setCharAt(i,'_');
					swapped=true;
					// After a replacement the character is '_', which is not in the set, so the
					// inner scan can stop.
					break;
				}
			}
		}

		if (swapped) {
			System.err.println("WARNING: filename \""+fileName+
							   "\" contains bad characters and has been transformed to \""+
							   normalizedName.toString()+
							   "\"");
			return normalizedName.toString();
		}
		return fileName;
	}


	/**
	   Extract the header
	   
	   @param andDump - If True also extract the original snap or dump
	   @param andLibs - If True also extract the library files
	   @param extractDir - String directory to put the files into
	   
	   @throws IOException
	*/	
	public void extractHeader(boolean andDump,
							  boolean andLibs,
							  String extractDir) throws IOException {
		
		// Relies on the stream reopened by the constructor, so the first entry read here is the
		// header; the stream is not rewound, and a further call continues from the current entry.
		JarEntry currentJarEntry = jarIn.getNextJarEntry();
		SdffArchiveData sda = new SdffArchiveData(new String(currentJarEntry.getExtra()));

		extractSdffHeaderPath = extractDir + File.separator + extractSdffHeaderName;
		// force is always true here, so an existing file with the wrong size or checksum is
		// overwritten rather than rejected.
		checkedExtractFile(extractSdffHeaderPath, sdffHeaderCrc32FromManifest, sda.size, true);

		if (andDump)
		{
			currentJarEntry = jarIn.getNextJarEntry();
			sda = new SdffArchiveData(new String(currentJarEntry.getExtra()));
			extractOriginalDumpPath = extractDir + File.separator + extractOriginalDumpName;
			checkedExtractFile(extractOriginalDumpPath, originalDumpCrc32FromManifest, sda.size, true);
		}

		//Extract the library files as well
		if (andLibs) {
			Trace.writeToTrace("SdffArchiveInputStream: Extracting libraries to "+
							   extractDir);

			while (true)
			{
				
				// getNextJarEntry returns null at the end of the archive, which ends the loop.
				// Entries whose content type is not library are passed over without their data
				// being written.
				currentJarEntry = jarIn.getNextJarEntry();
				if (currentJarEntry==null) break;
				sda = new SdffArchiveData(new String(currentJarEntry.getExtra()));
				// Unlike the header and dump, a library entry keeps its full entry name, including
				// directories, which is why it is checked against extractDir first.
				String libName = extractDir + File.separator + currentJarEntry.getName();
				if (sda.contentType.equals(SdffArchive.CONTENT_TYPE_LIBRARY)) {
					// For example, an entry named "../x.so" resolves outside extractDir and aborts
					// the extraction.
					if (!isWithinDirectory(new File(extractDir + File.separator), new File(libName))) {
						Trace.writeToTrace("SdffArchiveInputStream: library entry " +
										   currentJarEntry.getName() + " lies outside " + extractDir);
						throw new IOException("Corrupted Sdff Archive - invalid library name " +
											  currentJarEntry.getName());
					}
					checkedExtractFile(libName, sda.crc, sda.size, true);
				}
			}
		}
	}

	/**
	 * Both paths are canonicalised, which resolves ".." and links. The trailing separator stops a
	 * base of "/tmp/out" from accepting "/tmp/outside/lib".
	 */
	private static boolean isWithinDirectory(File baseDir, File target) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Used both as the read buffer size and as the BufferedOutputStream buffer size in doExtract.
	 */
	static int BUFFER_SIZE = 32 * 1024;

	/**
		Extracts an individual file from the sdff archive, but
		only if it doesn't already exist or if the putting the
		file back will not loose us information
	*/
	private void checkedExtractFile(String fileName,
									long expectedChecksum, long expectedSize,
									boolean force) throws IOException
	{
		Trace.writeToTrace("SdffArchiveInputStream.checkedExtractFile"+
						   "  File is "+fileName+
						   " expectedChecksum is "+expectedChecksum+
						   " (0x"+Long.toHexString(expectedChecksum)+")"+
						   " expectedSize is "+expectedSize
						   );
		//Firstly, see if the file, under that particular name, already
		//exists.  If it doesn't, we can just carry on (following a simple
		//path).  If it does, we need to decide whether to not extract the
		//data, to extract the data be careful not to stomp on any existing
		//data, or to extract the data and clobber what is there.
		File extractFile = new File(fileName);
		// A missing file is simply extracted and verified.
		if (!extractFile.exists()) {
			doExtract(extractFile, expectedChecksum, expectedSize);
		} else {
			//File already exists - check its checksum and reserve judgement
			//until later.
			try {
				// If an existing file verifies, the entry's data is left unread; the next
				// getNextJarEntry call skips past it.
				checkExtractedFile(extractFile, expectedChecksum, expectedSize);
				Trace.writeToTrace(
								   extractFile.getPath()+
								   " already exists with "+
								   "correct checksum and size - will not extract"
								   );
			} catch (IOException e) {
				//File exists but either the size or the checksum was wrong
				if (force) {
					Trace.writeToTrace(
									   extractFile.getPath() +
									   " already exists but with the wrong checksum or size -"+
									   " as force is set, will extract over it"
									   );
					doExtract(extractFile, expectedChecksum, expectedSize);
				} else {
					Trace.writeToTrace(
									   extractFile.getPath() +
									   " already exists but with the wrong checksum or size "+
									   "- cannot extract without force option"
									   );
					throw new IOException(extractFile.getPath() +
										  " already exists but with the wrong checksum or size "+
										  "- cannot extract without force option"
										  );
				}
			}
		}
	}

	private void doExtract(File extractFile, long expectedChecksum, long expectedSize) throws IOException
	{
		//Actually send the data through
		byte buf[] = new byte[BUFFER_SIZE];
		BufferedOutputStream os = null;

		os = new BufferedOutputStream(new FileOutputStream(extractFile),
									  buf.length);


		try {
			int len;
			// JarInputStream.read returns -1 at the end of the current entry, not the end of the
			// jar, so exactly one entry's data is copied.
			while((len = jarIn.read(buf, 0, buf.length)) != -1) {
				os.write(buf, 0, len);
			}
		} catch (IOException e) {
			// A read error is only traced; the size and checksum check at the end still runs on
			// whatever was written.
			Trace.writeToTrace("SdffArchiveInputStream.doExtract: "+e);
			e.printStackTrace();
		}

		try {
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// If this check fails after a write, the bad file stays on disk and the IOException
		// reaches the caller.
		checkExtractedFile(extractFile, expectedChecksum, expectedSize);
	}
	
	private void checkExtractedFile(File extractFile, long expectedChecksum, long expectedSize) throws IOException
	{
		//Check length, if able
		long theChecksum;

		// Version 1 entries carry no size, so the whole file's CRC is the only check. Version 2
		// first compares the length, then computes the CRC with the HOW_MUCH_TO_CHECKSUM constant
		// passed to FileCRC32.
		if (newSdffFormatVersion == SdffConstants.FORMAT_ARCHIVE_V1) {
			//Can't check size, just do checksum
			theChecksum = (new FileCRC32(extractFile)).getValue();
		} else {
			//New format, so can do a check of file size
			if (extractFile.length() != expectedSize)
			{
				Trace.writeToTrace("SdffArchiveInputStream.doExtract: Length for " +
								   extractFile.getName() + " is " + extractFile.length() +
								   " but was expected to be " + expectedSize);
				throw new IOException("SdffArchiveInputStream.doExtract: Length for " +
									  extractFile.getName() + " is " + extractFile.length() +
									  " but was expected to be " + expectedSize);
			}
			theChecksum = (new FileCRC32(extractFile, (long)SdffConstants.HOW_MUCH_TO_CHECKSUM)).getValue();
		}

		//Check checksum
		if (theChecksum != expectedChecksum) {
			Trace.writeToTrace("SdffArchiveInputStream.doExtract: Checksum for " +
							   extractFile.getName() + " is calculated as " + theChecksum +
							   " but was expected to be " + expectedChecksum);
			throw new IOException("SdffArchiveInputStream.doExtract: Checksum for " +
								  extractFile.getName() + " is calculated as " + theChecksum +
								  " but was expected to be " + expectedChecksum);
		}

	}


	
	/**
	 * Errors are printed, not thrown, so the constructor can call this on its failure paths and
	 * still throw its own IOException.
	 */
	public void close() {
		try {
			jarIn.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An inner class rather than a static one, so that it can read the outer instance's format
	 * version. For example, the extra text "T/12345/678" gives contentType "T", crc 12345 and size
	 * 678 under version 2; under version 1 size is 0 and any third token is ignored. A missing
	 * token throws NoSuchElementException and a non-numeric one throws NumberFormatException.
	 */
	private class SdffArchiveData {
		String contentType;
		long crc;
		long size;

		SdffArchiveData(String extraData)
		{
			StringTokenizer st = new StringTokenizer(extraData,"/");
			contentType = st.nextToken();
			String crcAsString = st.nextToken();
			crc = Long.parseLong(crcAsString);
			if (getNewSdffFormatVersion() == SdffConstants.FORMAT_ARCHIVE_V1) {
				size = 0;
			} else {
				String sizeAsString = st.nextToken();
				size = Long.parseLong(sizeAsString);
			}
		}
	}

	public String getExtractSdffHeaderName()
	{
		return extractSdffHeaderName;
	}

	public String getExtractOriginalDumpName()
	{
		return extractOriginalDumpName;
	}

	public String getExtractSdffHeaderPath()
	{
		return extractSdffHeaderPath;
	}

	public String getExtractOriginalDumpPath()
	{
		return extractOriginalDumpPath;
	}
	/**
	 * Called by SdffArchiveData while it parses each entry's extra field.
	 */
	int getNewSdffFormatVersion () {
		return newSdffFormatVersion;
	}

	long getDumpTimestamp() {
		// Equal header and dump times are treated as no dump time being recorded, and -1 is
		// returned. Both are also -1 if the constructor never read them.
		if (headerTimestamp != dumpTimestamp) {
			return dumpTimestamp;
		} else {
			//Couldn't find dump timestamp
			return -1L;
		}
	}
}
