package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataLocator;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.BigEnd;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.image.ImageProxyImpl;
import com.ibm.dtfj.sov.image.LittleEnd;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;
import com.ibm.dtfj.sov.image.WordLength;
import com.ibm.dtfj.sov.image.WordType;
import com.ibm.dtfj.sov.java.ProxyFactory;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.dtfj.sov.utils.ErrorLog;
import com.ibm.dtfj.sov.utils.TempRandomAccessFile;
import com.ibm.dtfj.sov.utils.TempResource;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Vector;

/**
 * This dump provide reads for an Image proxy. The dump given is expected to be of the SDFF format.
 * The dump can be either an original dump <code>(flat-file/old format)</code> or
 * a platform dump <code>(new format/JAR file)</code>.
 */
public class SDFFDump extends ImageProxyImpl implements ImageProxy {

  /** Random access file for the SDFF header */
  private RandomAccessFile sdffRaf;

  /** Either same as sdffRaf, or an extracted original SDFF dump */
  private RandomAccessFile dumpRaf;

  /**
   * isSupportedSource fills the header fields and address spaces as a side effect. getImageType
   * must run after it, because it depends on the provider just read.
   */
  public SDFFDump(File sourceFile) throws UnsupportedFormatException, CorruptDataException {
    if (!isSupportedSource(sourceFile)) {
      throw new UnsupportedFormatException(sourceFile.getName() + " cannot be processed as an SDFF-format dump");
    }
    ProxyFactory.setImageType(getImageType());
  }

  private long prthOffset= -1;
  private long prthLength= -1;

  private long mmapOffset= -1;
  private long mmapLength= -1;

  private long memOffset= -1;
  private long memLength= -1;

  private long rasOffset= -1;
  private long rasLength= -1;

  private long sizeOfFile= -1;
  private String nameOfFile;

  Vector addressSpaces;
  SDFFRas ras;
  private WordType wordType;
  private WordLength wordLength;

  private int system = -1;
  private int architecture = -1;
  private int subsystem = -1;
  private int processor = -1;
  private int processorSubtype = -1;
  private int numProcessors = -1;
  private int currentProcessor = -1;
  private long provider= -1;
  private int processorSubType;
  private int currentAsIndex;
  private boolean oldFormat;
  private int dumpFormatVersion;
  private long dumpTimeStamp= -1;

  public String toString () {
    StringBuffer sb = new StringBuffer();
    // Relies on addressSpaces and ras, which are set only once the header has been read
    // successfully.
    sb.append("Dump file:" + nameOfFile + " has " + addressSpaces.size() + " Address Spaces" + "\n");
    sb.append("Architecture of dumping system :\n");

    sb.append("\t" + getProcessorType() + "(" + getProcessorSubType() + ")\n");
    sb.append("\t" + getSystemType() + "(" + getSystemSubType() + ")\n");
    sb.append(ras.toString());

    Iterator spacesIt = addressSpaces.iterator();
    int i=0;
    while (spacesIt.hasNext()) {
      sb.append("Address Space : " + i + "\n");
      sb.append("======================\n");
      sb.append(spacesIt.next().toString());
      i++;
    }

    return sb.toString();
  }


  /**
   * Returns an iterator of address spaces in the image. If there was error
   * creating an address space that error is naturally found in the iteration
   *
   * @return An {@link java.util.Iterator} of the image's address spaces
   */
  public Iterator getAddressSpaces () {
    return addressSpaces.iterator();
  }


  /**
   * Returns the system type of the dumping system. If this information
   * is not supplied the return value will be "UNKNOWN SYSTEM TYPE". A system
   * type TYPE will return a string of the format "UNKNOWN SYSTEM TYPE (TYPE)"
   *
   * @return the system type
   */
  public String getSystemType () {
    // Negative values (including the -1 default) or values beyond the description table produce
    // the "UNKNOWN" text with the raw number.
    if ( (system >= 0) && (system < ImageProxy.SYSTEM_DESCRIPTION.length) ) {
      return ImageProxy.SYSTEM_DESCRIPTION[system];
    } else {
      return "UNKNOWN SYSTEM TYPE (" + system + ")";
    }
  }

