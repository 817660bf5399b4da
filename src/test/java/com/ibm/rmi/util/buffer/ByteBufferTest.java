/*
 * Runs one write, patch, read and flush sequence against both ByteBuffer implementations. A
 * 3000-byte array is the reference copy, and each patch is mirrored into it so the buffer's
 * contents can be compared at every step. The sequence checks that a saved Position stays valid
 * until the bytes at it have been read. It also checks that flushTo writes only the unread bytes
 * and empties the buffer. SimpleByteBuffer is then tested for refusing writes beyond its fixed
 * capacity.
 */
package com.ibm.rmi.util.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class ByteBufferTest {

    /**
     * Multiplying by 7 gives neighbouring bytes different values, so a read that is off by one
     * byte fails the comparison.
     */
    private static byte[] data(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++)
            b[i] = (byte) (i * 7);
        return b;
    }

    /** Writes 3000 bytes with a 4-byte field at 1022 patched afterwards, then checks reads and flush. */
    private static void writePatchReadFlush(ByteBuffer buffer) throws Exception {
        byte[] expected = data(3000);
        // Writing 1022 bytes first puts the 4-byte field at 1022 to 1025. It therefore crosses the
        // 1024-byte piece boundary of the SequentialByteBuffer.
        buffer.write(expected, 0, 1022);
        ByteBuffer.Position field = buffer.getWritePosition();
        buffer.write(new byte[4], 0, 4);
        // The field plus 1022 and 1974 bytes gives the 3000 bytes checked by getSize.
        buffer.write(expected, 1026, 1974);
        byte[] patch = { 1, 2, 3, (byte) 0xFF };
        buffer.write(patch, 0, 4, field, 0);
        System.arraycopy(patch, 0, expected, 1022, 4);
        // This overwrites the second patched byte, so the field ends up as 1, 9, 3, 0xFF.
        buffer.write((byte) 9, field, 1);
        expected[1023] = 9;
        assertEquals(3000, buffer.getSize());
        assertArrayEquals(Arrays.copyOfRange(expected, 1022, 3000), buffer.toByteArrayFrom(field));

        // read returns the byte as an unsigned int, hence the mask.
        assertEquals(expected[0] & 0xFF, buffer.read());
        // Dumps data that starts mid-line and spans pieces.
        buffer.toString();
        byte[] part = new byte[1024];
        // The bulk read returns bytes 1 to 1024, stopping one byte short of the field's end.
        assertEquals(1024, buffer.read(part, 0, 1024));
        assertArrayEquals(Arrays.copyOfRange(expected, 1, 1025), part);
        // Byte 1025 is the field's last byte, 0xFF from the patch, so the whole field has now been
        // read.
        assertEquals(0xFF, buffer.read());
        // The field has been read: its Position is gone.
        assertEquals(0, buffer.toByteArrayFrom(field).length);
        try {
            buffer.write((byte) 0, field, 0);
            fail("a Position of bytes already read must not be written");
        } catch (IndexOutOfBoundsException expectedException) {
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the unread bytes from 1026 on are flushed, and flushing leaves the buffer empty.
        buffer.flushTo(out);
        assertArrayEquals(Arrays.copyOfRange(expected, 1026, 3000), out.toByteArray());
        assertEquals(0, buffer.getSize());
        assertEquals(-1, buffer.read());
    }

    @Test
    public void sequentialBufferSpansPieces() throws Exception {
        writePatchReadFlush(new SequentialByteBuffer(1024));
    }

    @Test
    public void simpleBufferHoldsItsSize() throws Exception {
        // A capacity of exactly 3000 makes the first sequence fill the buffer completely.
        SimpleByteBuffer buffer = new SimpleByteBuffer(3000);
        writePatchReadFlush(buffer);
        // After the flush emptied it, the buffer takes a full 3000 bytes again.
        buffer.write(data(3000), 0, 3000);
        try {
            buffer.write((byte) 1);
            fail("a full SimpleByteBuffer must refuse a write");
        } catch (IndexOutOfBoundsException expected) {
        }
        // The refused write must not change the size.
        assertEquals(3000, buffer.getSize());
        try {
            // The write position after a full buffer is the end of the data, so a 1-byte patch
            // there would run past it.
            buffer.write(new byte[1], 0, 1, buffer.getWritePosition(), 0);
            fail("a patch must lie within the data written");
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
