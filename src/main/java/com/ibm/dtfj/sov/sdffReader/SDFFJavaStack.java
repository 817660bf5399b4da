/*
 * Reads one Java thread stack record from the SDFF header file and hands out its frames on demand.
 * The constructor seeks to the record, checks the metadata size stored in its last 8 bytes and
 * reads the frame count. The iterator then decodes frames one at a time from the shared
 * RandomAccessFile, keeping its own offset. Any read failure becomes a CorruptDataImpl element
 * rather than an exception.
 */
package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.java.JavaStackFrameProxy;
import com.ibm.dtfj.sov.java.JavaStackProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Vector;

public class  SDFFJavaStack  extends JavaStackProxy{
	
	
	/**
	 * Each element goes on its own line; for a stack that failed to load, this prints the single
	 * corrupt-data message.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		Iterator i = iterator();
		while(i.hasNext()) {
			sb.append(i.next().toString()+"\n");
		}
		
		return sb.toString();
	}
	
	
	/**
	 * The record starts with a long total length and 8 more bytes, has a long frame count at +16
	 * and frames from +24.
	 */
	private long offset_in_file;
	private int numFrames;
	private long nullMetaData = -1L;
	private byte[] metadata;
	private RandomAccessFile sdffHeaderFile;
	private AddressSpaceProxy context;
	private JavaRuntimeProxyImpl jvm;
	/**
	 * Set only when the constructor fails; it then holds one CorruptDataImpl, which the iterator
	 * returns in place of any frames.
	 */
	private Vector badJavaStack = null;
	/**
	 * Constructor for SDFFJavaStack  
	 * @param offset is file offset of the java frame descriptor
	 * @param sdffHeaderFile is the header (index) image file.
	 * 
	 * Reads the number of frames.
	 */
	public SDFFJavaStack(long offset, RandomAccessFile sdffHeaderFile, AddressSpaceProxy context){
		super(0);
		this.context = context;
		Trace.writeToTrace("Entry to SDFFJavaStack:constructor...");
		this.offset_in_file = offset;
		this.sdffHeaderFile = sdffHeaderFile;
		long metadata_offset;
		
		try{
			sdffHeaderFile.seek(offset_in_file);
			long length = sdffHeaderFile.readLong();
			sdffHeaderFile.skipBytes(8);
			// The metadata size sits in the record's last 8 bytes; e.g. offset 100 and length 200
			// put it at 292, and a size of 40 places the metadata at 252 to 291.
			sdffHeaderFile.seek(offset_in_file+length-8);
			metadata_offset = sdffHeaderFile.readLong();
			if (metadata_offset != nullMetaData) {
				// The size must fit an int array and be no larger than the size field's own
				// position, so the backwards seek below cannot go before the start of the file.
				if (metadata_offset < 0 || metadata_offset > Integer.MAX_VALUE
						|| metadata_offset > sdffHeaderFile.getFilePointer() - 8) {
					throw new IOException("Invalid metadata size: " + metadata_offset);
				}
				byte[] metadata = new byte[(int)metadata_offset];
				sdffHeaderFile.seek(offset_in_file+length-8-metadata_offset);
				sdffHeaderFile.read(metadata);
			}
			// get the number of frames
			sdffHeaderFile.seek(offset_in_file+16);
			// The count is read as a long and narrowed to int; a failure here or earlier sends
			// control to the catch, which replaces all frames with one corrupt entry.
			numFrames = (int)sdffHeaderFile.readLong();
		
		} catch(IOException e){
			badJavaStack = new Vector(1);
			badJavaStack.add(new CorruptDataImpl("IOException while creating SDFFJavaStack "+e));
		}
		Trace.writeToTrace("Exit from SDFFJavaStack:constructor");	
	}
	
	public void setRuntime(JavaRuntimeProxyImpl jvm)
	{
		this.jvm = jvm;
	}
	
	/*
	 * return java.util.Iterator
	 */
	public Iterator iterator(){
		if (this.badJavaStack != null) {
			return badJavaStack.iterator();
		} else {
			return new Iterator() {
				private int currentFrame = 0;
				// Frames begin at +24, after the three header longs; the offset moves past each
				// decoded frame and every call seeks to it first, so other readers moving the
				// shared file pointer do not disturb iteration.
				private long currentFrameOffset = offset_in_file + 16 + 8;
					
				public Object next() {
					JavaStackFrameProxy jframe = new JavaStackFrameProxy(currentFrameOffset, context);
									
					if (!hasNext()) {
						return null;
					}
					
					try{
						sdffHeaderFile.seek(currentFrameOffset);
						// Each frame holds six longs (method, pc, sp, args, vars, frame type),
						// then a long name length and that many name bytes.
						jframe.setMb(sdffHeaderFile.readLong());
						jframe.setPc(sdffHeaderFile.readLong());
						jframe.setSp(sdffHeaderFile.readLong());
						jframe.setArgs(sdffHeaderFile.readLong());
						jframe.setVars(sdffHeaderFile.readLong());
						jframe.setFrameType((int)sdffHeaderFile.readLong());
						int nameLen = (int) sdffHeaderFile.readLong();
						if(nameLen > 0){
							// A name length that runs past the end of the file is rejected before
							// the buffer is allocated.
							if (nameLen > sdffHeaderFile.length() - sdffHeaderFile.getFilePointer()) {
								throw new IOException("Invalid frame name length: " + nameLen);
							}
							byte[] name = null;
							name = new byte[nameLen];
							if(name != null){
								sdffHeaderFile.read(name);
								// Trailing zero padding is trimmed but at least one byte is kept;
								// e.g. bytes a, b, 0, 0 leave length 2.
								while(nameLen > 1 && name[nameLen-1] == 0){
									nameLen--;
								}
							}
							jframe.setName(new String(name, 0, nameLen, "ASCII"));		
						}
										
						currentFrameOffset = sdffHeaderFile.getFilePointer();
					}
					catch(IOException e){
						// Setting the count to numFrames makes hasNext false, so iteration ends
						// after this corrupt-data element.
						currentFrame = numFrames;
						return new CorruptDataImpl("IOException while reading JavaStackFrames"+e);
					}
					
					currentFrame++;
					return jframe;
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
	public long getNumFrames(){
		return (long)numFrames;
	}

}
