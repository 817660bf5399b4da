package com.ibm.dtfj.sov.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSearcher {
	private static final int BUFSIZE = 4096;
	
	/**
	 * Searches file "raf" for first occurance of "whatFor" between "firstCandidateOffset" and "lastCandidateOffset". 
	 * "boundary" determines possible areas of the file to search within the boundary range, 
	 * or 0 if it is to search every byte in the file.
	 * 
	 * @param raf target file
	 * @param whatFor Byte array to search for
	 * @param firstCandidateOffset inclusive lower bound on area to search
	 * @param lastCandidateOffset inclusive upper bound for start of range to search
	 * @param boundary only non-zero offsets from firstCandidateOffset that are multiples of "boundary" are considered as possible start points within [firstCandidateOffset, lastCandidateOffset] 
	 * @return offset of next occurance, -1 if not found.
	 * 
	 * @throws IOException
	 */
	public static long findNextInFile(RandomAccessFile raf, byte[] whatFor, long firstCandidateOffset, long lastCandidateOffset, int boundary) throws IOException{
		Trace.writeToTrace("findNextInFile entry what="+new String(whatFor) + " startpoint=0x" + Long.toHexString(firstCandidateOffset) + " endpoint=0x" + Long.toHexString(lastCandidateOffset));
		// A boundary of 0 means every byte is a candidate start.
		if (boundary == 0) boundary = 1;
		// For example, a first offset of 10 with boundary 8 starts the search at 16.
		long bufferStart = firstCandidateOffset+((boundary-(firstCandidateOffset%boundary))%boundary);
		
		try {
			while (bufferStart<=lastCandidateOffset) {
				Trace.writeToTrace(" Reading from file at offset 0x" + Long.toHexString(bufferStart));
				final byte[] buffer = new byte[BUFSIZE];
				raf.seek(bufferStart);
				int bytesRead = raf.read(buffer);
				// End of file ends the search with no match.
				if (bytesRead == -1) return -1;
				int bufferOffset = 0;
				// The last start index is bounded both by where a full pattern still fits in the
				// buffer and by the range end. With 4096 bytes read and a 4-byte pattern, that
				// bound is 4092.
				final int lastStartOffset = (int) Math.min( (long) (bytesRead-whatFor.length), lastCandidateOffset-bufferStart);
				// too few bytes left for a match; the buffer start would not advance
				if (lastStartOffset < 0) return -1;
				testSearch: while (bufferOffset<=lastStartOffset) {
					for (int i=0;i<whatFor.length;i++) {
						if (whatFor[i] != buffer[i+bufferOffset]) {
							bufferOffset+=boundary;
							continue testSearch;
						}
					}
					return bufferStart + (long) bufferOffset;
				}
				// The next buffer starts at the first untried offset, so a match spanning two
				// buffers is retried whole. Alignment to boundary is kept.
				bufferStart += bufferOffset;
			}
		}
		/*
		 * Possible, in some cases, that going to
		 * lastCandidateOffset causes the search to start looking outside of
		 * the substantive contents of the file. We allow this, assuming that
		 * we can post-validate and return -1 if necessary.
		 */
		catch (ArrayIndexOutOfBoundsException aobEx) {
			Trace.writeToTrace("findNextInFile caught ArrayIndexOutOfBoundsException");
			return -1;
		}
		return -1;
	}
}