  /**
   * Returns the system sub type of the dumping system. If this information
   * is not supplied the return value will be "UNKNOWN SUBSYSTEM TYPE". A system
   * sub type of TYPE will return a string of the format "UNKNOWN SUBSYSTEM TYPE (TYPE)"
   *
   * @return the system sub type, or "UNKNOWN SUBSYSTEM TYPE" if this information is not defined
   */
  public String getSystemSubType () {
    if ( (subsystem >= 0) && (subsystem < ImageProxy.SUBSYSTEM_DESCRIPTION.length) ) {
      return ImageProxy.SUBSYSTEM_DESCRIPTION[subsystem];
    } else {
      return "UNKNOWN SUBSYSTEM TYPE (" + subsystem + ")";
    }
  }

  /**
   * Returns the processor type of the dumping system. If this information
   * is not supplied the return value will be "UNKNOWN PROCESSOR TYPE". A processor
   * type of TYPE will return a string of the format "UNKNOWN PROCESSOR TYPE (TYPE)"
   *
   * @return the processor type
   */
  public String getProcessorType () {
    if ( (processor >= 0) && (processor < ImageProxy.PROCESSOR_DESCRIPTION.length) ) {
      return ImageProxy.PROCESSOR_DESCRIPTION[processor];
    } else {
      return "UNKNOWN PROCESSOR TYPE (" + processor + ")";
    }
  }

  /**
   * Returns the identifier of the processor
   * @return the processor identifer
   */
  protected int getProcessor() {return processor;}

  /**
   * return the provider of the dump
   */

  public long getProvider() {return provider;}

  /**
   * return the correct Image type value for this dump
   */

  public int getImageType() {

    // -1 is the value before any header is read; every provider value not listed here maps to -1.
    // Keep these cases in step with getGeneratingJVMType.
    if (-1 == provider) return 1;

    if (0x7F7F7F7F7F7F7F7FL == provider) return 1;

    if ( (0L == provider) || (0xffffffff00000000L == provider) ) return 1;

    if (0x00000001 == provider) return 2;

    return -1;
  }

  /**
   * Determines if this format of dump can be processed. The algorithm to do this may vary with
   * dump type.
   *
   * @param theSource the file containing the dump
   * @return true if this format of dump can be processed, false if not
   * @exception CorruptDataException thrown if the source can be identified as this format but is corrupt
   */
  public boolean isSupportedSource(File theSource) throws CorruptDataException {
    boolean dumpIsAnArchive;
    SdffArchiveInputStream nis;
    String sdffHeader;
    String extractedDump;


    Trace.writeToTrace("Entry to SDFFDump:isSupportedSource(" + theSource + ")");
    // The assignment sets dumpIsAnArchive and chooses oldFormat in one step.
    if ( dumpIsAnArchive = looksLikeAJarFile(theSource)) {
      oldFormat = false;
    } else {
      oldFormat = true;
    }
    if (dumpIsAnArchive) {
      // New format SDFF file (JAR)

      // must open and extract files
      Trace.writeToTrace("SDFFDump:isSupportedSource opening NewSDFFInputStream(" + theSource +")");
      try {
        nis= new SdffArchiveInputStream(theSource);
      } catch (IOException e) {
        // Wasn't valid A JAR file after all???
        Trace.writeToTrace("SDFFDump:isSupportedSource Exception " + e + " opening NewSDFFInputStream(" + theSource +")");
        return false;
      }

      // Version and timestamp exist only for the archive format. For flat files dumpTimeStamp
      // stays -1, and getCreationTime reports it as unavailable.
      dumpFormatVersion= nis.getNewSdffFormatVersion();
      dumpTimeStamp= nis.getDumpTimestamp();

      try {
        // Extract to the temporary directory
        nis.extractHeader(true, false, TempResource.tempDirPath);
      } catch (IOException e) {
        Trace.writeToTrace("SDFFDump:isSupportedSource Exception " + e + " extracting from NewSDFFInputStream(" + theSource +")");
        return false;
      } finally {
        nis.close();
      }

      sdffHeader= nis.getExtractSdffHeaderPath();
      extractedDump= nis.getExtractOriginalDumpPath();
      try {
        // Access original dump as a temporary file
        dumpRaf= new TempRandomAccessFile(extractedDump, "r");
      } catch (FileNotFoundException e) {
        Trace.writeToTrace("SDFFDump:isSupportedSource Exception " + e + " opening NewSDFFInputStream(" + theSource +") original dump (" + extractedDump + ")");
        return false;
      }
      if (isValidSdffHeader(new File(sdffHeader), false)) {
        Trace.writeToTrace("Exit from SDFFDump:isSupportedSource(true - jar)");
        return true;
      } else {
        Trace.writeToTrace("Exit from SDFFDump:isSupportedSource(false - jar)");
        return false;
      }
    } else {
      // Cases where the original dump was broken out of the JAR file
      if (isValidSdffHeader(theSource, true)) {
        Trace.writeToTrace("Exit from SDFFDump:isSupportedSource(true - flat file)");
        return true;
      } else {
        Trace.writeToTrace("Exit from SDFFDump:isSupportedSource(false - flat file)");
        return false;
      }
    }
  }

