package com.ibm.rmi.util.buffer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A SimpleByteBuffer is a concrete implementation of the abstract
 * {@link ByteBuffer ByteBuffer} which provides a limited amount of 
 * byte storage space. 
 *
 * <P> A SimpleByteBuffer does not expand itself to meet capacity
 * needs, as its size is fixed.  Any attempt to write to a 
 * SimpleByteBuffer in excess of its size will throw an 
 * <code>IndexOutOfBoundsException</code>, and no data will be
 * partially written to the SimpleByteBuffer.
 *
 * @see com.ibm.rmi.util.buffer.ByteBuffer
 * @see com.ibm.rmi.util.buffer.SequentialByteBuffer
 */
public final class SimpleByteBuffer
    extends ByteBuffer
{

    /**
     * Fixed storage. Reads never free space, because headCursor only moves forward and only reset
     * rewinds both cursors.
     */
    private final byte[] data;

    /**
     * Cursors are absolute indexes into data. Position offsets therefore double as array indexes
     * and stay valid as the head advances.
     */
    private int headCursor;
    private int tailCursor;
    private int availableData;
    /**
     * Always data.length - tailCursor; reading does not increase it.
     */
    private int availableSpace;


    /**
     * Constructs a SimpleByteBuffer.  
     *
     * @param size  the size (in bytes) of this SimpleByteBuffer.
     */
    public SimpleByteBuffer(int size)
    {
        // reset zeroes the cursors and sets availableSpace to size.
        this.data = allocByteArray(size);
        reset();
    }


    /**
     * Returns the number of bytes available for write in this SimpleByteBuffer.
     * Once bytes are written to this SimpleByteBuffer, 
     * <code>getAvailableSpace()</code> subsequently returns a smaller value. 
     * However, the value returned by <code>getAvailableSpace()</code> does not
     * increase as bytes are read from this SimpleByteBuffer.
     *
     * @return the number of bytes available for write in this 
     * SimpleByteBuffer.
     */
    public synchronized int getAvailableSpace()
    {
        return this.availableSpace;
    }


    /**
     * Returns the number of bytes that can be read from this 
     * SimpleByteBuffer.
     *
     * @return the number of unread bytes written into this 
     * SimpleByteBuffer.
     */
    public synchronized int getSize()
    {
        return this.availableData;
    }


    /**
     * Returns an internal pointer into the tail of this SimpleByteBuffer.
     * This Position can later be subtracted from, or interposed at that point
     * in the event of an insertion of data.  This Position is only valid as 
     * long as it is not passed to {@link #flushTo(OutputStream)} or 
     * {@link #flushTo(org.omg.CORBA.portable.OutputStream)} and as long as
     * no other Positions are requested from, or the buffer is
     * {@link #reset()}.
     *
     * @return the {@link Position Position} representing the current Tail 
     *         of this SimpleByteBuffer.
     */
    public synchronized ByteBuffer.Position getWritePosition()
    {
        // Reuses the last Position if it already marks the tail, avoiding a duplicate
        // registration.
        Position position = getLastPosition();

        if (position != null)
        {
            if (!position.equals(this, tailCursor))
                position = null;
        }

        if (position == null)
        {
            position = new Position(this, tailCursor);
        }

        return position;
    }


    /**
     * Returns the absolute offset of the tail of this SimpleByteBuffer.  
     * This offset can later be subtracted from, or interposed at that location
     * in the event of an insertion.  This offset does not change as data is 
     * read from the beginning of this SimpleByteBuffer.  This offset 
     * changes only when data is written to the end of this SimpleByteBuffer,
     * or when this SimpleByteBuffer is {@link #reset() reset}.
     * 
     * @return the offset representing the current Tail of this 
     *         SimpleByteBuffer.
     */
    public synchronized int getWriteOffset()
    {
        return tailCursor;
    }


    /**
     * Resets this SimpleByteBuffer so that it contains no bytes.
     */
    public synchronized void reset()
    {
        // Every Position is invalidated because offsets restart at 0.
        invalidateAllPositions();

        availableData = 0;

        tailCursor = 0;
        headCursor = 0;
        availableSpace = this.data.length;
    }


    /**
     * Positions are invalidated against the new head index.
     */
    private void incrementHead(int offset)
    {
        headCursor += offset;
        availableData -= offset;

        invalidatePositions(headCursor);
    }


    /**
     * The caller must already have checked space and copied the bytes.
     */
    private void incrementTail(int offset)
    {
        tailCursor += offset;
        availableData += offset;
        availableSpace -= offset;
    }


    /**
     * Returns the next byte from this SimpleByteBuffer.
     *
     * @return the next byte stream, or <code>-1</code> if this 
     *         SimpleByteBuffer is empty.
     *
     * @exception IndexOutOfBoundsException never thrown.
     */
    public synchronized int read()
    {
        int b = -1;

        if (availableData > 0)
        {
            b = this.data[headCursor] & 0xFF;

            incrementHead(1);
        }

        return b;
    }


    /**
     * Copies bytes from this SimpleByteBuffer into the byte array 
     * <code>b</code>, for the number of bytes available, up to 
     * <code>length</code>.  The first available byte of this SimpleByteBuffer 
     * is copied to the array element <code>b[offset]</code>, and no more
     * than <code>length</code> bytes are actually copied. 
     * 
     * @param  b 
     *         the destination byte array.
     * @param  offset 
     *         the initial offset in the array.
     * @param  length 
     *         the length of data to copy.
     *
     * @exception NullPointerException 
     *            if <code>b</code> is <code>null</code>.
     * @exception IndexOutOfBoundsException 
     *            if <code>offset</code> is negative, 
     *            if <code>length</code> is negative, or
     *            if <code>offset+length</code> is greater than than
     *            <code>b.length</code>.
     */
    public synchronized int read(byte[] b, int offset, int length)
    {
        checkParams(b, offset, length);

        int copyLength = Math.min(length, availableData);

        if (copyLength > 0)
        {
            System.arraycopy(this.data, headCursor, b, offset, copyLength);

            incrementHead(copyLength);
        }

        return copyLength;
    }


    /**
     * Writes the specified byte into this SimpleByteBuffer.
     *
     * @param  b
     *         the byte.
     *
     * @exception IndexOutOfBoundsException if this SimpleByteBuffer is full.
     */
    public synchronized void write(byte b)
    {
        // Full means the tail reached the end of the array; earlier reads don't free room.
        if (availableSpace == 0)
        {
            throw new IndexOutOfBoundsException("The SimpleByteBuffer is full.");
        }

        this.data[tailCursor] = b;
        incrementTail(1);
    }


    /**
     * Copies the specified byte array into this SimpleByteBuffer.  The
     * bytes that start at index <code>offset</code> in array 
     * <code>src</code> are copied into the SimpleByteBuffer.  The number
     * of bytes copied is <code>length</code>. 
     *
     * @param  src
     *         the source byte array.
     * @param  offset
     *         the initial offset in the array.
     * @param  length
     *         the length of data to copy.
     *
     * @exception IndexOutOfBoundsException 
     *            if <code>length</code> is greater than 
     *            the {@link #getAvailableSpace() available space}
     *            of this SimpleByteBuffer.
     */
    public synchronized void write(byte[] src, int offset, int length)
    {
        checkParams(src, offset, length);

        // Checked before any copy, so an oversized write leaves the buffer unchanged. With 100
        // bytes of space, a length of 101 throws and nothing is written.
        if (availableSpace < length)
        {
            String message = "Data to be copied (length " 
                + length 
                + ") exceeds space available (" 
                + availableSpace 
                + ")";

            throw new IndexOutOfBoundsException(message); 
        }

        System.arraycopy(src, offset, this.data, tailCursor, length);
        incrementTail(length);
    }


    /**
     * Inserts the specified byte into this SimpleByteBuffer at the specified
     * offset.  The new byte is placed at the position specified by the 
     * {@link Position Position}, plus the <code>delta</code>.
     * This method is similar to {@link #write(byte)}, only in that if the 
     * <code>Position</code> parameter were <code>null</code>, the behavior
     * would be identical to {@link #write(byte)}.
     *
     * @param  b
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
     *            within this SimpleByteBuffer.
     *
     * @see #write(byte)
     */
    public synchronized void write(byte b, Position position, int delta)
    {
        if (position == null)
        {
            write(b);
        }
        else
        {
            int offset = position.getOffset() + delta;
            checkUpdateByteParams(offset, tailCursor);

            // Overwrites an existing byte at an absolute index. Tail and sizes stay put.
            this.data[offset] = b;
        }
    }


    /**
     * Inserts the specified byte array into this SimpleByteBuffer at the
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
     *            within this SimpleByteBuffer.
     *
     * @see #write(byte[], int, int)
     */
    public synchronized void write(byte[] src, int srcOffset, int length, 
                                   Position position, int delta)
    {
        if (position == null)
        {
            write(src, srcOffset, length);
        }
        else
        {
            int dstOffset = position.getOffset() + delta;
            checkUpdateParams(src, srcOffset, length, dstOffset, tailCursor);

            if (length > 0)
            {
                // Overwrites in place; the check above bounds the range by tailCursor.
                System.arraycopy(src, srcOffset, this.data, dstOffset, length);
            }
        }
    }


    /**
     * Flushes the contents of this SimpleByteBuffer to the OutputStream 
     * <code>out</code>.
     *
     * @param  out
     *         the OutputStream.
     * 
     * @exception IOException 
     *            Generic Exception.
     */
    public synchronized void flushTo(OutputStream out)
        throws IOException
    {
        if (out != null)
        {
            // Locks the stream so concurrent flushes don't interleave.
            synchronized(out)
            {
                int offset = 0;

                // Retry the remainder until the write completes
                while (true)
                {
                    try
                    {
                        out.write(this.data, headCursor + offset, 
                                  availableData - offset);

                        break;
                    }
                    catch(InterruptedIOException ex)
                    {
                        // An interrupted write reports a partial count; only the remainder is
                        // retried.
                        offset += ex.bytesTransferred;
                    }
                    catch(IOException ex)
                    {
                        throw ex;
                    }
                }
            } 

            // Empties the buffer and invalidates all Positions. This runs only when out is
            // non-null and the write completed; an IOException leaves the data in place.
            reset();
        }
    }


    /**
     * Flushes the contents of this SimpleByteBuffer to the 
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
                // Length prefix followed by the raw bytes
                out.write_long(availableData);
                // Bytes go straight from data starting at the head, with no intermediate copy.
                out.write_octet_array(this.data, headCursor, availableData);
            }

            reset();
        }
    }


    /**
     * Converts this SimpleByteBuffer to a byte array and returns the 
     * resulting array.
     *
     * @return the byte array containing the bytes of this SimpleByteBuffer.
     */
    public synchronized byte[] toByteArray()
    {
        byte[] b;

        if (availableData == 0)
        {
            b = ZERO_BYTE_ARRAY;
        }
        else
        {
            b = allocByteArray(availableData);

            System.arraycopy(this.data, headCursor, b, 0, availableData);
        }

        return b;
    }


    /**
     * Converts the contents of this SimpleByteBuffer beginning at the 
     * specified Position to a byte array, and returns the resulting array.
     *
     * @return the byte array containing the bytes of this SimpleByteBuffer.
     */
    public synchronized byte[] toByteArrayFrom(Position position) 
    {
        byte[] b;

        // A null or invalidated Position yields an empty array.
        if ((position != null) && (position.isValid(this)))
        {
            final int offset = position.getOffset();

            if (offset == tailCursor)
            {
                b = ZERO_BYTE_ARRAY;
            }
            else
            {
                // An offset of 10 with tailCursor at 42 gives 32 bytes.
                b = allocByteArray(tailCursor - offset);

                System.arraycopy(this.data, offset, b, 0, b.length);
            }
        }
        else
        {
            b = ZERO_BYTE_ARRAY;
        }

        return b;
    }


    /**
     * Returns a string containing the result of hex dump on the specified 
     * buffer data.  Only as much data is valid for dump as has been 
     * written into the buffer.
     *
     * @return  A string representation of the buffer data.
     */
    public synchronized String toString()
    {
        // Sixteen bytes per line, and the last short line is padded by fillLength. For example, 20
        // bytes give lines of 16 and 4, with a fill of 12.
        StringWriter writer = new StringWriter(availableData * 2);
        PrintWriter printWriter = new PrintWriter(writer);
        int width = 16;
        int fillLength = 0;
        int cursor = headCursor;

        for (int i = 0; i < availableData; i += width)
        {
            if ((i + 16) > availableData)
            {
                // The head plus availableData never passes the end of the array, so this equals
                // availableData - i.
                width = Math.min(availableData - i, this.data.length - cursor);

                if (width == (availableData - i))
                {
                    fillLength = 16 - width;
                }
            }
            else
            {
                width = 16;
            }

            writeHexString(printWriter, this.data, cursor, width, fillLength);
            printWriter.println(new String(this.data, cursor, width));

            cursor += width;
        }

        return writer.toString();
    }


    // Identity
    public final boolean equals(Object other)
    {
        // Identity equality: two buffers holding the same bytes are not equal.
        return (this == other);
    }

    // Identity
    public final int hashCode()
    {
        return System.identityHashCode(this);
    }

}
