/*
 * Encodes CORBA data in big-endian CDR into a buffer for GIOP messages and encapsulations:
 * primitives, strings, object references, TypeCodes, anys and valuetypes. Every primitive writer
 * goes through alignAndReserve, which pads to the alignment counted from index 0. When a chunked
 * value is open and no chunk is, alignAndReserve also starts a chunk. The value writers share
 * valueCache, chunkLevel, chunkSizePos and inValueHeader, and endChunk back-patches the open
 * chunk's size before any value tag or end tag. TypeCodes are written recursively with a per-call
 * identity map for repeats, and each complex one gets its encapsulation length back-patched after
 * its body.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.rmi.util.buffer.SequentialByteBuffer;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.StreamableValue;

/**
 * A CDR (big-endian) output stream over a byte buffer. Alignment is counted
 * from the start of the buffer, which is the start of the GIOP message or of
 * the encapsulation.
 */
public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream
    implements org.omg.CORBA.portable.ValueOutputStream
{
    /** The TypeCode of abstract interfaces; none until TypeCodes are made by this ORB. */
    public static TypeCode abstractBaseTC = null;

    protected com.ibm.CORBA.iiop.ORB orb;
    protected ByteBuffer byteBuf;
    protected byte giopMajor = 1;
    protected byte giopMinor = 2;
    /**
     * Passed unchanged to the value handler when writing a non-String RMI value.
     */
    protected byte streamFormatVersion = 1;
    /**
     * write_char and write_string read this. At 0x00010001 write_char rejects chars above 0xff. At
     * 0x05010001 it rejects chars above 0x7f and strings are encoded as UTF-8. Any other value
     * lets every char through, with strings in ISO 8859-1.
     */
    private int charCodeSet = 0x00010001;   // ISO 8859-1

    public CDROutputStream(com.ibm.CORBA.iiop.ORB orb)
    {
        this.orb = orb;
        // Starts with a 1024-byte buffer, and index 0 of it is the origin for all alignment and
        // indirection offsets.
        byteBuf = new SequentialByteBuffer(1024);
    }

    public org.omg.CORBA.ORB orb()
    {
        return orb;
    }

    public void setCodeSets(int charSet, int wcharSet)
    {
        // A zero charSet leaves the current char code set as it is; wcharSet is not stored.
        if (charSet != 0)
            charCodeSet = charSet;
    }

    /**
     * The version picks the wchar and wstring encodings: versions below 1.2 write them as ushorts,
     * and 1.2 and above write them as length-prefixed big-endian bytes.
     */
    public void setGIOPVersion(byte major, byte minor)
    {
        giopMajor = major;
        giopMinor = minor;
    }

    public void setStreamFormatVersion(byte version)
    {
        streamFormatVersion = version;
    }

    /** The index of the next byte, counted from the start of the stream. */
    public int getIndex()
    {
        // Alignment padding and every indirection offset are computed from this size.
        return byteBuf.getSize();
    }

    protected void alignAndReserve(int align, int size)
    {
        // A chunked value is open (chunkLevel > 0) but no chunk is, so a chunk is started before
        // the data. Value tags and chunk size slots set inValueHeader so they stay outside chunks,
        // which also stops startChunk from recursing into itself.
        if (chunkLevel > 0 && chunkSizePos == null && !inValueHeader)
            startChunk();
        // At index 5 with align 4: (4 - 1) % 4 = 3 zero bytes, reaching 8. At index 8 the outer %
        // 4 turns 4 into 0, so nothing is added.
        int pad = (align - (getIndex() % align)) % align;
        for (int i = 0; i < pad; i++)
            byteBuf.write((byte) 0);
    }

    public void putEndian()
    {
        // A false byte is the big-endian flag that begins an encapsulation.
        write_boolean(false);
    }

    public byte[] toByteArray()
    {
        return byteBuf.toByteArray();
    }

    public void releaseBuffer()
    {
    }

    public void writeTo(java.io.OutputStream out) throws IOException
    {
        byteBuf.flushTo(out);
    }

    /** An input stream over what was written. */
    public org.omg.CORBA.portable.InputStream create_input_stream()
    {
        byte[] bytes = toByteArray();
        // The reader sees a copy of everything written so far, starting at offset 0.
        CDRInputStream in = new CDRInputStream(orb, bytes, 0, bytes.length);
        // Without the same GIOP version, the reader would decode wchar and wstring in the other
        // format.
        in.setGIOPVersion(giopMajor, giopMinor);
        return in;
    }

    public void close() throws IOException
    {
    }

    // Primitive types.

    public void write_boolean(boolean value)
    {
        alignAndReserve(1, 1);
        byteBuf.write((byte) (value ? 1 : 0));
    }

    public void write_char(char value)
    {
        // Rejects chars that the current char code set cannot hold in one byte, before anything is
        // written.
        if ((value > 0xff && charCodeSet == 0x00010001) || (value > 0x7f && charCodeSet == 0x05010001))
            throw new org.omg.CORBA.DATA_CONVERSION("char out of char code set: " + (int) value);
        alignAndReserve(1, 1);
        // Only the low byte is written; the check above keeps it from dropping set bits for the
        // two code sets tested.
        byteBuf.write((byte) value);
    }

    public void write_wchar(char value)
    {
        // For GIOP 1.0 and 1.1, a wchar is an aligned two-byte ushort. For 1.2 and above it is a
        // length octet of 2 and then the two bytes big-endian, with no alignment: 'A' becomes 02
        // 00 41.
        if (giopMajor == 1 && giopMinor < 2) {
            write_ushort((short) value);
        } else {
            write_octet((byte) 2);
            write_octet((byte) (value >> 8));
            write_octet((byte) value);
        }
    }

    public void write_octet(byte value)
    {
        alignAndReserve(1, 1);
        byteBuf.write(value);
    }

    public void write_short(short value)
    {
        alignAndReserve(2, 2);
        byteBuf.write((byte) (value >> 8));
        byteBuf.write((byte) value);
    }

    public void write_ushort(short value)
    {
        // Same bits as a short; only the reader's view of the sign differs.
        write_short(value);
    }

    public void write_long(int value)
    {
        alignAndReserve(4, 4);
        byteBuf.write((byte) (value >> 24));
        byteBuf.write((byte) (value >> 16));
        byteBuf.write((byte) (value >> 8));
        byteBuf.write((byte) value);
    }

    public void write_ulong(int value)
    {
        write_long(value);
    }

    public void write_longlong(long value)
    {
        alignAndReserve(8, 8);
        // Writes the top byte first: 0x0102030405060708L goes out as 01 02 ... 08 after padding to
        // 8.
        for (int shift = 56; shift >= 0; shift -= 8)
            byteBuf.write((byte) (value >> shift));
    }

    public void write_ulonglong(long value)
    {
        write_longlong(value);
    }

    public void write_float(float value)
    {
        write_long(Float.floatToIntBits(value));
    }

    public void write_double(double value)
    {
        write_longlong(Double.doubleToLongBits(value));
    }

    public void write_string(String value)
    {
        if (value == null)
            throw new MARSHAL("null string", 1229125808, CompletionStatus.COMPLETED_NO);
        // The length counts encoded bytes, so under UTF-8 a two-byte character adds 2.
        byte[] bytes = value.getBytes(charCodeSet == 0x05010001 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        // The length includes the NUL terminator: "ab" is written as ulong 3, then 'a', 'b', 0.
        // Octets need no alignment, so the bytes go straight to the buffer once write_ulong has
        // opened any chunk needed.
        write_ulong(bytes.length + 1);
        byteBuf.write(bytes, 0, bytes.length);
        byteBuf.write((byte) 0);
    }

    public void write_wstring(String value)
    {
        if (value == null)
            throw new MARSHAL("null wstring", 1229125808, CompletionStatus.COMPLETED_NO);
        // Below GIOP 1.2, the length counts chars plus a zero terminator, each as a ushort: "ab"
        // is 3, 0061, 0062, 0000.
        if (giopMajor == 1 && giopMinor < 2) {
            write_ulong(value.length() + 1);
            for (int i = 0; i < value.length(); i++)
                write_ushort((short) value.charAt(i));
            write_ushort((short) 0);
        } else {
            // From GIOP 1.2 the length is the UTF-16BE byte count with no terminator: "ab" is 4,
            // then 00 61 00 62.
            byte[] bytes = value.getBytes(StandardCharsets.UTF_16BE);
            write_ulong(bytes.length);
            byteBuf.write(bytes, 0, bytes.length);
        }
    }

    // Arrays.

    public void write_boolean_array(boolean[] value, int offset, int length)
    {
        // Each element is written by its own writer, so each is aligned and checked the same way
        // as a single value.
        for (int i = 0; i < length; i++)
            write_boolean(value[offset + i]);
    }

    public void write_char_array(char[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++)
            write_char(value[offset + i]);
    }

    public void write_wchar_array(char[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++)
            write_wchar(value[offset + i]);
    }

    public void write_octet_array(byte[] value, int offset, int length)
    {
        // Octets need one alignment call, which may open a chunk, before the bulk copy.
        alignAndReserve(1, length);
        byteBuf.write(value, offset, length);
    }

    /** Writes a slice of a buffer being flushed into this stream (see SequentialByteBuffer). */
    public void writeOctetArrayPiece(byte[] value, int offset, int length, boolean first, int remaining)
    {
        // Goes straight to the buffer without alignAndReserve, so no chunk is opened here; first
        // and remaining are not read.
        byteBuf.write(value, offset, length);
    }

    public void write_short_array(short[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++)
            write_short(value[offset + i]);
    }

    public void write_ushort_array(short[] value, int offset, int length)
    {
        write_short_array(value, offset, length);
    }

    public void write_long_array(int[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++)
            write_long(value[offset + i]);
    }

    public void write_ulong_array(int[] value, int offset, int length)
    {
        write_long_array(value, offset, length);
    }

    public void write_longlong_array(long[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++)
            write_longlong(value[offset + i]);
    }

    public void write_ulonglong_array(long[] value, int offset, int length)
    {
        write_longlong_array(value, offset, length);
    }

    public void write_float_array(float[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++)
            write_float(value[offset + i]);
    }

    public void write_double_array(double[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++)
            write_double(value[offset + i]);
    }

    // Object references and the rest.

    public void write_Object(org.omg.CORBA.Object value)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "write_Object", value == null ? null : value.getClass());
        if (value == null) {
            // A null reference is written as an IOR with an empty type id and a zero profile
            // count.
            write_string("");
            write_ulong(0);
        } else {
            // The ORB must be a com.ibm.rmi.corba.ORB, or the cast throws ClassCastException.
            IOR ior = ((com.ibm.rmi.corba.ORB) orb).objectToIOR(value);
            ior.write(this);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "write_Object");
    }

    public void write_TypeCode(TypeCode tc)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "write_TypeCode", tc);
        // A fresh map per top-level TypeCode means indirections only point inside this one
        // TypeCode.
        writeTypeCode(tc, new java.util.IdentityHashMap());
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "write_TypeCode");
    }

    public void write_any(Any any)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "write_any");
        write_TypeCode(any.type());
        any.write_value(this);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "write_any");
    }

    /**
     * Writes a Java object as an any (Util.writeAny): a value with the TypeCode of its class, an
     * object reference (exported objects become theirs) with an interface TypeCode, null as
     * tk_null.
     */
    public void writeAnyOpt(Object any)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "writeAnyOpt", any == null ? null : any.getClass());
        if (any instanceof Any) {
            // An Any argument is written unchanged as its own TypeCode and value.
            write_any((Any) any);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "writeAnyOpt");
            return;
        }
        // The object returned by autoConnect, not the argument, decides the branch below and is
        // what gets written.
        Object obj = com.ibm.rmi.util.Utility.autoConnect(any, orb, true);
        if (obj == null) {
            write_TypeCode(orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_null));
        } else if (obj instanceof org.omg.CORBA.Object) {
            write_TypeCode(com.ibm.rmi.io.ValueUtility.getTypeCode(orb, obj));
            write_Object((org.omg.CORBA.Object) obj);
        } else if (obj instanceof Serializable) {
            write_TypeCode(com.ibm.rmi.io.ValueUtility.getTypeCode(orb, obj));
            write_value((Serializable) obj);
        } else {
            com.ibm.rmi.util.Utility.throwNotSerializableForCorba(obj.getClass().getName());
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "writeAnyOpt");
    }

    public void write_value(Serializable value)
    {
        write_value(value, (String) null);
    }

    public void write_value(Serializable value, Class clz)
    {
        // The class argument plays no part; this is the same as write_value(value).
        write_value(value, (String) null);
    }

    public void write_value(Serializable value, String repositoryId)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "write_value", value == null ? null : value.getClass(), repositoryId);
        // The cache is keyed by identity, so equal but distinct objects are written separately.
        Integer at = value == null || valueCache == null ? null : (Integer) valueCache.get(value);
        if (value == null || at != null) {
            // A null tag or an indirection must sit outside any chunk, so the open chunk is closed
            // first. inValueHeader keeps these longs from opening a new one.
            endChunk();
            inValueHeader = true;
            write_long(value == null ? 0 : 0xffffffff);
            if (at != null)
                write_long(at.intValue() - getIndex());
            inValueHeader = false;
        } else if (value instanceof StreamableValue) {
            String[] ids = ((StreamableValue) value)._truncatable_ids();
            boolean chunked = chunkLevel > 0;
            // Only the first truncatable id is written. The value is chunked only if it sits
            // inside a chunked value already.
            writeValueHeader(value, chunked, ids[0]);
            ((StreamableValue) value)._write(this);
            // Only then did writeValueHeader raise chunkLevel, so end_value would otherwise
            // unbalance the nesting.
            if (chunked)
                end_value();
        } else {
            writeRMIValue(value);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "write_value");
    }

    public void write_abstract_interface(Object obj)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "write_abstract_interface", obj == null ? null : obj.getClass());
        // The leading boolean tells the reader which form follows: true for an object reference,
        // false for a value.
        if (obj instanceof org.omg.CORBA.Object) {
            write_boolean(true);
            write_Object((org.omg.CORBA.Object) obj);
        } else {
            write_boolean(false);
            write_value((Serializable) obj);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "write_abstract_interface");
    }

    // Java values (RMI-IIOP): a value tag and repository id, then the body written by the value
    // handler. A value already written is an indirection to its tag. Java values, and every value
    // inside one, are chunked; custom data of stream format 2 is a chunked value of its own.

    private java.util.IdentityHashMap valueCache;
    private int chunkLevel = 0;
    private ByteBuffer.Position chunkSizePos;
    private int chunkStart;
    private boolean inValueHeader = false;

    private void writeRMIValue(Serializable value)
    {
        javax.rmi.CORBA.ValueHandler vh = com.ibm.rmi.io.ValueHandlerPool.createValueHandler();
        boolean string = value instanceof String;
        // Strings skip writeReplace. Other values are replaced first, and the replacement's class
        // gives the repository id, but the cache keys on the original object.
        Serializable written = string ? value : vh.writeReplace(value);
        // A String is chunked only when nested in a chunked value; any other Java value always
        // opens a chunked value.
        boolean chunked = chunkLevel > 0 || !string;
        writeValueHeader(value, chunked, string ? "IDL:omg.org/CORBA/WStringValue:1.0" : vh.getRMIRepositoryID(written.getClass()));
        if (string) {
            write_wstring((String) value);
        } else if (value instanceof Class) {
            // the fields of javax.rmi.CORBA.ClassDesc, in their order: codebase, repid
            write_value(javax.rmi.CORBA.Util.getCodebase((Class) value));
            write_value(vh.getRMIRepositoryID((Class) value));
        } else {
            ((javax.rmi.CORBA.ValueHandlerMultiFormat) vh).writeValue(this, written, streamFormatVersion);
        }
        if (chunked)
            end_value();
    }

    // The value tag (chunked or not) and one repository id, outside any open chunk; the value is
    // cached at its tag so that a later write of it is an indirection.
    private void writeValueHeader(Serializable value, boolean chunked, String repositoryId)
    {
        // A value tag may not fall inside a chunk, so the current chunk is sized and closed before
        // the tag.
        endChunk();
        inValueHeader = true;
        // Aligning before recording the index makes the cached index exactly the tag's position,
        // because write_long then adds no padding.
        alignAndReserve(4, 4);
        if (valueCache == null)
            valueCache = new java.util.IdentityHashMap();
        valueCache.put(value, Integer.valueOf(getIndex()));
        // 0x7fffff02 marks a value with one repository id, and 0x7fffff0a adds the chunked bit.
        write_long(chunked ? 0x7fffff0a : 0x7fffff02);
        write_string(repositoryId);
        inValueHeader = false;
        if (chunked)
            chunkLevel++;
    }

    private void startChunk()
    {
        inValueHeader = true;
        // inValueHeader must be set here: chunkSizePos is still null, and alignAndReserve would
        // otherwise call startChunk again.
        alignAndReserve(4, 4);
        chunkSizePos = byteBuf.getWritePosition();
        // A zero placeholder; endChunk later overwrites it at chunkSizePos.
        write_long(0);
        chunkStart = getIndex();
        inValueHeader = false;
    }

    private void endChunk()
    {
        if (chunkSizePos != null) {
            // The size counts only bytes after the size slot: a slot at 40 with data up to index
            // 60 gives 16.
            int size = getIndex() - chunkStart;
            byte[] b = { (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size };
            byteBuf.write(b, 0, 4, chunkSizePos, 0);
            // Clearing the position lets the next data write in this value start a new chunk.
            chunkSizePos = null;
        }
    }

    /** Starts the custom data of a value (stream format 2) as a chunked value of its own. */
    public void start_value(String repId)
    {
        endChunk();
        inValueHeader = true;
        // write_long aligns the tag itself. No cache entry is made, so custom data is never the
        // target of an indirection.
        write_long(0x7fffff0a);
        write_string(repId);
        inValueHeader = false;
        chunkLevel++;
    }

    /** Ends the innermost chunked value with its end tag. */
    public void end_value()
    {
        endChunk();
        inValueHeader = true;
        // The end tag is minus the nesting level: with a custom-data value nested in a Java value,
        // the inner end tag is -2 and the outer one -1.
        write_long(-chunkLevel);
        inValueHeader = false;
        chunkLevel--;
    }

    // TypeCodes: the kind, then the parameters, simple ones inline, complex ones in an
    // encapsulation. A TypeCode met again (a recursive one) is an indirection to its kind.

    private static final int TC_NONE = 0, TC_SIMPLE = 1, TC_COMPLEX = 2;

    /**
     * Sorts kinds into those with no parameters, those with one inline bound, and those with an
     * encapsulated body. Union and fixed throw NO_IMPLEMENT instead.
     */
    private static int tcParams(int kind)
    {
        switch (kind) {
        case org.omg.CORBA.TCKind._tk_string: case org.omg.CORBA.TCKind._tk_wstring:
            return TC_SIMPLE;
        case org.omg.CORBA.TCKind._tk_objref: case org.omg.CORBA.TCKind._tk_struct:
        case org.omg.CORBA.TCKind._tk_enum: case org.omg.CORBA.TCKind._tk_sequence:
        case org.omg.CORBA.TCKind._tk_array: case org.omg.CORBA.TCKind._tk_alias:
        case org.omg.CORBA.TCKind._tk_except: case org.omg.CORBA.TCKind._tk_value:
        case org.omg.CORBA.TCKind._tk_value_box: case org.omg.CORBA.TCKind._tk_native:
        case org.omg.CORBA.TCKind._tk_abstract_interface:
            return TC_COMPLEX;
        case org.omg.CORBA.TCKind._tk_union: case org.omg.CORBA.TCKind._tk_fixed:
            throw new NO_IMPLEMENT("TypeCode kind " + kind, 1229124867, CompletionStatus.COMPLETED_NO);
        default:
            return TC_NONE;
        }
    }

    private void writeTypeCode(TypeCode tc, java.util.IdentityHashMap written)
    {
        tc = com.ibm.rmi.io.TypeCodeImpl.real(tc);
        Integer at = (Integer) written.get(tc);
        // A repeat, such as a member that refers back to its enclosing type, is written as
        // 0xffffffff and an offset. The offset runs from the offset field back to the first kind:
        // kind at 8 and offset field at 60 gives -52.
        if (at != null) {
            write_long(0xffffffff);
            write_long(at.intValue() - getIndex());
            return;
        }
        // Aligning before recording keeps the cached index on the kind itself.
        alignAndReserve(4, 4);
        written.put(tc, Integer.valueOf(getIndex()));
        int kind = tc.kind().value();
        write_long(kind);
        try {
            int params = tcParams(kind);
            if (params == TC_SIMPLE) {
                // Strings and wstrings carry only their bound, where 0 means unbounded.
                write_ulong(tc.length());
            } else if (params == TC_COMPLEX) {
                alignAndReserve(4, 4);
                // The encapsulation length is not known yet, so its slot is remembered and filled
                // in after the body.
                ByteBuffer.Position lengthPos = byteBuf.getWritePosition();
                write_long(0);
                // The length counts from just after the slot, endian byte included.
                int start = getIndex();
                putEndian();
                // Sequences and arrays have no repository id or name.
                if (kind != org.omg.CORBA.TCKind._tk_sequence && kind != org.omg.CORBA.TCKind._tk_array) {
                    write_string(tc.id());
                    write_string(tc.name());
                }
                if (kind == org.omg.CORBA.TCKind._tk_value) {
                    write_short(tc.type_modifier());
                    TypeCode base = tc.concrete_base_type();
                    // A missing concrete base is written as tk_null, which keeps the layout fixed
                    // for the reader.
                    writeTypeCode(base == null ? orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_null) : base, written);
                }
                if (kind == org.omg.CORBA.TCKind._tk_struct || kind == org.omg.CORBA.TCKind._tk_except
                    || kind == org.omg.CORBA.TCKind._tk_value || kind == org.omg.CORBA.TCKind._tk_enum) {
                    write_ulong(tc.member_count());
                    for (int i = 0; i < tc.member_count(); i++) {
                        write_string(tc.member_name(i));
                        // Enum members are bare names; the others carry a member TypeCode, and
                        // value members also carry a visibility after it.
                        if (kind != org.omg.CORBA.TCKind._tk_enum)
                            writeTypeCode(tc.member_type(i), written);
                        if (kind == org.omg.CORBA.TCKind._tk_value)
                            write_short(tc.member_visibility(i));
                    }
                }
                if (kind == org.omg.CORBA.TCKind._tk_sequence || kind == org.omg.CORBA.TCKind._tk_array
                    || kind == org.omg.CORBA.TCKind._tk_alias || kind == org.omg.CORBA.TCKind._tk_value_box)
                    writeTypeCode(tc.content_type(), written);
                // The bound comes after the content type.
                if (kind == org.omg.CORBA.TCKind._tk_sequence || kind == org.omg.CORBA.TCKind._tk_array)
                    write_ulong(tc.length());
                int size = getIndex() - start;
                byte[] b = { (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size };
                // Back-patches the length in big-endian: a body of 0x0123 bytes gives 00 00 01 23.
                byteBuf.write(b, 0, 4, lengthPos, 0);
            }
        } catch (org.omg.CORBA.UserException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "writeTypeCode", e);
            // BadKind or Bounds from the TypeCode accessors become a MARSHAL, with the original
            // exception kept as the cause.
            MARSHAL m = new MARSHAL("bad TypeCode " + tc, 1229125808, CompletionStatus.COMPLETED_NO);
            m.initCause(e);
            throw m;
        }
    }
}