  /**
   * Checks whether the file starts with the JAR (zip) signature "PK"
   * @param theSource File containing dump
   * @return True if we think the dump is a platform-format dump
   */
  private static boolean looksLikeAJarFile (File theSource) {

    DataInputStream dis = null;
    byte byte1;
    byte byte2;

    // Open the file
    try {
      Trace.writeToTrace("SDFFDump:looksLikeAJarFile - opening DataInputStream for (" + theSource + ")");
      dis= new DataInputStream(new FileInputStream (theSource) );
      Trace.writeToTrace("SDFFDump:looksLikeAJarFile reading 2 bytes from (" + theSource + ")");
      byte1 = dis.readByte();
      byte2 = dis.readByte();
      dis.close();

    } catch (IOException e) {
      Trace.writeToTrace("SDFFDump:looksLikeAJarFile IOException " + e + " accessing (" + theSource + ")");
      if (dis != null) {
        try {
          dis.close();
        } catch (IOException e2) {
          // ignore
        }
      }
      return false;
    }
    // A file shorter than two bytes fails readByte and is treated as not an archive.
    if ( ('P' != (char)byte1) || ('K' != (char)byte2) ) return false;

    return true;
  }

  private boolean isValidSdffHeader(File file, boolean oldFormat) throws CorruptDataException {
    Trace.writeToTrace("Entry to SDFFDump:isValidSdffHeader(" + file.getName() + ")");

    SdffStd sdffstd;

    try {
      sdffRaf= new TempRandomAccessFile(file, "r");
      // A flat file holds both the SDFF header and the dump, so both readers share one file.
      if (oldFormat) dumpRaf= sdffRaf;

      byte[] bytes= new byte[32];

      // The first 32 bytes are the standard section header, whose eyecatcher identifies the file
      // as SDFF.
      sdffRaf.read(bytes, 0, 32);

      sdffstd= new SdffStd(bytes);

      String y = new String(sdffstd.sectionEye);
      if (!y.equals(SdffConstants.SEGMENT_Eye_SdffHead))  {
        Trace.writeToTrace("  SDFFHEAD eyecatcher not detected");
        Trace.writeToTrace("Exit from SDFFDump:isValidSdffHeader(false)");
        return false;
      } else {
        Trace.writeToTrace("  SDFFHEAD eyecatcher detected - its an SDFF dump");
      }

      // The fixed header fields start right after the 32-byte standard section header, in the
      // order read below.
      sdffRaf.seek(32);

    } catch(IOException e) {
      Trace.writeToTrace("Exit from SDFFDump:isValidSdffHeader(false)");
      return false;
    }

    try {

      system= sdffRaf.readInt();

      // System type 100 is treated as type 2
      if (system == 100) {
        system = 2;
      }

      architecture= sdffRaf.readInt();

      // Bit 1 is tested before bit 2, so a header with both bits set is read as 32-bit. Likewise
      // bit 8 (little endian) takes precedence over bit 4.
      if ( (architecture & 1) == 1) {
        wordLength= new WordLength(32);
      } else if ( (architecture & 2) == 2) {
        wordLength= new WordLength(64);
      } else {
        throw new CorruptDataException(new CorruptDataImpl("Can't open dump - word size is undefined"));
      }
      if ( (architecture & 8) == 8) {
        wordType= new LittleEnd();
      } else if ( (architecture & 4) == 4) {
        wordType= new BigEnd();
      } else {
        throw new CorruptDataException(new CorruptDataImpl("Can't open dump - endianness is undefined"));
      }

      subsystem= sdffRaf.readInt();
      processor= sdffRaf.readInt();
      processorSubType = sdffRaf.readInt();
      numProcessors= sdffRaf.readInt();
      currentProcessor= sdffRaf.readInt();
      currentAsIndex= sdffRaf.readInt();
      // A header section shorter than 72 bytes carries no provider field, and provider 0 is used
      // instead.
      if (sdffstd.sectionLen < 72) {
        provider= 0;
      } else {
        provider= sdffRaf.readLong();
      }

      if (!sdffstd.checkMatch()) {
        ErrorLog.output("Looks like SDFF format Error");
        Trace.writeToTrace("Exit from SDFFDump:isValidSdffHeader(false)");
        return false;
      }

    } catch (IOException e) {
      Trace.writeToTrace("Exit from SDFFDump:isValidSdffHeader(false)");
      return false;
    }

    Trace.writeToTrace("Dump recognised as " + (oldFormat ? "an old " : "a new ") + "format " + "SDFF dump");

    sizeOfFile= file.length();
    nameOfFile= file.getName();

    // Sections follow the header back to back. Each is located by adding the previous section's
    // length, and the walk ends at the first block whose standard header does not match.
    long ongoing_offset = sdffstd.sectionLen;

    boolean done= false;

    while (done == false) {
      try {
        sdffRaf.seek(ongoing_offset);
        byte[] bytes= new byte[32];

        sdffRaf.read(bytes, 0, 32);
        sdffstd= new SdffStd(bytes);

        if (!sdffstd.checkMatch()) {
          done = true;
          continue;
        } else {
          // A repeated section stops the walk. The first occurrence's offset and length are kept.
          if (sdffstd.sectionType == SdffConstants.SEGMENT_SdffHead) {

            ErrorLog.output("Two Sdffheads - not nice");  // this shouldn't happen
            done = true;

          } else if (sdffstd.sectionType == SdffConstants.SEGMENT_SdffRas) {

            if (rasOffset == -1) {
              rasOffset= ongoing_offset;
              rasLength= sdffstd.sectionLen;
            } else {
              ErrorLog.output("Two SdffRas sections - not nice");
              done = true;
            }

          } else if (sdffstd.sectionType == SdffConstants.SEGMENT_Sdffprth) {

            if (prthOffset == -1) {
              prthOffset= ongoing_offset;
              prthLength= sdffstd.sectionLen;
            } else {
              ErrorLog.output("Two Sdffprths - not nice");
              done = true;
            }

          } else if (sdffstd.sectionType == SdffConstants.SEGMENT_Sdffmmap) {

            if (mmapOffset == -1) {
              mmapOffset= ongoing_offset;
              mmapLength= sdffstd.sectionLen;
            } else {
              ErrorLog.output("Two Sdffmmaps - not nice");
              done = true;
            }

          } else if (sdffstd.sectionType == SdffConstants.SEGMENT_Sdffmem) {

            if (memOffset == -1) {
              memOffset= ongoing_offset;
              memLength= sdffstd.sectionLen;
            } else {
              ErrorLog.output("Two Sdffmems - not nice");
              done = true;
            }
          }
        }

        // Also runs after done is set; the loop then exits without using the new offset.
        ongoing_offset += sdffstd.sectionLen;

      } catch (IOException e) {
        done = true;
      }
    }

    //check we have all the segments here

    String spaceFailure= "\n ... Possibe cause: lack of space during SDFF file creation.";
    // Missing sections are only traced here. The dump is still accepted and later readers receive
    // -1 offsets.
    if (-1 == prthOffset) {
      Trace.writeToTrace("\n*** Error in dump format\n" + "Prth offset/length is " + prthOffset + ":" + prthLength + spaceFailure);
    }
    if (-1 == mmapOffset) {
      Trace.writeToTrace("\n*** Error in dump format\n" + "Mmap offset/length is " + mmapOffset + ":" + mmapLength + spaceFailure);
    }
    // Only the old format needs the mem section; in the new format memory is read from the
    // separately extracted dump.
    if (oldFormat && (-1 == memOffset) ) {
      // Warn old-format problems only
      Trace.writeToTrace("\n*** Error in dump format\n" + "Mem  offset/length is " + memOffset + ":" + memLength + spaceFailure);
    }
    if (-1 == rasOffset)  {
      Trace.writeToTrace("\n*** Error in dump format\n" + "Ras  offset/length is " + rasOffset + ":" + rasLength + spaceFailure);
    }

    try {
      ras= new SDFFRas(rasOffset, sdffRaf);
    } catch (IOException e1) {
      // Keeps the IOException as the cause so the original failure is not lost.
      CorruptDataException cde= new CorruptDataException(
        new CorruptDataImpl("IOException in SDFFRas. " + e1));
      cde.initCause(e1);
      throw cde;
    }

    this.loadAddressSpaces();

    Trace.writeToTrace("Exit from SDFFDump:isValidSdffHeader(true)");
    return true;
  }

