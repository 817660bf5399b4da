package com.ibm.dtfj.sov.sdffReader;

import java.util.jar.Attributes;

/** Constants describing the manifest entries and content types of an
 * SDFF archive.
 */
public final class SdffArchive { 
  // private constructor to prevent instantiation
  // of class that only holds constants
  private SdffArchive() {} 
  
  // key headers in the manifest file
  static final String MANIFEST_VERSION = "1";
  static final String IBM_JTC = "Example Vendor Lab (Sampleton)";

  /**
   * Manifest attribute keys; the code that writes an archive and the code that reads it must use
   * the same names.
   */
  static final Attributes.Name 
    FORMAT_VERSION = new Attributes.Name("Format_Version");
  static final Attributes.Name 
    SDFF_HEADER_NAME = new Attributes.Name("Sdff_Header_Name");
  static final Attributes.Name 
    SDFF_HEADER_CRC32 = new Attributes.Name("Sdff_Header_crc32");
  static final Attributes.Name 
    ORIGINAL_DUMP_NAME = new Attributes.Name("Original_Dump_Name");
  static final Attributes.Name 
    ORIGINAL_DUMP_CRC32 = new Attributes.Name("Original_Dump_crc32");

  /**
   * Content type labels that tell the header, the dump and library entries apart inside the
   * archive.
   */
  public static final String 
    CONTENT_TYPE_SDFF_HEADER = "SDFF Header";
  public static final String 
    CONTENT_TYPE_ORIGINAL_DUMP = "Original Dump";
  public static final String 
    CONTENT_TYPE_LIBRARY = "Library";

}
