/*
 * Parses one thread section of an SDFF header file and presents it as an image thread proxy. The
 * constructor reads the fixed thread fields and any trailing metadata block. It then scans the
 * section for register subsections, the first Java stack subsection and the first native stack
 * subsection. Stack base, stack limit and stack sections are worked out lazily on first request by
 * resolving field paths from the execution environment address, and each result is cached in a
 * field. Call setRuntime before getJavaFrames so that the Java stack can be given its runtime.
 */
package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataLocator;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageRegisterProxy;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.image.NativeStackProxy;
import com.ibm.dtfj.sov.imp.ImagePointerEffigy;
import com.ibm.dtfj.sov.imp.ImageThreadEffigy;
import com.ibm.dtfj.sov.java.JavaStackProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;
import com.ibm.dtfj.sov.utils.FileSearcher;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class SDFFThread implements ImageThreadProxy {
  // Section 0 fields
  private long length; // Section as a whole
  /**
   * Identity of the thread; it alone, together with the context, drives getID, hashCode and
   * equals.
   */
  private long threadID;
  private int threadType;
  /**
   * Read from the section, but on windows getVectorOfStackSections may overwrite it with the EBP
   * register value when it is zero.
   */
  private long stackptr;
  /**
   * Execution environment address; a positive value marks a Java thread and enables the stack base
   * and limit lookups.
   */
  private long execEnv;
  private long pc;
  private byte[] metadata;
  /**
   * Despite its name, this holds the byte length of the metadata block, or -1 when the section has
   * none.
   */
  private long metadata_offset;
  // Runtime Context data
  private AddressSpaceProxy context;
  private SDFFJavaStack javaStack;
  private SDFFNativeStack nativeStack;
  /**
   * Holds ImageRegisterProxy entries, plus a CorruptDataImpl entry for each register subsection
   * that failed to parse.
   */
  private Vector registers = new Vector();
  private String platformName;
  /**
   * offset is the start of the thread segment, whose first 8 bytes give its total length; all
   * subsection searches are bounded to offset..offset+length.
   */
  public SDFFThread(long offset, RandomAccessFile sdffHeaderFile,
      AddressSpaceProxy context, SDFFDump theDump) throws IOException {
    this.context = context;
    platformName = context.getPlatformName();
    long offset_in_file = offset;
    Trace.writeToTrace(" Loading SDFFThread object from file offset " + offset);
    // get the length from the segment header
    sdffHeaderFile.seek(offset_in_file);
    length = sdffHeaderFile.readLong();
    /* The last 8 bytes of the segment hold the length of the thread
     * metadata, or -1 if there is none.
     */
    sdffHeaderFile.seek(offset_in_file + length - 8L);
    metadata_offset = sdffHeaderFile.readLong();
    if (-1 != metadata_offset) {
      // The metadata block sits directly before the final 8 bytes, so its length must fit inside
      // the section and in an int array. Example: length 200 and metadata length 32 means the
      // block is read from offset+160.
      if (metadata_offset < 0 || metadata_offset > length - 8L
          || metadata_offset > Integer.MAX_VALUE) {
        throw new IOException("Invalid thread metadata length "
            + metadata_offset + " at file offset " + offset);
      }
      metadata = new byte[(int) metadata_offset];
      sdffHeaderFile.seek(offset_in_file + length - 8L - metadata_offset);
      sdffHeaderFile.read(metadata);
    }
    // Skip over the length and eye catcher string
    sdffHeaderFile.seek(offset_in_file + 8L);
    sdffHeaderFile.skipBytes(8);
    threadID = sdffHeaderFile.readLong();
    threadType = sdffHeaderFile.readInt();
    sdffHeaderFile.readInt(); // Skip past alignment
    stackptr = sdffHeaderFile.readLong();
    pc = sdffHeaderFile.readLong();
    execEnv = sdffHeaderFile.readLong();
    // The following code looks for the register sets,
    //   within this thread section
    Trace.writeToTrace(" Looking for REGISTER sections "+offset);
    long x = offset_in_file;
    long whereToEndSearch = offset_in_file + length;
    byte[] eyeCatcher = SdffConstants.SEGMENT_Eye_SdffRegister.getBytes();
    // Repeats until findNextInFile reports -1, so every register subsection inside the section is
    // collected.
    while (x != -1) {
      Trace.writeToTrace("  Looking for Register eyecatcher...");
      x = FileSearcher.findNextInFile(sdffHeaderFile, 
          eyeCatcher, x, whereToEndSearch, 1);
      Trace.writeToTrace("  ... returned offset is x" + Long.toHexString(x));
      if (x != -1 & x < whereToEndSearch) {
        try {
          // The eye catcher lies 8 bytes after the start of its subsection, so x-8 is where that
          // subsection's length field begins.
          SDFFRegisterSet r = new SDFFRegisterSet(x - 8L, sdffHeaderFile);
          for (int regNo = 0; regNo < r.getCount(); regNo++) {
            String regName = r.getName(regNo).trim();
            // Register names are normalised per platform. On linux, processor 1 uses ia32 names
            // and processor 2 uses PowerPC names, and any other value keeps the names as read.
            if (context.getPlatformName().equals("aix")) {
              regName = ppcRegNameTransform(regName);
            } else if (context.getPlatformName().equals("windows")) {
              regName = ia32RegNameTransform(regName);
            } else if (context.getPlatformName().equals("linux")) {
              if (theDump.getProcessor() == 1) {
                regName = ia32RegNameTransform(regName);
              } else if (theDump.getProcessor() == 2) {
                regName = ppcRegNameTransform(regName);
              }
            }
            // Drops registers whose name is F followed by a digit. For example, PowerPC "fpr3"
            // becomes "F3" and is skipped, while "FLAGS" is kept because its second character is
            // not a digit.
            if (regName.length() < 2 || regName.charAt(0) != 'F' ||
                !Character.isDigit(regName.charAt(1))) { 
              registers.add(new ImageRegisterProxy(regName, r.getValue(regNo)));
            }
          }
        } catch (java.io.IOException e) {
          registers.add(new CorruptDataImpl("IOException while " +
              "determining SDFFRegisterSet " + e));
        }
        
        try {
          // Moves the search point forward by the length stored in this subsection's header, so
          // the next search starts past the current register set.
          sdffHeaderFile.seek(x-8);
          x += sdffHeaderFile.readLong();
        } catch (IOException ioE) {
          System.out.println("IOException in SDFFThread");
        }
        
      }
    }

    // The following code looks for the Java stack subsection
    //   within this thread section; only the first one is used
    Trace.writeToTrace(" Looking for JSTACKTR subsections "+offset);
    x = offset_in_file;
    whereToEndSearch = offset_in_file + length;
    eyeCatcher = SdffConstants.SEGMENT_Eye_SdffJstackTr.getBytes();
    x = FileSearcher.findNextInFile(sdffHeaderFile, 
        eyeCatcher, x, whereToEndSearch, 1);
    Trace.writeToTrace("  ... returned offset is x" + Long.toHexString(x));
    // Only the first Java stack subsection found inside the section is used; if none is found,
    // javaStack stays null.
    if (x != -1 & x < whereToEndSearch) {
      SDFFJavaStack jStack = new SDFFJavaStack(x - 8L, sdffHeaderFile, context);
      javaStack = jStack;
    }
    // The following code looks for the native stack subsection
    //   within this thread section; only the first one is used
    Trace.writeToTrace(" Looking for NSTACKTR subsections "+offset);
    x = offset_in_file;
    whereToEndSearch = offset_in_file + length;
    eyeCatcher = SdffConstants.SEGMENT_Eye_SdffNstackTr.getBytes();
    x = FileSearcher.findNextInFile(sdffHeaderFile, 
        eyeCatcher, x, whereToEndSearch, 1);
    Trace.writeToTrace("  ... returned offset is x" + Long.toHexString(x));
    // Only the first native stack subsection is used; if none is found, nativeStack stays null and
    // getStackFrames returns an empty iterator.
    if (x != -1 & x < whereToEndSearch) {
      SDFFNativeStack nStack = new SDFFNativeStack(x - 8L, sdffHeaderFile, context);
      nativeStack = nStack;
    }

  } // constructor
  /**
   * Uppercases the name and renames EFL to FLAGS. Example: "eax" becomes "EAX" and "efl" becomes
   * "FLAGS".
   */
  public String ia32RegNameTransform(String regName) {
    String name = regName.toUpperCase();
    if (name.equals("EFL")) { 
      name = "FLAGS"; 
    }
    return name;
  }

  /**
   * The prefix tests run on the original lowercase name, while edits apply to the uppercased copy.
   * Examples: "gpr5" becomes "GPR5" and then "R5"; "fpr12" becomes "FPR12" and then "F12"; link,
   * nip and ccr map to LR, IAR and CR.
   */
  public String ppcRegNameTransform(String regName) {
    // pre: trailing padding removed from regName
    StringBuffer regNameBuf = new StringBuffer(regName.toUpperCase());
    if (regName.startsWith("gpr")) { 
      regNameBuf.delete(0, 2);
    } else if (regName.startsWith("fpr")) { 
      regNameBuf.delete(1, 3);
    } else if (regName.equals("link")) { 
      return "LR"; 
    } else if (regName.equals("nip")) { 
      return "IAR";
    } else if (regName.equals("ccr")) { 
      return "CR"; 
    }
    return regNameBuf.toString();
  }

  public boolean getIsJava() {
    return execEnv > 0;
  }

  /* (non-Javadoc)
   * @see com.ibm.dtfj.sov.image.ImageThreadProxy#getEEAddress()
   */
  public long getEEAddress() {
    return execEnv;
  }

  /**
   * @return this thread's ID as a String
   */
  public String getID() throws CorruptDataException {
    return Long.toString(threadID);
  }
  public NativeStackProxy getNativeStack() {
    return nativeStack;
  }

  public Iterator getStackFrames() {
    // a thread record need not hold a native stack
    return getNativeStack() == null ? new Vector().iterator() : getNativeStack().iterator();
  }
  
  /**
   * Cached stack base; it stays null when execEnv is not positive or the platform has no matching
   * path.
   */
  private Long myStackBase = null;
  /**
   * @see com.ibm.dtfj.sov.image.ImageThreadProxy.getStackBase()
   */
  public Long getStackBase() throws CorruptDataException {
    // The locator is created on first use and shared with getStackLimit.
    if (MyDataLocator == null) {
      MyDataLocator = new DataLocator(this, context);
    }
    // Resolved only while the cache is null, so a successful lookup is done once. Each platform
    // has its own field path into the system thread structure, and aix and zos share one here.
    if (myStackBase == null){
      if (execEnv > 0) {
        try {
          if (platformName.equals("windows")) {
            myStackBase = MyDataLocator.getLong("(execenv)getEEAddress()"+
                  ".(sys_thread)sys_thr.nt_tib.(long)StackBase|\"0\"");
          }
          if (platformName.equals("linux")) {
            myStackBase = MyDataLocator.getLong("(execenv)getEEAddress()"+
                  ".(sys_thread)sys_thr.stack.main.(long)base|"+
                  "(execenv)getEEAddress().(sys_thread)"+
                  "sys_thr.stack_bottom|\"0\"");
          }
          if (platformName.equals("aix") || platformName.equals("zos")) {
            myStackBase = MyDataLocator.getLong("(execenv)getEEAddress()"+
                "."+"(sys_thread)sys_thr.(Long)stack_base|\"0\"");
          }

        } catch (MemoryAccessException e) {
          // A memory read failure is rethrown as CorruptDataException carrying the failing
          // pointer, with the original exception kept as its cause.
          CorruptDataException cde = new CorruptDataException(
              new CorruptDataImpl(e.getPointer(), "Unable to access stack base: "
                  + e.getMessage()));
          cde.initCause(e);
          throw cde;
        }
      }
    }//myStackBase == null
    return myStackBase;
  }

  private Long myStackLimit = null;
  protected StructuredDataLocator MyDataLocator = null;

  /**
   * Follows the same caching and error pattern as getStackBase, except that aix and zos read
   * different limit fields.
   */
  public Long getStackLimit() throws CorruptDataException {
    if (MyDataLocator == null) {
      MyDataLocator = new DataLocator(this, context);
    }
    if (myStackLimit == null){
      try {
        if (execEnv > 0) {
              if (platformName.equals("windows")) {
                myStackLimit = MyDataLocator.getLong("(execenv)getEEAddress()"+
                  ".(sys_thread)sys_thr.nt_tib.(long)StackLimit|\"0\"");
              }
              if (platformName.equals("linux")) {
                myStackLimit = MyDataLocator.getLong("(execenv)getEEAddress()"+
                      ".(sys_thread)sys_thr.stack.main.(long)top|"+
                      "(execenv)getEEAddress().(sys_thread)"+
                      "sys_thr.stack_top|\"0\"");
              }
              if (platformName.equals("aix")) {
                myStackLimit = MyDataLocator.getLong("(execenv)getEEAddress()"+
                  "."+"(sys_thread)sys_thr.stack_limit|\"0\"");
              }
              if (platformName.equals("zos")) {
                myStackLimit = MyDataLocator.getLong("(execenv)getEEAddress()"+
                  "."+"(sys_thread)sys_thr.saved_stack_limit|\"0\"");
              }
        }//execEnv
      }
      catch (MemoryAccessException e) {
        CorruptDataException cde = new CorruptDataException(
            new CorruptDataImpl(e.getPointer(), "Unable to access stack base: "
                + e.getMessage()));
        cde.initCause(e);
        throw cde;
      }
    }//myStackLimit == null
    return myStackLimit;
  }

  /**
   * Null until the first getStackSections call fills it.
   */
  Vector stackSections = null;
  /**
   * Set by setRuntime and passed to the Java stack each time getJavaFrames is called.
   */
  private JavaRuntimeProxyImpl	jvm;
  
  /**
   * Subroutine called by getStackSections to obtain and set the stackSections field
   */
  public void getVectorOfStackSections() {
    long stackbase = 0;
    long stackSize = 0;
    String sectionName = null;
    Vector myStackSections = new Vector();
    try {
      // These calls fill myStackBase and myStackLimit, which are then read directly. Size is base
      // minus limit; for example, base 0x7000 and limit 0x5000 give a size of 0x2000.
      if (null != getStackBase() &&  null != getStackLimit()) {
        stackbase = myStackBase.longValue();
        stackSize = myStackBase.longValue()-myStackLimit.longValue();
      }
    } catch(CorruptDataException e) {
      // The corrupt data is recorded as the first list entry, and the zeroed values send windows
      // and linux into the image section fallback.
      myStackSections.add(e.getCorruptData());
      // Force fall back to using image section.
      stackbase = 0;
      stackSize = 0;
    }
    if ((stackbase == 0 && stackSize ==0) 
        && ((platformName.equals("windows")) 
        || platformName.equals("linux"))) {
      //On Windows, if the stack pointer hasn't been set, use the EBP
      //value and assume the section containing it is the stack section.
      if (stackptr == 0 && platformName.equals("windows")) { 
        Iterator regIt = getRegisters();
        while (regIt.hasNext()) {
          Object obj = regIt.next();
          if (obj instanceof CorruptData) continue;
          ImageRegisterProxy reg = (ImageRegisterProxy)obj;
          if (reg.getName().trim().equals("EBP")) {
            stackptr = reg.getValue().longValue();
            break;
          }
        }
      }
      // Takes the first image section that strictly contains stackptr. For example, a section at
      // 0x1000 of size 0x800 matches stackptr 0x1200, but not stackptr 0x1000.
      Iterator sectionIterator = context.getImageSections();
      while (sectionIterator.hasNext()) {
      Object obj = sectionIterator.next();
         ImageSectionImpl section = (ImageSectionImpl)obj;
         
          long sectionBase = section.getBaseAddress().getAddress();
          long sectionSize = section.getSize(); 
          if (sectionBase < stackptr && 
              stackptr < (sectionBase+sectionSize)) {
              stackbase = sectionBase;
              stackSize = sectionSize;
              sectionName = "Native Stack section";
              break;
          }
      }
    }

    // A section is added only when both base and size are nonzero. Otherwise the list is empty or
    // holds just the corrupt data entry, and sectionName is null unless the fallback matched.
    if ((stackbase != 0) && (stackSize != 0)) {
      ImagePointerProxy base = new ImagePointerProxy(stackbase,context);
      // The raw pointer proxy is wrapped in an effigy created by class name, so that the section
      // carries an ImagePointer.
      ImagePointer myBasePointer = (ImagePointerEffigy)
           Effigy.create("ImagePointerEffigy",
                            base, 
                            context, 
                            context.getPlatformName());
      myStackSections.add(new ImageSectionImpl(myBasePointer, 
                                               stackSize, sectionName, 
                                               false, false, false, false));
    }
    stackSections = myStackSections;
  }
  
  /**
   * The list is built once; later calls iterate the same cached vector.
   */
  public Iterator getStackSections() {  
    if (stackSections == null) {
      getVectorOfStackSections();
    }
    return stackSections.iterator();
  }

  /**
   * no Java properties available from dump
   * @return an empty properties collection
   */
  public Properties getProperties ()
  {
    return new Properties();
  }
  
  public int hashCode() {
    // Combines the low 32 bits of threadID with the context hash, matching the fields compared in
    // equals.
    return ((int)threadID)^context.hashCode();
  }
  
  public boolean equals(Object obj) {
    SDFFThread objProxy;
    // An effigy is unwrapped to its proxy, so a thread compares equal to the effigy that wraps it
    // when threadID and context match.
    if (obj instanceof ImageThreadEffigy) {
      objProxy = (SDFFThread)((ImageThreadEffigy)obj).getProxy();
    } else if (obj instanceof SDFFThread) {
      objProxy = (SDFFThread)obj;      
    } else return false;
    return threadID == objProxy.threadID && context.equals(objProxy.context);
  }

  public JavaStackProxy getJavaStack() {
    return javaStack;
  }
  public Iterator getJavaFrames() {
    if (javaStack == null) {
      return new Vector().iterator();
    }
    // The runtime is pushed to the Java stack before each iteration; it is null if setRuntime has
    // not been called.
    javaStack.setRuntime(jvm);
    return javaStack.iterator();
  }
  public Iterator getRegisters() {
    return registers.iterator();
  }
  
  public void setRuntime(JavaRuntimeProxyImpl jvm) {
    this.jvm = jvm;
    return;
  }
} // class