  private void loadAddressSpaces() {

    // The address space count is the first field after the prth section's standard header.
    long  asOffset_in_file = prthOffset + SdffStd.getSize();

    byte[] asEyeCatcher = new byte[8];
    addressSpaces = new Vector();

    try {
      sdffRaf.seek(asOffset_in_file);
      long asCount = sdffRaf.readLong();
      Trace.writeToTrace("Count of address spaces is: " + asCount);

      long this_as = sdffRaf.getFilePointer();

      // each address space entry holds at least a length and an eyecatcher
      long maxCount = (sdffRaf.length() - this_as) / (8 + asEyeCatcher.length);
      // Bounds the count by what the rest of the file can hold at 16 bytes per entry. For example,
      // 1600 bytes left allows at most 100 entries. Negative counts are rejected too.
      if (asCount < 0 || asCount > maxCount) {
        throw new CorruptDataException(
          new CorruptDataImpl("Count of address spaces invalid: " + asCount));
      }

      for (int i=0 ; i<asCount ; i++) {
        sdffRaf.seek(this_as);
        long asLength = sdffRaf.readLong();
        Trace.writeToTrace("Length of address space (index " + i + ") is: " + asLength);
        Trace.writeToTrace("Checking ADDRSPC eyecatcher @ offset " + sdffRaf.getFilePointer());

        sdffRaf.readFully(asEyeCatcher);
        String y = new String(asEyeCatcher);
        if (!y.equals(SdffConstants.SEGMENT_Eye_SdffAs)) {
          throw new CorruptDataException(
            new CorruptDataImpl("ADDRSPC eyecatcher invalid"));
        }


        // if not oldformat, mem segment not required
        addressSpaces.add(
          new SDFFAddressSpace(
            this, mmapOffset, mmapLength,
            sdffRaf,
            dumpRaf,
            i));

        // Entries are chained by their own length field, so the next entry's position depends on
        // this one being read correctly.
        this_as += asLength;
      }

    } catch (IOException e) {
      // cant return an as proxy
      // add the corrupt data to the list of address spaces instead
      addressSpaces.add(
        new CorruptDataImpl("Corrupt SDFF reading address spaces: " + e.toString()));
    } catch (CorruptDataException e) {
      // couldn't create address space - add it to the address spaces list instead
      addressSpaces.add(e.getCorruptData());
    }

    // The first entry becomes the default context used by getHpiReader.
    if (!addressSpaces.isEmpty() && addressSpaces.elementAt(0) instanceof AddressSpaceProxy) {
      context= (AddressSpaceProxy)addressSpaces.elementAt(0);
    }
  }

