/*
 * Decodes CDR data from a byte array between pos and end: primitives are aligned relative to base
 * and assembled in the stream's byte order, strings follow the char code set and the GIOP version,
 * and object references, TypeCodes, anys and RMI-IIOP values are built from those primitives.
 * Value reading shares state across nested calls: a cache of values keyed by tag offset for
 * indirections, a stack of the tag offsets being read, and the chunk nesting level with the end of
 * the current chunk, which alignAndCheck consults before every primitive read.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * A CDR input stream over a byte array. Alignment is counted from
 * <code>base</code>, the start of the GIOP message or of the encapsulation;
 * the byte order comes from the message flags or the encapsulation's first octet.
 */
public class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream
    implements org.omg.CORBA.portable.ValueInputStream, com.ibm.CORBA.iiop.PartnerVersion
{
    protected com.ibm.CORBA.iiop.ORB orb;
    protected byte[] buf;
    protected int base;
    protected int pos;
    protected int end;
    /**
     * Big-endian until the message flags or an encapsulation's first octet say otherwise.
     */
    protected boolean littleEndian = false;
    /**
     * Defaults to GIOP 1.2; before 1.2, wchar and wstring use bare two-octet units instead of
     * length-prefixed octets.
     */
    protected byte giopMajor = 1;
    protected byte giopMinor = 2;
    /**
     * read_string decodes as UTF-8 only when this equals 0x05010001, otherwise as ISO-8859-1.
     */
    private int charCodeSet = 0x00010001;
    /**
     * -1 means no mark was set, so reset leaves the position alone.
     */
    private int markPos = -1;

    public CDRInputStream(com.ibm.CORBA.iiop.ORB orb, byte[] buf, int offset, int length)
    {
        this.orb = orb;
        this.buf = buf;
        this.base = offset;
        this.pos = offset;
        // end is exclusive and the stream may cover only a slice of a larger array.
        this.end = offset + length;
    }

    /** An encapsulation: the first octet gives the byte order. */
    public static CDRInputStream encapsulation(com.ibm.CORBA.iiop.ORB orb, byte[] data)
    {
        CDRInputStream in = new CDRInputStream(orb, data, 0, data.length);
        // The first octet is consumed as the byte-order flag, nonzero meaning little-endian;
        // alignment of what follows still counts from offset 0, the flag octet included.
        in.littleEndian = in.read_boolean();
        return in;
    }

    public void setLittleEndian(boolean little)
    {
        littleEndian = little;
    }

    public void setGIOPVersion(byte major, byte minor)
    {
        giopMajor = major;
        giopMinor = minor;
    }

    public void setCodeSets(int charSet, int wcharSet)
    {
        // A zero char set keeps the current one; the wchar set is not stored.
        if (charSet != 0)
            charCodeSet = charSet;
    }

    public int available()
    {
        return end - pos;
    }

    public void mark(int readLimit)
    {
        // readLimit is ignored because the whole buffer stays in memory, so any earlier position
        // can be restored.
        markPos = pos;
    }

    public void reset()
    {
        if (markPos >= 0)
            pos = markPos;
    }

    protected void alignAndCheck(int align, int size)
    {
        // Inside a chunked value, reaching the chunk end means the next four octets are the size
        // of the following chunk, read before the requested primitive; inValueHeader suppresses
        // this while tag and size fields themselves are read, which also stops readChunkSize from
        // recursing.
        if (chunkLevel > 0 && pos >= chunkEnd && !inValueHeader)
            readChunkSize();
        // Padding counts from base, not from the array start: with base 12 and pos 17, alignment 4
        // gives (4 - 5 % 4) % 4 = 3 and pos becomes 20.
        pos += (align - ((pos - base) % align)) % align;
        // Checked after padding, so padding that runs past end also raises MARSHAL.
        if (!isAvailable(size))
            throw new MARSHAL("read beyond end of data", 1229125825, CompletionStatus.COMPLETED_MAYBE);
    }

    /** Whether <code>size</code> octets are there from the current position on. */
    protected boolean isAvailable(int size)
    {
        return pos + size <= end;
    }

    public void align(int align)
    {
        pos += (align - ((pos - base) % align)) % align;
    }

    public int read()
    {
        // Unlike the read_ methods, running out of data gives -1 as java.io.InputStream does, with
        // no alignment or chunk check.
        return isAvailable(1) ? (buf[pos++] & 0xff) : -1;
    }

    // Primitive types.

    public boolean read_boolean()
    {
        return read_octet() != 0;
    }

    public char read_char()
    {
        return (char) (read_octet() & 0xff);
    }

    public char read_wchar()
    {
        // Before GIOP 1.2 a wchar is one aligned two-octet unit in the stream's byte order.
        if (giopMajor == 1 && giopMinor < 2)
            return (char) read_ushort();
        // From 1.2 on a wchar is an octet count followed by that many octets; only 2 is accepted,
        // and the two octets are combined big-endian whatever the stream's byte order.
        int len = read_octet();
        if (len != 2)
            throw new MARSHAL("bad wchar length " + len, 1229125810, CompletionStatus.COMPLETED_MAYBE);
        int hi = read_octet() & 0xff;
        return (char) ((hi << 8) | (read_octet() & 0xff));
    }

    public byte read_octet()
    {
        alignAndCheck(1, 1);
        return buf[pos++];
    }

    public short read_short()
    {
        alignAndCheck(2, 2);
        int b1 = buf[pos++] & 0xff, b2 = buf[pos++] & 0xff;
        // Octets 0x34 then 0x12 give 0x1234 little-endian and 0x3412 big-endian.
        return (short) (littleEndian ? (b2 << 8) | b1 : (b1 << 8) | b2);
    }

    public short read_ushort()
    {
        // Unsigned CDR types share the signed Java type, so values above the signed maximum come
        // back negative; read_ulong and read_ulonglong do the same.
        return read_short();
    }

    public int read_long()
    {
        alignAndCheck(4, 4);
        int v = 0;
        if (littleEndian) {
            // Little-endian walks the octets from last to first so the highest-addressed octet
            // ends up most significant.
            for (int i = 3; i >= 0; i--)
                v = (v << 8) | (buf[pos + i] & 0xff);
        } else {
            for (int i = 0; i < 4; i++)
                v = (v << 8) | (buf[pos + i] & 0xff);
        }
        // pos moves only after the loop, since the loop indexes from it.
        pos += 4;
        return v;
    }

    public int read_ulong()
    {
        return read_long();
    }

    public long read_longlong()
    {
        alignAndCheck(8, 8);
        long v = 0;
        if (littleEndian) {
            for (int i = 7; i >= 0; i--)
                v = (v << 8) | (buf[pos + i] & 0xff);
        } else {
            for (int i = 0; i < 8; i++)
                v = (v << 8) | (buf[pos + i] & 0xff);
        }
        pos += 8;
        return v;
    }

    public long read_ulonglong()
    {
        return read_longlong();
    }

    public float read_float()
    {
        return Float.intBitsToFloat(read_long());
    }

    public double read_double()
    {
        return Double.longBitsToDouble(read_longlong());
    }

    public String read_string()
    {
        int len = read_ulong();
        // A zero length is taken as an empty string, although a CDR string normally counts its
        // terminating null.
        if (len == 0)
            return "";
        // The length is checked against the remaining data before building the String, so an
        // oversized length raises MARSHAL.
        if (len < 0 || !isAvailable(len))
            throw new MARSHAL("bad string length " + len, 1229125809, CompletionStatus.COMPLETED_MAYBE);
        // len counts the terminating null, which is left out of the text but skipped by pos; len 6
        // gives five characters and moves pos by 6.
        String s = new String(buf, pos, len - 1,
            charCodeSet == 0x05010001 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        pos += len;
        return s;
    }

    public String read_wstring()
    {
        int len = read_ulong();
        if (len < 0 || !isAvailable(len))
            throw new MARSHAL("bad wstring length " + len, 1229125809, CompletionStatus.COMPLETED_MAYBE);
        // Before GIOP 1.2 the length counts two-octet characters including a terminating one; from
        // 1.2 on it counts octets with no terminator.
        if (giopMajor == 1 && giopMinor < 2) {
            // Math.max keeps a zero length from giving a negative array size; the terminator is
            // read separately below.
            char[] c = new char[Math.max(len - 1, 0)];
            for (int i = 0; i < c.length; i++)
                c[i] = (char) read_ushort();
            if (len > 0)
                read_ushort();
            return new String(c);
        }
        // From GIOP 1.2 the octets are decoded as UTF-16 in the stream's byte order; 10 octets
        // give five characters.
        String s = new String(buf, pos, len, littleEndian ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_16BE);
        pos += len;
        return s;
    }

    // Arrays.

    public void read_boolean_array(boolean[] value, int offset, int length)
    {
        // Element-by-element reads give each element its own alignment, bounds and chunk checks.
        for (int i = 0; i < length; i++)
            value[offset + i] = read_boolean();
    }

    public void read_char_array(char[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++)
            value[offset + i] = read_char();
    }

    public void read_wchar_array(char[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++)
            value[offset + i] = read_wchar();
    }

    public void read_octet_array(byte[] value, int offset, int length)
    {
        // Octets need no alignment, so one bounds check and one copy replace per-octet reads.
        alignAndCheck(1, length);
        System.arraycopy(buf, pos, value, offset, length);
        pos += length;
    }

    public void read_short_array(short[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++)
            value[offset + i] = read_short();
    }

    public void read_ushort_array(short[] value, int offset, int length)
    {
        read_short_array(value, offset, length);
    }

    public void read_long_array(int[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++)
            value[offset + i] = read_long();
    }

    public void read_ulong_array(int[] value, int offset, int length)
    {
        read_long_array(value, offset, length);
    }

    public void read_longlong_array(long[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++)
            value[offset + i] = read_longlong();
    }

    public void read_ulonglong_array(long[] value, int offset, int length)
    {
        read_longlong_array(value, offset, length);
    }

    public void read_float_array(float[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++)
            value[offset + i] = read_float();
    }

    public void read_double_array(double[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++)
            value[offset + i] = read_double();
    }

    // Object references and the rest.

    public org.omg.CORBA.Object read_Object()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "read_Object");
        // The IOR is read in full first; a null reference yields null without building a stub.
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
        ior.read(this);
        // Turning the IOR into an object relies on orb being this package's ORB, whose IORToObject
        // builds the stub.
        org.omg.CORBA.Object obj = ior.isNull() ? null : ((com.ibm.rmi.corba.ORB) orb).IORToObject(ior);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "read_Object", ior.isNull() ? null : ior);
        return obj;
    }

    public org.omg.CORBA.Object read_Object(Class clz)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "read_Object", clz);
        org.omg.CORBA.Object obj = read_Object();
        // The object is returned as read when it is null, no class is given, it already has the
        // class, or the class is not an ObjectImpl type; only otherwise is a stub of the class
        // built.
        if (obj == null || clz == null || clz.isInstance(obj) || !ObjectImpl.class.isAssignableFrom(clz)) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "read_Object");
            return obj;
        }
        try {
            // The new stub of the requested class shares the generic object's delegate, so both
            // use the same reference.
            ObjectImpl stub = (ObjectImpl) clz.getDeclaredConstructor().newInstance();
            stub._set_delegate(((ObjectImpl) obj)._get_delegate());
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "read_Object", stub.getClass());
            return stub;
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "read_Object", e);
            // Any failure to build the stub, such as a missing no-argument constructor, becomes
            // MARSHAL with the cause attached.
            MARSHAL m = new MARSHAL("cannot create stub " + clz.getName(), 1229125820, CompletionStatus.COMPLETED_MAYBE);
            m.initCause(e);
            throw m;
        }
    }

    public TypeCode read_TypeCode()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "read_TypeCode");
        // Each top-level TypeCode gets a fresh map of offsets, so its indirections resolve only
        // within that TypeCode.
        TypeCode tc = readTypeCode(new java.util.HashMap());
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "read_TypeCode", tc);
        return tc;
    }

    public Any read_any()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "read_any");
        TypeCode tc = read_TypeCode();
        Any any = orb.create_any();
        // The value is read with the TypeCode that precedes it in the stream.
        any.read_value(this, tc);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "read_any");
        return any;
    }

    /** Reads an any written by CDROutputStream.writeAnyOpt as the Java object it holds. */
    public Object readAnyOpt()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "readAnyOpt");
        TypeCode tc = read_TypeCode();
        Object ret;
        // Only kinds that map to one Java object are accepted; primitives and constructed IDL
        // types raise MARSHAL.
        switch (tc.kind().value()) {
        case org.omg.CORBA.TCKind._tk_null:
        case org.omg.CORBA.TCKind._tk_void:
            ret = null;
            break;
        case org.omg.CORBA.TCKind._tk_objref:
            ret = read_Object();
            break;
        case org.omg.CORBA.TCKind._tk_abstract_interface:
            ret = read_abstract_interface();
            break;
        case org.omg.CORBA.TCKind._tk_value:
        case org.omg.CORBA.TCKind._tk_value_box:
            ret = read_value();
            break;
        default:
            throw new MARSHAL("any of kind " + tc.kind().value() + " is not a Java object", 1229125808,
                CompletionStatus.COMPLETED_MAYBE);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "readAnyOpt", ret == null ? null : ret.getClass());
        return ret;
    }

    public Serializable read_value()
    {
        return read_value((String) null);
    }

    public Serializable read_value(String repositoryId)
    {
        return readValue(repositoryId, null);
    }

    public Serializable read_value(Class clz)
    {
        return readValue(null, clz);
    }

    public Object read_abstract_interface()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "read_abstract_interface");
        // The leading boolean picks the form: true means an object reference follows, false a
        // value.
        Object ret = read_boolean() ? (Object) read_Object() : (Object) read_value();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "read_abstract_interface", ret == null ? null : ret.getClass());
        return ret;
    }

    // Java values (RMI-IIOP), as CDROutputStream writes them. Values are cached by the index of
    // their tag for indirections; the value handler adds a value as soon as it is allocated, so
    // cyclic references resolve. Values are read whole; PENDING_READ is never returned.

    public static final Object PENDING_READ = new Object();

    /**
     * Maps each value's tag offset to the value read there so later indirections find it; created
     * on first use.
     */
    private java.util.HashMap valueCache;
    /**
     * Stack of tag offsets of the values being read, innermost last; getValueIndirection reads its
     * top.
     */
    private java.util.ArrayList valueIndexes = new java.util.ArrayList();
    /**
     * Number of chunked values enclosing the position; at zero, reads never look for chunk size
     * fields.
     */
    private int chunkLevel = 0;
    /**
     * Where the current chunk's data ends; set to pos when a chunked value starts, so the first
     * read fetches the first chunk size.
     */
    private int chunkEnd = -1;
    /**
     * True while tag, size or indirection fields are read, so alignAndCheck does not take them for
     * chunk data.
     */
    private boolean inValueHeader = false;

    private Serializable readValue(String repositoryId, Class clz)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "readValue", repositoryId, clz);
        inValueHeader = true;
        int tag = read_long();
        // The tag's own offset identifies the value for indirections; it is taken after read_long,
        // which may have aligned.
        int index = pos - 4;
        // Tag 0 is a null value.
        if (tag == 0) {
            inValueHeader = false;
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "readValue");
            return null;
        }
        if (tag == 0xffffffff) {
            // The offset is relative to the position of the offset field itself: a field at 100
            // holding -40 points to the value tagged at 60.
            int target = pos + read_long();
            inValueHeader = false;
            // An offset with no cached value raises IndirectionException carrying that offset.
            if (valueCache == null || !valueCache.containsKey(Integer.valueOf(target)))
                throw new org.omg.CORBA.portable.IndirectionException(target);
            Serializable value = (Serializable) valueCache.get(Integer.valueOf(target));
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "readValue", "indirection", value == null ? null : value.getClass());
            return value;
        }
        // Value tags lie from 0x7fffff00 to 0x7fffffff; any other tag except 0 and the indirection
        // marker is malformed.
        if (tag < 0x7fffff00)
            throw new MARSHAL("bad value tag " + tag, 1229125822, CompletionStatus.COMPLETED_MAYBE);
        // Bit 0 of the tag says a codebase string follows.
        String codebase = (tag & 1) != 0 ? read_string() : null;
        String id = repositoryId;
        // Bits 1-2 give the id form: 0x02 one repository id, 0x06 a count and a list whose first
        // id is used and the rest skipped, 0 none, leaving the caller's id; tag 0x7fffff0a has one
        // id and is chunked.
        if ((tag & 0x06) == 0x02) {
            id = read_string();
        } else if ((tag & 0x06) == 0x06) {
            int n = read_long();
            id = read_string();
            for (int i = 1; i < n; i++)
                read_string();
        }
        inValueHeader = false;
        boolean chunked = (tag & 0x08) != 0;
        // Bit 3 marks chunked encoding; chunkEnd = pos makes the next primitive read fetch the
        // first chunk size.
        if (chunked) {
            chunkLevel++;
            chunkEnd = pos;
        }
        Serializable value;
        // Pushed before the body so the value handler can learn this value's tag offset, and
        // popped in finally even when reading fails.
        valueIndexes.add(Integer.valueOf(index));
        try {
            // With no id in the stream, the class passed to read_value(Class) supplies its RMI
            // repository id.
            if (id == null && clz != null)
                id = com.ibm.rmi.io.ValueHandlerPool.createValueHandler().getRMIRepositoryID(clz);
            // A boxed wide string is read directly as a wstring, not through the value handler.
            if ("IDL:omg.org/CORBA/WStringValue:1.0".equals(id)) {
                value = read_wstring();
            } else if (id != null && id.startsWith("RMI:")) {
                Class cls;
                // The class is loaded by the id's class name with the codebase from the tag; if
                // loading fails, cls stays null and the value handler is still asked to read the
                // value.
                try {
                    cls = com.ibm.rmi.util.JDKBridge.loadClass(
                        com.ibm.rmi.util.RepositoryId.cache.getId(id).getClassName(), codebase, null);
                } catch (ClassNotFoundException e) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "readValue", e);
                    cls = null;
                }
                // A ClassDesc stands for a Class object and is decoded by readClassDesc.
                if (cls == javax.rmi.CORBA.ClassDesc.class)
                    value = readClassDesc();
                else
                    value = com.ibm.rmi.io.ValueHandlerPool.createValueHandler().readValue(this, index, cls, id, null);
            } else {
                // Any other id, or no id at all, raises MARSHAL.
                throw new MARSHAL("no value factory for " + id, 1229125821, CompletionStatus.COMPLETED_MAYBE);
            }
        } finally {
            valueIndexes.remove(valueIndexes.size() - 1);
        }
        // Cached under its tag offset so later indirections in this stream return the same object.
        addToValueCache(index, value);
        // After a chunked value's body, end_value skips what is left and consumes its end tag.
        if (chunked)
            end_value();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "readValue", value == null ? null : value.getClass());
        return value;
    }

    /** A Class comes as the ClassDesc value, its codebase and repository id. */
    private Class readClassDesc()
    {
        // Both fields are read as values and cast to String, codebase first, then repository id.
        String codebase = (String) read_value();
        String repid = (String) read_value();
        try {
            return javax.rmi.CORBA.Util.loadClass(com.ibm.rmi.util.RepositoryId.cache.getId(repid).getClassName(), codebase, null);
        } catch (ClassNotFoundException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "readClassDesc", e);
            MARSHAL m = new MARSHAL("cannot load class " + repid, 1229125808, CompletionStatus.COMPLETED_MAYBE);
            m.initCause(e);
            throw m;
        }
    }

    private void readChunkSize()
    {
        inValueHeader = true;
        int size = read_long();
        inValueHeader = false;
        // Sizes must lie strictly between 0 and 0x7fffff00; a size of 16 sets chunkEnd 16 octets
        // after the size field.
        if (size <= 0 || size >= 0x7fffff00)
            throw new MARSHAL("bad chunk size " + size, 1229125823, CompletionStatus.COMPLETED_MAYBE);
        chunkEnd = pos + size;
    }

    /** Reads the header of the custom data of a value (stream format 2). */
    public void start_value()
    {
        inValueHeader = true;
        int tag = read_long();
        // Custom data must begin with a value tag that has bit 3, the chunked flag, set.
        if (tag < 0x7fffff00 || (tag & 0x08) == 0)
            throw new MARSHAL("no chunked custom data", 1229125822, CompletionStatus.COMPLETED_MAYBE);
        // A flagged codebase and a single repository id are read and discarded.
        if ((tag & 1) != 0)
            read_string();
        if ((tag & 0x06) == 0x02)
            read_string();
        inValueHeader = false;
        // Nesting rises by one, and chunkEnd = pos makes the next read fetch the first chunk size.
        chunkLevel++;
        chunkEnd = pos;
    }

    /** Skips what is left of the innermost chunked value and reads its end tag. */
    public void end_value()
    {
        // Unread data of the current chunk is skipped by jumping to its end.
        if (pos < chunkEnd)
            pos = chunkEnd;
        inValueHeader = true;
        int tag;
        // Positive longs here are sizes of further chunks of the same value and are skipped; the
        // first non-positive long is the end tag.
        while ((tag = read_long()) > 0) {
            // A nested value tag cannot be skipped without parsing it, so it raises MARSHAL.
            if (tag >= 0x7fffff00)
                throw new MARSHAL("cannot skip a nested value", 1229125822, CompletionStatus.COMPLETED_MAYBE);
            pos += tag;
        }
        inValueHeader = false;
        chunkLevel--;
        // Back in an enclosing chunked value, chunkEnd = pos makes the next read fetch a new chunk
        // size.
        chunkEnd = pos;
    }

    public ClassLoader getClassLoader()
    {
        return null;
    }

    public Object fast_read_abstract_interface()
    {
        return read_abstract_interface();
    }

    public Object fast_read_value(Class clz)
    {
        return read_value(clz);
    }

    public Object fast_readAnyOpt()
    {
        return readAnyOpt();
    }

    public void post_fast_read_value(boolean chunked)
    {
    }

    public boolean getPrevIsChunked()
    {
        return false;
    }

    /** The index of the tag of the value being read. */
    public int getValueIndirection()
    {
        // Only valid while a value is being read; with an empty stack get(-1) throws.
        return ((Integer) valueIndexes.get(valueIndexes.size() - 1)).intValue();
    }

    public String getRepositoryIDString()
    {
        return null;
    }

    public Class getValueClass()
    {
        return null;
    }

    public void addToValueCache(int index, Object value)
    {
        if (valueCache == null)
            valueCache = new java.util.HashMap();
        valueCache.put(Integer.valueOf(index), value);
    }

    public boolean getOldSUID()
    {
        return false;
    }

    /** The sender's codebase; a stream that is not of a connection has none. */
    public com.ibm.org.omg.SendingContext.CodeBase getFVDCodeBase()
    {
        return null;
    }

    public short getPartnerMajor()
    {
        // -1 for both major and minor: no partner GIOP version is known here.
        return -1;
    }

    public short getPartnerMinor()
    {
        return -1;
    }

    private TypeCode readTypeCode(java.util.HashMap read)
    {
        // TypeCodes start on a four-octet boundary, and the kind's aligned offset is the key
        // indirections refer to.
        align(4);
        int at = pos;
        int kind = read_long();
        if (kind == 0xffffffff) {
            // As with values, the offset is relative to the offset field: a field at 40 holding
            // -24 points to the TypeCode at 16.
            int target = pos + read_long();
            TypeCode tc = (TypeCode) read.get(Integer.valueOf(target));
            if (tc == null)
                throw new MARSHAL("bad TypeCode indirection", 1229125808, CompletionStatus.COMPLETED_MAYBE);
            return tc;
        }
        com.ibm.rmi.io.TypeCodeImpl tc = new com.ibm.rmi.io.TypeCodeImpl(kind);
        // Registered before its parameters are read, so a recursive member can point back to it.
        read.put(Integer.valueOf(at), tc);
        if (kind == org.omg.CORBA.TCKind._tk_string || kind == org.omg.CORBA.TCKind._tk_wstring) {
            // String kinds carry only their bound, 0 for unbounded.
            tc.length = read_ulong();
        } else if (kind == org.omg.CORBA.TCKind._tk_objref || kind == org.omg.CORBA.TCKind._tk_struct
            || kind == org.omg.CORBA.TCKind._tk_enum || kind == org.omg.CORBA.TCKind._tk_sequence
            || kind == org.omg.CORBA.TCKind._tk_array || kind == org.omg.CORBA.TCKind._tk_alias
            || kind == org.omg.CORBA.TCKind._tk_except || kind == org.omg.CORBA.TCKind._tk_value
            || kind == org.omg.CORBA.TCKind._tk_value_box || kind == org.omg.CORBA.TCKind._tk_native
            || kind == org.omg.CORBA.TCKind._tk_abstract_interface) {
            // These kinds wrap their parameters in an encapsulation with its own byte order; its
            // length lets the reader jump past it afterwards.
            int length = read_long();
            int encapEnd = pos + length;
            // The outer byte order is restored after the encapsulation, whose flag may differ.
            boolean savedEndian = littleEndian;
            littleEndian = read_boolean();
            // Sequences and arrays have no id or name.
            if (kind != org.omg.CORBA.TCKind._tk_sequence && kind != org.omg.CORBA.TCKind._tk_array) {
                tc.id = read_string();
                tc.name = read_string();
            }
            if (kind == org.omg.CORBA.TCKind._tk_value) {
                tc.modifier = read_short();
                tc.concreteBase = readTypeCode(read);
                // A concrete base of kind tk_null means the value has no base.
                if (tc.concreteBase.kind().value() == org.omg.CORBA.TCKind._tk_null)
                    tc.concreteBase = null;
            }
            if (kind == org.omg.CORBA.TCKind._tk_struct || kind == org.omg.CORBA.TCKind._tk_except
                || kind == org.omg.CORBA.TCKind._tk_value || kind == org.omg.CORBA.TCKind._tk_enum) {
                int n = read_ulong();
                tc.memberNames = new String[n];
                // Enum members carry only names; value members add a visibility short after each
                // type.
                tc.memberTypes = kind == org.omg.CORBA.TCKind._tk_enum ? null : new TypeCode[n];
                tc.memberVisibility = kind == org.omg.CORBA.TCKind._tk_value ? new short[n] : null;
                for (int i = 0; i < n; i++) {
                    tc.memberNames[i] = read_string();
                    if (tc.memberTypes != null)
                        tc.memberTypes[i] = readTypeCode(read);
                    if (tc.memberVisibility != null)
                        tc.memberVisibility[i] = read_short();
                }
            }
            if (kind == org.omg.CORBA.TCKind._tk_sequence || kind == org.omg.CORBA.TCKind._tk_array
                || kind == org.omg.CORBA.TCKind._tk_alias || kind == org.omg.CORBA.TCKind._tk_value_box)
                tc.content = readTypeCode(read);
            // For sequences and arrays the bound follows the content type.
            if (kind == org.omg.CORBA.TCKind._tk_sequence || kind == org.omg.CORBA.TCKind._tk_array)
                tc.length = read_ulong();
            littleEndian = savedEndian;
            // Jumping to the encapsulation end skips any parameters not parsed above.
            pos = encapEnd;
        } else if (kind == org.omg.CORBA.TCKind._tk_union || kind == org.omg.CORBA.TCKind._tk_fixed) {
            throw new NO_IMPLEMENT("TypeCode kind " + kind, 1229124867, CompletionStatus.COMPLETED_NO);
        }
        // Kinds without a case here, such as primitives, return with only their kind set.
        return tc;
    }
}
