package com.ibm.rmi.util.buffer;

import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.util.list.LinkedList;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A SequentialByteBuffer is a concrete implementation of the abstract
 * {@link ByteBuffer ByteBuffer} which provides an unlimited amount of 
 * byte storage space. 
 *
 * <P> A SequentialByteBuffer dynamically expands itself to meet capacity
 * needs by storing its data in "pieces".
 * As a SequentialByteBuffer inevitably expands, more of these pieces are
 * added. As its size shrinks by removing data, the unused pieces are 
 * released.
 *
 * @see com.ibm.rmi.util.buffer.ByteBuffer
 * @see com.ibm.rmi.util.buffer.SimpleByteBuffer
 */
public final class SequentialByteBuffer
    extends ByteBuffer
{

    /**
     * Piece sizes are powers of two within these bounds; 1048576 is 2^20, so doubling from 1024
     * lands on it exactly.
     */
    private final static int MIN_PIECE_SIZE = 1024;
    private final static int MAX_PIECE_SIZE = 1048576;


    /**
     * Size of the most recently allocated piece. addPiece doubles it before each allocation, so it
     * stays one step below the next piece's size.
     */
    private int pieceSize;
    private final LinkedList pieces = new LinkedList();

    /**
     * Index of the first unread byte within the first piece.
     */
    private int headPieceCursor = 0; // Inclusive
    /**
     * Index within the last piece where the next write goes. addPiece sets it back to 0.
     */
    private int tailPieceCursor = 0;
    /**
     * Scratch cursor within some piece, used by Position writes, toByteArray and toString. Moving
     * it never changes the head or the tail.
     */
    private int dataPieceCursor = 0; // Inclusive

    /**
     * Absolute offsets count bytes written since the buffer last became empty. tailOffset -
     * headOffset always equals availableData.
     */
    private int headOffset = 0; // Inclusive
    private int tailOffset = 0;

    private int availableData = 0;
    /**
     * Unwritten room in the last piece only. It is 0 whenever there are no pieces, which forces
     * the next write to add one.
     */
    private int availableSpace = 0;


    /**
     * Constructs a SequentialByteBuffer.  Since memory is allocated in
     * "pieces" rather than by individual bytes, the pieces should be sized
     * appropriately for the anticipated user of this SequentialByteBuffer.
     *
     * @param pieceSize  the anticipated size (in bytes) from which the
     *                   initial piece size is derived.
     */
    public SequentialByteBuffer(int pieceSize)
    {
        // Rounds the hint up to a power of two, then halves it. A hint of 3000 gives 1024, 2048,
        // 4096, stored as 2048. A hint of 1024 or less is stored as 512. A hint above 524288 is
        // capped at 1048576 and stored as 524288.
        this.pieceSize = MIN_PIECE_SIZE;

        while (this.pieceSize < pieceSize)
        {
            this.pieceSize *= 2;

            if (this.pieceSize >= MAX_PIECE_SIZE)
            {
                this.pieceSize = MAX_PIECE_SIZE;

                break;
            }
        }

        // Halved here because addPiece doubles it before allocating
        this.pieceSize /= 2;
    }


    /**
     * Consumes length bytes from the head; piece must be the first piece. Fully read pieces go to
     * releaseByteArray and are unlinked. Returns the new first piece, or null when the buffer
     * became empty.
     */
    private Piece incrementHeadCursor(int length, Piece piece)
    {
        availableData -= length;
        headOffset += length;

        // Positions are invalidated against the new head before their pieces are released below.
        invalidatePositions(headOffset);

        headPieceCursor += length;

        // A cursor exactly at a piece's end counts as consumed, so the head never rests at the end
        // of a piece.
        while (headPieceCursor >= piece.data.length)
        {
            headPieceCursor -= piece.data.length;

            releaseByteArray(piece.data);

            piece = (Piece)piece.getNext();

            if (piece == null)
            {
                break;
            }
        }

        if (availableData == 0)
        {
            // If the buffer is now empty, invalidate all of the Positions, and
            // clear away all of the Pieces.
            invalidateAllPositions();
            pieces.clear();

            // Restarting offsets at 0 is only consistent because every Position was invalidated
            // just above.
            tailOffset = 0;
            headOffset = 0;

            dataPieceCursor = 0;
            tailPieceCursor = 0;
            headPieceCursor = 0;

            availableSpace = 0;

            piece = null;
        }
        else
        {
            // Unlinks the pieces already released by the loop, which all lie before piece.
            pieces.clearBeforeItem(piece);
        }

        return piece;
    }


    /**
     * The caller must already have copied the bytes and ensured length <= availableSpace. No piece
     * is touched here.
     */
    private void incrementTailCursor(int length)
    {
        availableData  += length;
        tailOffset     += length;
        availableSpace -= length;
        tailPieceCursor += length;
    }


    /**
     * Moves the scratch cursor forward across piece boundaries. Returns null only when the cursor
     * lands exactly at the end of the last piece. A length of 0 still moves a cursor sitting at a
     * piece's end onto the start of the next piece.
     */
    private Piece incrementDataCursor(int length, Piece piece)
    {
        dataPieceCursor += length;

        while (dataPieceCursor >= piece.data.length)
        {
            dataPieceCursor -= piece.data.length;

            piece = (Piece)piece.getNext();

            if (piece == null)
            {
                break;
            }
        }

        return piece;
    }


    /**
     * A Position's offset is relative to its own piece, so delta is walked forward from there
     * rather than from the head.
     */
    private Piece setDataCursor(Position position, int offset)
    {
        dataPieceCursor = position.getPieceOffset();
        return incrementDataCursor(offset, position.getPiece());
    }


    private Piece setDataCursorToHead()
    {
        dataPieceCursor = headPieceCursor;
        return (Piece)pieces.getFirst();
    }


    /**
     * Appends a fresh piece and makes it the tail. pieceSize doubles at least once, then keeps
     * doubling until it covers requestedSize, stopping at MAX_PIECE_SIZE. With 4096 and a request
     * of 20000 the new piece is 32768. Room left unused in the previous tail piece is abandoned.
     */
    private Piece addPiece(int requestedSize)
    {
        Piece piece = null;

        // At the cap there is no doubling. A request larger than MAX_PIECE_SIZE still gets one
        // MAX_PIECE_SIZE piece, and the write loop adds more pieces.
        if (pieceSize < MAX_PIECE_SIZE)
        {
            do
            {
                pieceSize *= 2;

                if (pieceSize >= MAX_PIECE_SIZE)
                {
                    pieceSize = MAX_PIECE_SIZE;

                    break;
                }
            }
            while (pieceSize < requestedSize);
        }

        byte[] data;

        try
        {
            data = allocByteArray(pieceSize);
        }
        catch(OutOfMemoryError noMem)
        {
            // The requested size may have triggered OutOfMemory. Try with min size.
            pieceSize = MIN_PIECE_SIZE;
            // If this minimum-size allocation also fails, the error propagates. Later pieces grow
            // again from MIN_PIECE_SIZE.
            data = allocByteArray(pieceSize);
        }

        piece = new Piece(data);

        pieces.addLast(piece);

        // availableSpace describes only the newest piece.
        availableSpace = piece.data.length;
        tailPieceCursor = 0;

        return piece;
    }


    /**
     * Creates the first piece on demand, so an empty buffer holds no storage.
     */
    private Piece getTailPiece()
    {
        Piece piece = (Piece)pieces.getLast();

        if (piece == null)
        {
            piece = addPiece(1);
        }

        return piece;
    }


    /**
     * Returns the unlimited number of available bytes remaining in this
     * SequentialByteBuffer.
     *
     * @return the maximum integer value which represents an unlimited
     * amount of writable storage available in this SequentialByteBuffer.
     */
    public synchronized int getAvailableSpace()
    {
        // Writes here never run out of room, so the maximum is reported instead of the room left
        // in the tail piece.
        return Integer.MAX_VALUE;
    }


    /**
     * Returns an internal pointer into the tail of this SequentialByteBuffer.
     * This Position can later be subtracted from, or interposed at that point
     * in the event of an insertion.  This Position is only valid as long as 
     * it is not passed to {@link #flushTo(OutputStream)} or 
     * {@link #flushTo(org.omg.CORBA.portable.OutputStream)} and as long as no
     * other Positions are requested from this SequentialByteBuffer.
     *
     * @return the {@link Position Position} representing the current Tail 
     *         of this SequentialByteBuffer.
     */
    public synchronized ByteBuffer.Position getWritePosition()
    {
        // Reuses the last registered Position if it already marks the current tail, so repeated
        // calls don't register duplicates.
        Position position = (Position)getLastPosition();

        if (position != null)
        {
            if (!position.equals(this, tailOffset))
                position = null;
        }

        if (position == null)
        {
            // When the tail piece is full, tailPieceCursor equals its length. incrementDataCursor
            // moves such a Position onto the next piece when it is used.
            Piece piece = getTailPiece();

            // The constructor registers the Position with this buffer.
            position = new Position(this, tailOffset, piece, tailPieceCursor);
        }

        return position;
    }


    /**
     * Returns the absolute offset of the tail of this SequentialByteBuffer.  
     * This offset can later be subtracted from, or interposed at that location
     * in the event of an insertion.  This offset does not change as data is 
     * read from the beginning of this SequentialByteBuffer.  This offset 
     * changes only when data is written to the end of this SequentialByteBuffer,
     * or when this SequentialByteBuffer is 
     * {@link #reset() reset}.  This offset is only valid as long as no other 
     * {@link Position Positions} are requested from (or 
     * {@link #reset() reset} on) this 
     * SequentialByteBuffer.
     *
     * @return the offset representing the current Tail of this 
     *         SequentialByteBuffer.
     */
    public synchronized int getWriteOffset()
    {
        return tailOffset;
    }


    /**
     * Returns the number of bytes that are in the SequentialByteBuffer
     * and available for reading with {@link #flushTo(OutputStream)}
     * or {@link #flushTo(org.omg.CORBA.portable.OutputStream)}.
     *
     * @return the number of unread bytes written into this 
     * SequentialByteBuffer.
     */
    public synchronized int getSize()
    {
        return availableData;
    }


    /**
     * Resets this SequentialByteBuffer so that it contains no bytes.
     */
    public synchronized void reset()
    {
        // Discarding everything through the head path empties the piece list and invalidates every
        // Position. An empty buffer is left untouched.
        if (availableData > 0)
        {
            Piece piece = (Piece)pieces.getFirst();

            incrementHeadCursor(availableData, piece);
        }
    }


    /**
     * Returns the next byte from this SequentialByteBuffer.
     *
     * @return the next byte written into this SequentialByteBuffer, or
     * <code>-1</code> if this SequentialByteBuffer is empty.
     *
     * @exception IndexOutOfBoundsException 
     *            never thrown.
     */
    public synchronized int read()
    {
        int b = -1;

        if (availableData > 0)
        {
            Piece piece = (Piece)pieces.getFirst();
            b = piece.data[headPieceCursor] & 0xFF;
            incrementHeadCursor(1, piece);
        }

        return b;
    }


    /**
     * Copies bytes from this SequentialByteBuffer into the byte array 
     * <code>dst</code>, for the number of bytes available, up to 
     * <code>length</code>.  The first available byte of this
     * SequentialByteBuffer is copied to the array element
     * <code>dst[offset]</code>, and no more than <code>length</code> bytes
     * are actually copied. 
     * 
     * @param  dst 
     *         the destination byte array.
     * @param  offset 
     *         the initial offset in the array.
     * @param  length 
     *         the length of data to copy.
     * @return the number of bytes actually copied into the destination array. 
     *
     * @exception NullPointerException 
     *            if <code>dst</code> is <code>null</code>.
     * @exception IndexOutOfBoundsException 
     *            if <code>offset</code> is negative, 
     *            if <code>length</code> is negative, or
     *            if <code>offset+length</code> is greater than than
     *            <code>dst.length</code>.
     */
    public synchronized int read(byte[] dst, int offset, int length)
    {
        checkParams(dst, offset, length);

        int copyLength = Math.min(length, availableData);
        int remaining = copyLength;

        if (remaining > 0)
        {
            Piece piece = (Piece)pieces.getFirst();

            do
            {
                final int currentCopyLength = Math.min(remaining,
                                                       piece.data.length - headPieceCursor);
 
                System.arraycopy(piece.data, headPieceCursor,
                                 dst, offset, currentCopyLength);

                piece = incrementHeadCursor(currentCopyLength, piece);

                offset += currentCopyLength;
                remaining -= currentCopyLength;
            }
            while (remaining > 0);
        }

        return copyLength;
    }


    /**
     * Writes the specified byte into this SequentialByteBuffer.
     *
     * @param  datum
     *         the byte.
     *
     * @exception IndexOutOfBoundsException 
     *            never thrown.
     */
    public synchronized void write(byte datum)
    {
        // getTailPiece may itself add the first piece. availableSpace is then nonzero, so the
        // check below adds nothing.
        Piece piece = getTailPiece();

        if (availableSpace == 0)
        {
            piece = addPiece(1);
        }

        piece.data[tailPieceCursor] = datum;
        incrementTailCursor(1);
    }


    /**
     * Copies the specified byte array into this SequentialByteBuffer.  The
     * bytes that start at index <code>offset</code> in array 
     * <code>src</code> are copied into the SequentialByteBuffer.  The number
     * of bytes copied is <code>length</code>. 
     *
     * @param  src
     *         the source byte array.
     * @param  offset
     *         the initial offset in the array.
     * @param  length
     *         the length of data to copy.
     */
    public synchronized void write(byte[] src, int offset, int length)
    {
        checkParams(src, offset, length);

        if (length > 0)
        {
            // This is null when the buffer is empty, but availableSpace is then 0, so addPiece
            // supplies a piece before it is used.
            Piece piece = (Piece)pieces.getLast();

            do
            {
                if (availableSpace == 0)
                {
                    // The whole remaining length is passed so the new piece can hold it in one go,
                    // up to the cap.
                    piece = addPiece(length);
                }

                final int currentCopyLength = Math.min(length, availableSpace);
 
                System.arraycopy(src, offset, piece.data, tailPieceCursor, 
                                 currentCopyLength);

                incrementTailCursor(currentCopyLength);

                offset += currentCopyLength;
                length -= currentCopyLength;
            }
            while (length > 0);
        }
    }


    /**
     * Inserts the specified byte into this SequentialByteBuffer at the specified
     * offset.  The new byte is placed at the position specified by the 
     * {@link Position Position}, plus the <code>delta</code>.
     * This method is similar to {@link #write(byte)}, only in that if the 
     * <code>Position</code> parameter were <code>null</code>, the behavior
     * would be identical to {@link #write(byte)}.
     *
     * @param  datum
     *         the byte.
     * @param  position
     *         the {@link Position Position} which indicates the offset
     *         at which the datum should be inserted.  
     * @param  delta
     *         the additional offset from the <code>Position</code> at which
     *         the datum should be inserted.
     *
     * @exception IndexOutOfBoundsException 
     *            if <code>offset</code> does not specify an actual position
     *            within this SequentialByteBuffer.
     *
     * @see #write(byte)
     */
    public synchronized void write(byte datum, 
                                   ByteBuffer.Position position, int delta)
    {
        if (position == null)
        {
            write(datum);
        }
        else
        {
            // Overwrites a byte already written. Head, tail and sizes do not change.
            final int offset = position.getOffset() + delta;
            checkUpdateByteParams(offset, tailOffset);

            // Leaves dataPieceCursor on the target byte inside the returned piece.
            Piece piece = setDataCursor((Position)position, delta);

            piece.data[dataPieceCursor] = datum;
        }
    }


    /**
     * Inserts the specified byte array into this SequentialByteBuffer at the 
     * specified offset.  The new byte are placed at the position specified 
     * by the {@link Position Position}, plus the <code>delta</code>.
     * This method is similar to {@link #write(byte[], int, int)}, only in
     * that if the <code>Position</code> parameter were <code>null</code>,
     * the behavior would be identical to {@link #write(byte[], int, int)}.
     *
     * @param  src
     *         the source byte array.
     * @param  srcOffset
     *         the initial offset in the array.
     * @param  length
     *         the length of data to copy.
     * @param  position
     *         the {@link Position Position} which indicates the offset
     *         at which the datum should be inserted.  
     * @param  delta
     *         the additional offset from the <code>Position</code> at which
     *         the datum should be inserted.
     *
     * @exception IndexOutOfBoundsException 
     *            if <code>offset</code> does not specify an actual position
     *            within this SequentialByteBuffer.
     *
     * @see #write(byte[], int, int)
     */
    public synchronized void write(byte[] src, int srcOffset, int length, 
                                   ByteBuffer.Position position, int delta)
    {
        if (position == null)
        {
            write(src, srcOffset, length);
        }
        else
        {
            final int offset = position.getOffset() + delta;
            checkUpdateParams(src, srcOffset, length, offset, tailOffset);

            if (length > 0)
            {
                Piece piece = setDataCursor((Position)position, delta);

                do
                {
                    // The copy may span several pieces; each pass fills up to the end of the
                    // current one.
                    int currentCopyLength = Math.min(length,
                                                     piece.data.length -
                                                     dataPieceCursor);

                    System.arraycopy(src, srcOffset, 
                                     piece.data, dataPieceCursor,
                                     currentCopyLength);

                    piece = incrementDataCursor(currentCopyLength, piece);

                    srcOffset += currentCopyLength;
                    length -= currentCopyLength;
                }
                while (length > 0);
            }
        }
    }


    /**
     * Hands each piece's slice to the CDR stream without an intermediate copy. first is true only
     * for the first slice, and the last argument is the count still unsent before that slice. The
     * head advances as it goes, so each piece is released once it is sent.
     */
    private void flushDataTo(CDROutputStream rmiOut)
    {
        Piece piece = (Piece)pieces.getFirst();
        boolean first = true;

        while (availableData > 0)
        {
            int copyLength = Math.min(availableData,
                                      piece.data.length - headPieceCursor);

            rmiOut.writeOctetArrayPiece(piece.data, headPieceCursor, 
                                        copyLength, first, availableData);

            first = false;

            piece = incrementHeadCursor(copyLength, piece);
        }
    }


    /**
     * Flushes the contents of this SequentialByteBuffer to the 
     * OutputStream <code>out</code>.
     *
     * @param  out
     *         the OutputStream.
     * 
     * @exception IOException 
     *            Generic Exception
     */
    public synchronized void flushTo(OutputStream out)
        throws IOException
    {
        if (out != null)
        {
            if (availableData > 0)
            {
                int copyLength;

                Piece piece = (Piece)pieces.getFirst();

                // Locks the stream so slices from concurrent flushes don't interleave.
                synchronized(out)
                {
                    do
                    {
                        copyLength = Math.min(availableData,
                                              piece.data.length -
                                              headPieceCursor);

                        int localCopyLength = copyLength;
                        int offset = 0;

                        // Retry the remainder until the write completes
                        while (true)
                        {
                            try
                            {
                                out.write(piece.data, headPieceCursor + offset, 
                                          localCopyLength - offset);

                                break;
                            }
                            catch(InterruptedIOException ex)
                            {
                                // An interrupted write reports a partial count, so only the rest
                                // of the slice is resent.
                                offset += ex.bytesTransferred;
                            }
                            catch(IOException ex)
                            {
                                throw ex;
                            }
                        }

                        // The head advances only after the whole slice has been written.
                        piece = incrementHeadCursor(copyLength, piece);
                    }
                    while (availableData > 0);
                }
            }
        }
    }


    /**
     * Flushes the contents of this SequentialByteBuffer to the 
     * OutputStream <code>out</code>.
     *
     * @param  out
     *         the OutputStream.
     */
    public synchronized void flushTo(org.omg.CORBA.portable.OutputStream out)
    {
        if (out != null)
        {
            synchronized(out)
            {
                // Length prefix first, then the bytes.
                out.write_long(availableData);

                if (out instanceof CDROutputStream)
                {
                    CDROutputStream rmiOut = (CDROutputStream)out;

                    flushDataTo(rmiOut);
                }
                else
                {
                    // Other stream types get one contiguous copy, and the buffer is emptied before
                    // the bytes are written.
                    byte[] data = toByteArray();
                    reset();
                    out.write_octet_array(data, 0, data.length);
                }
            }
        }
    }


    /**
     * Copies dst.length bytes starting at the scratch cursor in piece. The caller must set the
     * cursor and must size dst to no more than the bytes from there to the tail.
     */
    private void copyDataToByteArray(Piece piece, byte[] dst)
    {
        int offset = 0;
        int copyLength = dst.length;

        while (copyLength > 0)
        {
            final int currentCopyLength = Math.min(copyLength,
                                                   piece.data.length -
                                                   dataPieceCursor);
 
            System.arraycopy(piece.data, dataPieceCursor,
                             dst, offset, currentCopyLength);

            piece = incrementDataCursor(currentCopyLength, piece);

            offset += currentCopyLength;
            copyLength -= currentCopyLength;
        }
    }


    /**
     * Converts this SequentialByteBuffer to a byte array and returns the 
     * resulting array.
     *
     * @return the byte array containing the bytes of this SequentialByteBuffer.
     */
    public synchronized byte[] toByteArray()
    {
        // Reads through the scratch cursor, so the data stays unconsumed.
        byte[] dst;

        if (availableData == 0)
        {
            dst = ZERO_BYTE_ARRAY;
        }
        else
        {
            dst = allocByteArray(availableData);

            Piece piece = setDataCursorToHead();

            copyDataToByteArray(piece, dst);
        }

        return dst;
    }


    /**
     * Converts the contents of this SequentialByteBuffer beginning at the 
     * specified Position to a byte array, and returns the resulting array.
     *
     * @param  position
     *         the {@link Position Position} to start at.
     *
     * @return the byte array containing the specified bytes of this 
     *         SequentialByteBuffer.
     */
    public synchronized byte[] toByteArrayFrom(ByteBuffer.Position position)
    {
        byte[] dst;

        // A null or invalidated Position yields an empty array rather than an exception.
        if ((position != null) && (position.isValid(this)))
        {
            final int offset = position.getOffset();

            if (offset == tailOffset)
            {
                dst = ZERO_BYTE_ARRAY;
            }
            else
            {
                // A Position at offset 100 with the tail at 250 gives 150 bytes.
                dst = allocByteArray(tailOffset - offset);

                Piece piece = setDataCursor((Position)position, 0);

                copyDataToByteArray(piece, dst);
            }
        }
        else
        {
            dst = ZERO_BYTE_ARRAY;
        }

        return dst;
    }


    /**
     * Returns a string containing the result of a hex dump on the specified 
     * buffer data.
     *
     * @return A string representation of the buffer data.
     */
    public synchronized String toString()
    {
        // Each line shows up to 16 bytes in hex and as text. The final short line is padded by
        // fillLength so its text column lines up: 40 bytes give lines of 16, 16 and 8, with a fill
        // of 8.
        StringWriter writer = new StringWriter(availableData * 2);
        PrintWriter printWriter = new PrintWriter(writer);
        int width = 16;
        int fillLength = 0;

        Piece piece = setDataCursorToHead();

        for(int i = 0; i < availableData; i += width)
        {
            if ((i + 16) > availableData)
            {
                width = Math.min(availableData - i,
                                 piece.data.length - dataPieceCursor);

                if (width == (availableData - i))
                {
                    fillLength = 16 - width;
                }
            }
            else
            {
                // A line stops at the end of its piece; the next line starts the next piece.
                width = Math.min(16, piece.data.length - dataPieceCursor);
            }

            writeHexString(printWriter, piece.data, dataPieceCursor, 
                           width, fillLength);
            printWriter.println(new String(piece.data, dataPieceCursor, width));

            piece = incrementDataCursor(width, piece);
        }

        return writer.toString();
    }


    /**
     * One storage segment; the length of data is fixed at allocation.
     */
    private static final class Piece
        extends LinkedList.Item
    {

        final byte[] data;


        Piece(byte[] data)
        {
            this.data = data;
        }


        // Identity
        public final boolean equals(Object other)
        {
            // Identity equality, so two pieces holding the same bytes are never equal.
            return (other == this);
        }


        // Identity
        public final int hashCode()
        {
            return System.identityHashCode(this);
        }

    } // End class Piece


    /**
     * A Position represents a place in a SequentialByteBuffer which
     * may later be returned to in a subsequent call to write.  This is
     * generally useful for future updates (<i>ex</i>: a CDROutputStream 
     * size field) or insertions (<i>ex</i>: insertion of RMI context data).
     */
    public static final class Position
        extends ByteBuffer.Position
    {

        /**
         * The piece and the index within it are captured, so a later write reaches the spot
         * without walking from the head.
         */
        private Piece piece;
        private final int pieceOffset;


        Position(ByteBuffer byteBuffer, int offset, Piece piece, 
                 int pieceOffset)
        {
            super(byteBuffer, offset, false);

            this.piece = piece;
            this.pieceOffset = pieceOffset;

            byteBuffer.addPosition(this);
        }


        Piece getPiece()
        {
            // checkValidity runs before the piece is handed out.
            checkValidity();

            return this.piece;
        }


        int getPieceOffset()
        {
            checkValidity();

            return this.pieceOffset;
        }


        void invalidate()
        {
            super.invalidate();

            // Dropping the piece means an invalidated Position keeps no released array reachable.
            this.piece = null;
        }

    } // End class Position

}