  public String getProcessorSubType() {
    if ( (processorSubType >= 0) && (processorSubType < ImageProxy.PROC_SUBTYPE_DESCRIPTION.length) ) {
      return ImageProxy.PROC_SUBTYPE_DESCRIPTION[processorSubType];
    } else {
      return "UNKNOWN PROCESSOR SUBTYPE (" + processorSubType + ")";
    }
  }

  /**
   * return the index of the current processor
   */
  public int getCurrentProcessor() {
    return currentProcessor;
  }

  public int getProcessorCount () throws DataUnavailable {
    // -1 means the header never supplied a processor count.
    if (-1 == numProcessors) {
      throw new DataUnavailable();
    } else {
      return numProcessors;
    }
  }

  /**
   * Mirrors getImageType: providers that give image type 1 report "sov", 1 reports "j9", and any
   * other provider gives null.
   */
  public String getGeneratingJVMType() {
    String retString = null;

    if (-1 == provider) retString = new String("sov");
    if (0x7F7F7F7F7F7F7F7FL == provider) retString = new String("sov");
    if ( (0L == provider) || (0xffffffff00000000L == provider) ) retString = new String ("sov");
    if (0x00000001 == provider) retString = new String ("j9");
    return retString;
  }

  public Ras getRas() {
    return this.ras;
  }

