package com.ibm.rmi.util.buffer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * A store of bytes that are written at the tail and read or flushed from the head. Earlier places
 * can be marked with a {@link Position} and overwritten later (a size field, for example). A
 * Position stays valid until the bytes it marks have been read, or the buffer is reset.
 *
 * @see com.ibm.rmi.util.buffer.SimpleByteBuffer
 * @see com.ibm.rmi.util.buffer.SequentialByteBuffer
 */
public abstract class ByteBuffer
{

    protected final static byte[] ZERO_BYTE_ARRAY = new byte[0];

    /**
     * The registered Positions, in the order they were made. Their offsets never decrease, since
     * each marks the tail at the time.
     */
    private final ArrayList positions = new ArrayList();


    public abstract Position getWritePosition();

    public abstract int getSize();

    public abstract void reset();

    /** The next byte, 0 to 255, or -1 when the buffer is empty. */
    public abstract int read();

    public abstract int read(byte[] dst, int offset, int length);

    public abstract void write(byte datum);

    public abstract void write(byte[] src, int offset, int length);

    public abstract void write(byte datum, Position position, int delta);

    public abstract void write(byte[] src, int srcOffset, int length, Position position, int delta);

    public abstract void flushTo(OutputStream out) throws IOException;

    public abstract byte[] toByteArray();

    public abstract byte[] toByteArrayFrom(Position position);


    protected static byte[] allocByteArray(int size)
    {
        return new byte[size];
    }


    /**
     * Gives back an array that allocByteArray handed out; the array is simply left to the
     * garbage collector.
     */
    protected static void releaseByteArray(byte[] array)
    {
    }


    protected static void checkParams(byte[] array, int offset, int length)
    {
        if (array == null)
            throw new NullPointerException();
        if (offset < 0 || length < 0 || offset + length > array.length)
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length
                                                + ", array length " + array.length);
    }


    /** An overwritten byte must lie between the start and the tail of the data written. */
    protected static void checkUpdateByteParams(int offset, int tail)
    {
        if (offset < 0 || offset >= tail)
            throw new IndexOutOfBoundsException("offset " + offset + " outside 0.." + tail);
    }


    protected static void checkUpdateParams(byte[] src, int srcOffset, int length, int dstOffset, int tail)
    {
        checkParams(src, srcOffset, length);
        if (dstOffset < 0 || dstOffset + length > tail)
            throw new IndexOutOfBoundsException("offset " + dstOffset + ", length " + length
                                                + " outside 0.." + tail);
    }


    /**
     * Writes length bytes in hex, two digits and a space each, then three spaces for each of the
     * fillLength bytes missing from a short line, and a separator before the text column.
     */
    protected static void writeHexString(PrintWriter writer, byte[] data, int offset, int length, int fillLength)
    {
        for (int i = 0; i < length; i++)
        {
            int b = data[offset + i] & 0xFF;
            writer.print(Character.forDigit(b >> 4, 16));
            writer.print(Character.forDigit(b & 0xF, 16));
            writer.print(' ');
        }
        for (int i = 0; i < fillLength; i++)
            writer.print("   ");
        writer.print("  ");
    }


    /** The most recently registered Position, or null. */
    protected Position getLastPosition()
    {
        return positions.isEmpty() ? null : (Position)positions.get(positions.size() - 1);
    }


    protected void addPosition(Position position)
    {
        positions.add(position);
    }


    protected void invalidateAllPositions()
    {
        for (int i = 0; i < positions.size(); i++)
            ((Position)positions.get(i)).invalidate();
        positions.clear();
    }


    /** Invalidates the Positions that mark bytes before headOffset, which have been read. */
    protected void invalidatePositions(int headOffset)
    {
        int count = 0;
        while (count < positions.size() && ((Position)positions.get(count)).offset < headOffset)
            ((Position)positions.get(count++)).invalidate();
        positions.subList(0, count).clear();
    }


    /**
     * A marked place in a ByteBuffer, for a later write there. Its offset counts from the start of
     * the data written.
     */
    public static class Position
    {

        private final ByteBuffer byteBuffer;
        private final int offset;
        private boolean valid = true;


        /** Makes a Position and registers it with the buffer. */
        public Position(ByteBuffer byteBuffer, int offset)
        {
            this(byteBuffer, offset, true);
        }


        public Position(ByteBuffer byteBuffer, int offset, boolean register)
        {
            this.byteBuffer = byteBuffer;
            this.offset = offset;

            if (register)
                byteBuffer.addPosition(this);
        }


        public int getOffset()
        {
            checkValidity();

            return offset;
        }


        /** True when this valid Position marks offset in the given buffer. */
        public boolean equals(ByteBuffer byteBuffer, int offset)
        {
            return valid && this.byteBuffer == byteBuffer && this.offset == offset;
        }


        public boolean isValid(ByteBuffer byteBuffer)
        {
            return valid && this.byteBuffer == byteBuffer;
        }


        /** Throws IndexOutOfBoundsException when the bytes marked are gone. */
        protected void checkValidity()
        {
            if (!valid)
                throw new IndexOutOfBoundsException("The Position " + offset + " is no longer valid.");
        }


        void invalidate()
        {
            valid = false;
        }

    } // End class Position

}
