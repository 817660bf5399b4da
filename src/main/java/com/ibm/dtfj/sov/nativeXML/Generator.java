/*
 * Converts a JVM symbol file of C type records into XML written to a Writer, either from a file
 * path or after pulling the file out of a .sdff dump. extractFromDump unzips the dump's typedef
 * blob into a temporary file and passes that path to processTypes. processTypes checks the header
 * and loads the string table. It turns each symbol record into an AllCtypes entry, then
 * post-processes the entries and writes them as XML. Most errors are printed rather than thrown.
 */
package com.ibm.dtfj.sov.nativeXML;

import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.sov.ImageFactory;
import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;
import com.ibm.dtfj.sov.imp.ImageEffigy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Generator
{

  private Generator() { }
  
  private static boolean debug=false;
  
  /**
   * Reads the zero-terminated string at offset in the string table and drops one trailing
   * semicolon; an empty string gives null, as does an unsupported encoding. Example: the bytes
   * int; followed by zero give int, length 4 trimmed to 3.
   */
  private static String getString(byte[] strings, int offset, String encoding) {
	  String str;
	  
	  int len=0;
	  int i=offset;
	  // The scan needs a terminating zero byte; without one it runs past the array end and throws
	  // ArrayIndexOutOfBoundsException.
	  while(strings[i] != (byte)0) {
		  i++;
		  len++;
	  }

	  if (len == 0) {
		  return null;
	  }
	  if (strings[offset + (len-1)] == (byte)';') {
		  len--;
	  }
	  try {
		  str=new String(strings,offset,len,encoding);
	  } catch (Exception e) {
		  e.printStackTrace();
		  str = null;
	  }
	  
	  return str;
  }
	  
  // takes a .sdff dump or a symbol file, optionally followed by -debug
  public static void main(String[] arg) throws UnsupportedFormatException
  {
    // With no arguments this throws ArrayIndexOutOfBoundsException; a second argument is
    // recognised only when it equals -debug.
    String fileName = arg[0];
    ImageProxy theImage;
    OutputStreamWriter writer;
    
    if (arg.length > 1) {
    	if (arg[1].equals("-debug")) {
    		System.err.println("Generator.main(): setting debug to true");
    		debug=true;
    	}
    }
    
    try {
      writer = new OutputStreamWriter(System.out);
      // Only the .sdff suffix selects the dump path; any other name is read directly as a symbol
      // file.
      if (fileName.endsWith(".sdff")) {
        ImageFactory imageFactory = new ImageFactory();
        theImage = ((ImageEffigy)imageFactory.getImage(new File(fileName))).getProxy(); 
      	fileName=extractFromDump(theImage,writer);
      }
      else {
    	  processTypes(fileName,writer);
      }
      // The writer buffers output to System.out, so it must be flushed before main returns.
      writer.flush();
    }
    catch (IOException e) {
      System.err.println("Error processing .sdff");
      e.printStackTrace();
    }
    catch (DataUnavailable du) {
      System.err.println("Error processing .sdff");
      du.printStackTrace();
    }
  }
  
  public static String extractFromDump(ImageProxy theImage, Writer xmlStream) throws DataUnavailable {
	  byte[] types;
	  File tmpFile = null;
	  
	  types = theImage.getCTypedefs();
	  // A dump without typedefs yields null and writes nothing.
	  if (types == null) {
		return null;  
	  }
	  try {

		  ByteArrayInputStream b = new ByteArrayInputStream(types);
		  tmpFile = File.createTempFile("tmp", ".types");
		  ZipEntry zipEntry;
		  byte[] tmp;
		  int len;
		  
		  FileOutputStream out = new FileOutputStream(tmpFile);
		  try {
		  ZipInputStream zip = new ZipInputStream(b);
		  
		  while ((zipEntry = zip.getNextEntry()) != null) {
			  // Every matching entry is appended to the same file, so several jvmdcf entries are
			  // joined in zip order.
			  if (zipEntry.getName().startsWith("jvmdcf")) {
				  tmp=new byte[1024];
				  while ((len=zip.read(tmp,0,1024)) != -1) {
					  out.write(tmp,0,len);
				  }
			  }	  
		  }
		  } finally {
			  // Closed before processTypes reopens the file for reading.
			  out.close();
		  }
		  
		  processTypes(tmpFile.getPath(),xmlStream);
		  
		  // the returned symbol file stays until the JVM exits
		  tmpFile.deleteOnExit();
		  
	  } catch ( IOException e) {
		  System.err.println("Could not read typedefs :" + e);
		  // On failure the temporary file is deleted at once, and the error surfaces as
		  // DataUnavailable.
		  if (tmpFile != null) {
			  tmpFile.delete();
		  }
		  throw new DataUnavailable(e.toString());
	  }
	  
	  return tmpFile.getPath();
	  
  }
  
  public static void processTypes(String fileName, Writer xmlStream) {
	  
    RandomAccessFile in = null;
    byte[] magic=new byte[8];
    int numSyms;
    AllCtypes myCtypes=new AllCtypes();
    String encoding;

    try {
    	
      in = new RandomAccessFile(fileName,"r");
      // The header is read in order: 8 magic bytes, a skipped int, the encoding flag, the symbol
      // count, two skipped ints, then the string table offset and size. All ints are big-endian,
      // as RandomAccessFile reads them.
      in.read(magic,0,8);
      in.readInt();
      int enc = in.readInt();
      
      // A flag of 1 selects Cp037 (EBCDIC), and any other value selects ASCII; this choice also
      // applies to the magic check.
      if (enc == 1) {
    	  encoding = "Cp037";
      }
      else {
    	  encoding = "ascii";
      }
      
      // Only the first 7 of the 8 magic bytes are compared.
      String magicStr=new String(magic,0,7,encoding);

      if (!magicStr.equals("JVMSYMS")){
        System.err.println("Unrecognized symbol file "+fileName);
         return;
      }
      
      numSyms = in.readInt();
      in.readInt();
      in.readInt();
      
      int strOffset=in.readInt();
      int strSize=in.readInt();
      // The whole string table is loaded, then the position is restored to the first symbol record
      // after the header.
      long cur = in.getFilePointer();
      in.seek(strOffset);
      byte[] strings=new byte[strSize];
      in.readFully(strings,0,strSize);
      in.seek(cur);
      
      for (int i=0;i < numSyms;i++) {

    	  int typeNum;
    	  int baseType;
    	  int size;
    	  int nameOffset;
    	  int descriptionOffset;
    	  String name,description;
    	  
    	  // Each record is five ints, 20 bytes: type number, base type, size, name offset and
    	  // description offset.
    	  typeNum=in.readInt();
    	  baseType=in.readInt();
    	  size=in.readInt();
    	  nameOffset=in.readInt();
    	  descriptionOffset=in.readInt();
    	  
    	  if (descriptionOffset == 0) {
    		  // without a description only negative type numbers are kept
    		  if (typeNum < 0) {
    			  description = "";    			  
    		  }
    		  else
    		  {
        		  continue;
    		  }
    	  }
    	  else {
    		  description = getString(strings,descriptionOffset,encoding);
    	  }
    	  
    	  // null if the name is empty
    	  name = getString(strings,nameOffset,encoding);
    	  // An offset of zero forces an empty name, but a nonzero offset pointing at an empty
    	  // string still leaves name null.
    	  if (nameOffset == 0) {
    		  // got to have a name ...
    		  name = "";
    	  }
    	  	    	  
    	  myCtypes.create(typeNum,baseType,size,name,description);

      }
      
  } catch (IOException e) {
        // A read error stops processing before any XML is written, and the records read so far are
        // dropped.
        e.printStackTrace();
        return;
    } finally {
      try {
          if (in != null) {
              in.close();
          }
      } catch (IOException e) {}
  }
  
  // In debug mode the raw types are dumped to the same writer ahead of the XML.
  if (debug) {
    myCtypes.dumpAllTypes(xmlStream);
  }
  // postProcess runs once every record exists and before the XML dump.
  myCtypes.postProcess();
  myCtypes.dumpAllTypesAsXML(xmlStream);
  }
  
  
 
}