  public WordType getWordType() {
    return this.wordType;
  }

  public WordLength getWordLength() {
    return this.wordLength;
  }

  public byte[] getMetaData() {
    // no meta data for SDFF dumps
    return null;
  }

  public byte[] getCTypedefs() throws DataUnavailable {

    byte[] types = null;
    AddressSpaceProxy addressSpace;

    if (context == null) {
      throw new DataUnavailable("The first address space of the dump is corrupt");
    }
    addressSpace = context;

    // A zero typedefs address in the RAS data means no typedef data was recorded.
    if( ras.typedefs == 0 ) {

      throw new DataUnavailable("No typedef data Found in SDFF Header");

    } else {

      try {

        types = addressSpace.readBytes(ras.typedefs, ras.typedefsLen);

        // Typedef data is expected to start with the zip signature "PK"; anything else triggers
        // the backward search below.
        if (types[0] != 'P'  || types[1] != 'K' ) {

          // Sometimes the location is wrong, so search backwards
          // through the 512 bytes of memory before this location

          System.err.println("*** WARNING: Location for jvmdcf appears suspect -- searching backwards");

          int pos= -1;

          byte[] previous512= addressSpace.readBytes(ras.typedefs - 512, 512);

          if (null != previous512) {
            // Scans 8-byte windows from offset 503 (512 - 9, so i + 7 stays inside the buffer)
            // down to 256, looking for the "jvmdcf.X" marker; the first, highest match wins.
            for (int i= 512 - 9; i >= 256 && (-1 == pos); i--) {
              byte[] bytesEight= {previous512[i],
                previous512[i + 1],
                previous512[i + 2],
                previous512[i + 3],
                previous512[i + 4],
                previous512[i + 5],
                previous512[i + 6],
                previous512[i + 7]};

              String x= new String(bytesEight);

              if ( x.equals("jvmdcf.X") ) {
                pos= i;
              }
            }

            if (-1 != pos) {
              // Walks back from the marker to the nearest 'P','K' pair (80, 75); setting i to 0
              // ends the loop after the first hit. If no pair is found, pos stays at the marker
              // position.
              for (int i= pos; i >= 0; i--) {
                if ( (previous512[i] == 80) && (previous512[i + 1] == 75) ) {
                  System.err.println("*** WARNING: Location for jvmdcf found using backward search");
                  pos= i;
                  i= 0;
                }
              }

            }
          }

          if (-1 != pos) {
            // pos is relative to the 512-byte window, so a hit at pos 300 rereads from
            // ras.typedefs - 212.
            types = addressSpace.readBytes(ras.typedefs - 512 + pos, ras.typedefsLen);
          } else {
            // No marker in the window means the typedefs cannot be located, so null is returned
            // instead of the unverified bytes.
            return null;
          }
        }
      } catch (MemoryAccessException e) {
        // If it wasnt there, report it as unavailable
        System.err.println("Unable to read typedef data from the dump for address 0x" + Long.toHexString(ras.typedefs));
        throw new DataUnavailable("Unable to read typedef data from the dump");
      }
    }
    return types;
  }

  public String getImageDescription () {
    if (oldFormat) {
      return "Old (flat-file) format SDFF file";
    } else {
      return "New (JAR archive) format [version " + dumpFormatVersion + "] SDFF file";
    }
  }

  public long getInstalledMemory () throws DataUnavailable {
    throw new DataUnavailable("Unimplemented method getInstalledMemory()");
  }

  public long getCreationTime () throws DataUnavailable {
    if (dumpTimeStamp == -1) {
      throw new DataUnavailable("Dump's file stamp was not stored in SDFF file.");
    }
    return dumpTimeStamp;
  }

  protected DataLocator getHpiReader() throws CorruptDataException {
    DataLocator hpiReader = null;
    // Take the hpi_ras addresses from the ras structure and return a hpiReader
    DataObject hpiras = new DataObject(null, "hpi_ras_t", context);
    hpiras.setAddress(getRas().hpiRas);
    hpiReader = (DataLocator)hpiras.getReader();

    return hpiReader;
  }


}
