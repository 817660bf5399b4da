package com.ibm.rmi.iiop;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * A CDR input stream over a byte array. Alignment is counted from
 * <code>base</code>, the start of the GIOP message or of the encapsulation;
 * the byte order comes from the message flags or the encapsulation's first octet.
 */
public class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream
{
    protected com.ibm.CORBA.iiop.ORB orb;
    protected byte[] buf;
    protected int base;
    protected int pos;
    protected int end;
    protected boolean littleEndian = false;
    protected byte giopMajor = 1;
    protected byte giopMinor = 2;
    private int charCodeSet = 0x00010001;
    private int markPos = -1;

    public CDRInputStream(com.ibm.CORBA.iiop.ORB orb, byte[] buf, int offset, int length)
    {
        this.orb = orb;
        this.buf = buf;
        this.base = offset;
        this.pos = offset;
        this.end = offset + length;
    }

    /** An encapsulation: the first octet gives the byte order. */
    public static CDRInputStream encapsulation(com.ibm.CORBA.iiop.ORB orb, byte[] data)
    {
        CDRInputStream in = new CDRInputStream(orb, data, 0, data.length);
        in.littleEndian = in.read_boolean();
        return in;
    }

    public org.omg.CORBA.ORB orb()
    {
        return orb;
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
        if (charSet != 0)
            charCodeSet = charSet;
    }

    public int available()
    {
        return end - pos;
    }

    public boolean markSupported()
    {
        return true;
    }

    public void mark(int readLimit)
    {
        markPos = pos;
    }

    public void reset()
    {
        if (markPos >= 0)
            pos = markPos;
    }

    protected void alignAndCheck(int align, int size)
    {
        pos += (align - ((pos - base) % align)) % align;
        if (pos + size > end)
            throw new MARSHAL("read beyond end of data", 1229125825, CompletionStatus.COMPLETED_MAYBE);
    }

    public void align(int align)
    {
        pos += (align - ((pos - base) % align)) % align;
    }

    public int read()
    {
        return pos < end ? (buf[pos++] & 0xff) : -1;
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
        if (giopMajor == 1 && giopMinor < 2)
            return (char) read_ushort();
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
        return (short) (littleEndian ? (b2 << 8) | b1 : (b1 << 8) | b2);
    }

    public short read_ushort()
    {
        return read_short();
    }

    public int read_long()
    {
        alignAndCheck(4, 4);
        int v = 0;
        if (littleEndian) {
            for (int i = 3; i >= 0; i--)
                v = (v << 8) | (buf[pos + i] & 0xff);
        } else {
            for (int i = 0; i < 4; i++)
                v = (v << 8) | (buf[pos + i] & 0xff);
        }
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
        if (len == 0)
            return "";
        if (len < 0 || pos + len > end)
            throw new MARSHAL("bad string length " + len, 1229125809, CompletionStatus.COMPLETED_MAYBE);
        String s = new String(buf, pos, len - 1,
            charCodeSet == 0x05010001 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        pos += len;
        return s;
    }

    public String read_wstring()
    {
        int len = read_ulong();
        if (len < 0 || pos + len > end)
            throw new MARSHAL("bad wstring length " + len, 1229125809, CompletionStatus.COMPLETED_MAYBE);
        if (giopMajor == 1 && giopMinor < 2) {
            char[] c = new char[Math.max(len - 1, 0)];
            for (int i = 0; i < c.length; i++)
                c[i] = (char) read_ushort();
            if (len > 0)
                read_ushort();
            return new String(c);
        }
        String s = new String(buf, pos, len, littleEndian ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_16BE);
        pos += len;
        return s;
    }

    // Arrays.

    public void read_boolean_array(boolean[] value, int offset, int length)
    {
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
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
        ior.read(this);
        if (ior.isNull())
            return null;
        return ((com.ibm.rmi.corba.ORB) orb).IORToObject(ior);
    }

    public org.omg.CORBA.Object read_Object(Class clz)
    {
        org.omg.CORBA.Object obj = read_Object();
        if (obj == null || clz == null || clz.isInstance(obj) || !ObjectImpl.class.isAssignableFrom(clz))
            return obj;
        try {
            ObjectImpl stub = (ObjectImpl) clz.getDeclaredConstructor().newInstance();
            stub._set_delegate(((ObjectImpl) obj)._get_delegate());
            return stub;
        } catch (Exception e) {
            MARSHAL m = new MARSHAL("cannot create stub " + clz.getName(), 1229125820, CompletionStatus.COMPLETED_MAYBE);
            m.initCause(e);
            throw m;
        }
    }

    public TypeCode read_TypeCode()
    {
        throw new NO_IMPLEMENT("read_TypeCode", 1229124867, CompletionStatus.COMPLETED_NO);
    }

    public Any read_any()
    {
        TypeCode tc = read_TypeCode();
        Any any = orb.create_any();
        any.read_value(this, tc);
        return any;
    }

    public Object readAnyOpt()
    {
        return read_any();
    }

    public Principal read_Principal()
    {
        throw new NO_IMPLEMENT("read_Principal", 1229124867, CompletionStatus.COMPLETED_NO);
    }

    public java.math.BigDecimal read_fixed()
    {
        throw new NO_IMPLEMENT("read_fixed", 1229124867, CompletionStatus.COMPLETED_NO);
    }

    public Serializable read_value()
    {
        return read_value((String) null);
    }

    public Serializable read_value(String repositoryId)
    {
        int tag = read_long();
        if (tag == 0)
            return null;
        String id = repositoryId;
        if ((tag & 0x06) == 0x02)
            id = read_string();
        org.omg.CORBA.portable.ValueFactory factory =
            ((org.omg.CORBA_2_3.ORB) orb).lookup_value_factory(id);
        if (factory == null)
            throw new MARSHAL("no value factory for " + id, 1229125821, CompletionStatus.COMPLETED_MAYBE);
        return factory.read_value(this);
    }

    public Serializable read_value(Class clz)
    {
        return read_value((String) null);
    }

    public Serializable read_value(BoxedValueHelper factory)
    {
        int tag = read_long();
        if (tag == 0)
            return null;
        if ((tag & 0x06) == 0x02)
            read_string();
        return factory.read_value(this);
    }

    public Serializable read_value(Serializable value)
    {
        throw new NO_IMPLEMENT("read_value(Serializable)", 1229124867, CompletionStatus.COMPLETED_NO);
    }

    public Object read_abstract_interface()
    {
        return read_boolean() ? (Object) read_Object() : (Object) read_value();
    }

    public Object read_abstract_interface(Class clz)
    {
        return read_boolean() ? (Object) read_Object(clz) : (Object) read_value(clz);
    }
}
