/*
 * Reads one native thread stack record from the SDFF header file, using the same record layout and
 * error handling as the Java stack reader but only four numeric fields per frame. The constructor
 * validates and loads the trailing metadata, writes it to the trace as text and reads the frame
 * count. The iterator decodes frames on demand from the shared file. Each frame name is rewritten
 * by transformProcedureName into a library(source)::entrypoint form chosen by the address space's
 * platform name.
 */
package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImageStackFrameProxy;
import com.ibm.dtfj.sov.image.NativeStackProxy;
import com.ibm.dtfj.sov.utils.ErrorLog;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class SDFFNativeStack extends NativeStackProxy {
	/**
	 * Each element goes on its own line; a stack that failed to load prints its single
	 * corrupt-data message.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		Iterator i = iterator();
		while(i.hasNext()) {
			sb.append(i.next()+"\n");
		}
		
		return sb.toString();
	}

	private long offset_in_file;
	private int numFrames;
	private long nullMetaData = -1L;
	private byte[] metadata;
	private RandomAccessFile sdffHeaderFile;
	private AddressSpaceProxy context;
	/**
	 * Set only when the constructor fails; it holds the one CorruptDataImpl that the iterator
	 * returns instead of frames.
	 */
	private Vector badNativeStack = null;

	/**
	 * loadFromFile
	 * 
	 * This constructor loads only the number of frames and the metadata
	 * for this object. The frames themselves are read by the iterator.
	 */
	public SDFFNativeStack (long offset, RandomAccessFile sdffHeaderFile, AddressSpaceProxy context){
		super(0);
		Trace.writeToTrace("Entry to SDFFNativeStack:loadFromFile...");
		this.context = context;
		offset_in_file = offset;
		Trace.writeToTrace("  .... Loading SDFFNativeStack object from file :" +offset);
		this.sdffHeaderFile = sdffHeaderFile;
		 
		try{
			sdffHeaderFile.seek(offset_in_file);
			long length = sdffHeaderFile.readLong();
			sdffHeaderFile.skipBytes(8);
			// The last 8 bytes of the record give the metadata size, and the metadata lies
			// directly before them.
			sdffHeaderFile.seek(offset_in_file + length - 8L);
			long metadata_offset = sdffHeaderFile.readLong();
			if (metadata_offset != nullMetaData) {
				// The size must fit an int and be no larger than the size field's position, so the
				// seek back to the metadata start stays at or after the file start.
				if (metadata_offset < 0 || metadata_offset > Integer.MAX_VALUE
						|| metadata_offset > sdffHeaderFile.getFilePointer() - 8) {
					throw new IOException("Invalid metadata size: " + metadata_offset);
				}
				metadata = new byte[(int)metadata_offset];
				sdffHeaderFile.seek(offset_in_file+length-8-metadata_offset);
				// The metadata bytes are kept in the field; here they are only written to the
				// trace.
				sdffHeaderFile.read(metadata);
				
				String s = new String(metadata);
				Trace.writeToTrace("nstackmd:"+s);
			}
			// get the number of frames
			sdffHeaderFile.seek(offset_in_file+16);
			numFrames = (int)sdffHeaderFile.readLong();
			
		} catch(IOException e){
			ErrorLog.output("IOException in SDFFNativeStack: loadFromFile");
			badNativeStack = new Vector(1);
			badNativeStack.add(new CorruptDataImpl("Initialization of SDFFNative stack failed due to IOException: "+e));
		}
		
		Trace.writeToTrace("Exit from SDFFNativeStack:loadFromFile");
		
		
	}
	
	/*
	 * return java.util.Iterator
	 */
	public Iterator iterator(){
		if (this.badNativeStack != null) {
			return badNativeStack.iterator();
		} else {
			return new Iterator() {
				private int currentFrame = 0;
				// Frames start after the length, the 8 following bytes and the frame count; the
				// offset advances per frame and is re-seeked on each call because the file pointer
				// is shared.
				private long currentFrameOffset = offset_in_file + 16 + 8;
					
				public Object next() {
					// Checking first means a call past the end returns null without touching the
					// file.
					if (!hasNext()) {
						return null;
					}
					ImageStackFrameProxy nframe = new ImageStackFrameProxy(context);
					try {
						sdffHeaderFile.seek(currentFrameOffset);
						// Each frame holds four longs (method, pc, base pointer, frame type), then
						// a long name length and that many name bytes.
						nframe.setMb(sdffHeaderFile.readLong());
						nframe.setPc(sdffHeaderFile.readLong());
						nframe.setBp(sdffHeaderFile.readLong());
						nframe.setFrameType((int)sdffHeaderFile.readLong());
						int nameLen = (int) sdffHeaderFile.readLong();
						if(nameLen > 0){
							// A name length running past the end of the file is rejected before
							// the buffer is allocated.
							if (nameLen > sdffHeaderFile.length() - sdffHeaderFile.getFilePointer()) {
								throw new IOException("Invalid frame name length: " + nameLen);
							}
							byte[] name = null;
							name = new byte[nameLen];
							if(name != null){
								sdffHeaderFile.read(name);
								// Trailing zero bytes are dropped, keeping at least one byte.
								while(nameLen > 1 && name[nameLen-1] == 0){
									nameLen--;
								}
							}

							nframe.setName(transformProcedureName(new String(name, 0, nameLen, "ASCII")));		
						}
										
						currentFrameOffset = sdffHeaderFile.getFilePointer();
					}
					catch(IOException e){
						// Forcing the count to numFrames ends iteration after this corrupt-data
						// element.
						currentFrame = numFrames;
						return new CorruptDataImpl("IOException while reading ImageStackFrameProxy: " + e);
					}
					
					currentFrame++;
					return nframe;
				}
				
				public boolean hasNext() {
					return(currentFrame < numFrames);
				}
				
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}
	}
	
	/*
	 * long getNumFrames();
	 */
	public long getNumFrames() {
		return numFrames;
	}
	
	/**
	 * Splits a raw frame name into library, source file and entry point, then rebuilds it as
	 * library(source)::entrypoint with absent parts left out; on platforms other than linux,
	 * windows and aix all parts stay null and an empty string is returned.
	 */
	public String transformProcedureName(String procname) {
		String libname = null;
		String sourcefile = null;
		String entrypoint = null;
		
		if (context.getPlatformName().equals("linux")
				|| context.getPlatformName().equals("windows")) {
			int plusInd = procname.indexOf('+');
			
			// Without a '+', a name like bar(File.java:12) gives entry point bar and source
			// File.java:12, which becomes (File.java+12)::bar.
			if (plusInd == -1) {
				int parenInd = procname.indexOf('(');
				if (parenInd != -1) {
					/* entrypoint + ( source ) */
					entrypoint = procname.substring(0, parenInd);
					int closeInd = procname.indexOf(')', parenInd);
					// A missing ')' lets the source run to the end of the string.
					sourcefile = procname.substring(parenInd+1, closeInd == -1 ? procname.length() : closeInd);
					
					// E.g. File.java:Compiled method is cut at its first colon to File.java.
					if (sourcefile.endsWith(":Compiled method")) {
						sourcefile = sourcefile.substring(0, sourcefile.indexOf(':'));
					}
					
					sourcefile = sourcefile.replace(':', '+');
					
					// A native or empty source is dropped, leaving just ::entrypoint.
					if (sourcefile.equals("Native method") || sourcefile.equals("")) {
						sourcefile = null;
						/* entrypoint just as given */
					}
				} else {
					/* entrypoint just as given */
					entrypoint = procname;
				}
			} else {
				/* string form "entrypoint + xx (library)" */
				int spaceInd = procname.indexOf(' ');
				// With a '+', e.g. foo + 0x10 (libc.so), the text before the first space becomes
				// the entry point and the bracketed text the library, giving libc.so::foo.
				entrypoint = (spaceInd == -1) ? procname : procname.substring(0, spaceInd);
				int openInd = procname.indexOf('(');
				// The ')' is searched for only after the '('; the library is set only when both
				// are found.
				int closeInd = procname.indexOf(')', openInd + 1);
				if (openInd != -1 && closeInd != -1) {
					libname = procname.substring(openInd+1, closeInd);
				}
			}
		} else if (context.getPlatformName().equals("aix")) {
			// Names such as libc.a{printf} split on the braces into library libc.a and entry point
			// printf, giving libc.a::printf.
			StringTokenizer st = new StringTokenizer(procname, "{}");
			if (st.hasMoreElements()) {
				libname = st.nextToken();
			}
			
			if (st.hasMoreElements()) {
				entrypoint = st.nextToken();
			}
			
			// A ??? marks an unknown part, which is then left out of the result.
			if ("???".equals(entrypoint)) {
				entrypoint = null;
			}
			
			if ("???".equals(libname)) {
				libname = null;
			}
			
		}
		
		StringBuffer returnValue = new StringBuffer(procname.length());
		if (libname != null) {
			returnValue.append(libname);
		} 
		if (sourcefile != null) {
			returnValue.append('(');
			returnValue.append(sourcefile);
			returnValue.append(')');
		} 
		if (entrypoint != null) {
			returnValue.append("::");
			returnValue.append(entrypoint);
		}
		return returnValue.toString();
	}

}
