/*
 * Implements an Any that stores its value as CDR bytes next to its TypeCode. Each insert_ method
 * sets the primitive TypeCode and marshals the value into a fresh stream whose bytes replace the
 * stored ones. Each extract_ method checks the stored kind and reads from a new stream over those
 * bytes. read_value and write_value go through copy, which moves one value of a given TypeCode
 * between streams and recurses into exception members. Any, Object, value and TypeCode contents
 * throw NO_IMPLEMENT.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;

import java.io.Serializable;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An Any of a primitive type, or of an exception (the system exceptions that interceptors see through
 * sending_exception and received_exception; see com.ibm.rmi.io.TypeCodeImpl): the value is kept as CDR bytes,
 * written by the insert operations or read_value and read back by the extract operations.
 */
public class AnyImpl extends Any
{
    private final com.ibm.CORBA.iiop.ORB orb;
    private TypeCode type;
    /**
     * The marshaled value without any type prefix; it is empty until something is inserted or
     * read.
     */
    private byte[] value = new byte[0];

    public AnyImpl(com.ibm.CORBA.iiop.ORB orb)
    {
        this.orb = orb;
        // Starts as tk_null with empty bytes, which copy treats as having nothing to move.
        this.type = com.ibm.rmi.io.TypeCodeImpl.primitive(TCKind.tk_null);
    }

    public TypeCode type()
    {
        return type;
    }

    public void type(TypeCode tc)
    {
        type = tc;
        // Changing the type discards the old bytes, so they are not read back under a different
        // type.
        value = new byte[0];
    }

    public boolean equal(Any other)
    {
        // Equal only to another AnyImpl with an equal TypeCode and byte-identical contents.
        return other instanceof AnyImpl && type.equal(other.type())
            && java.util.Arrays.equals(value, ((AnyImpl) other).value);
    }

    public OutputStream create_output_stream()
    {
        return new CDROutputStream(orb);
    }

    public InputStream create_input_stream()
    {
        // Each call opens a new stream at offset 0, so repeated extracts read the same value.
        return new CDRInputStream(orb, value, 0, value.length);
    }

    /** Copies one value of the type from in to out. */
    private static void copy(TypeCode tc, InputStream in, OutputStream out)
    {
        TCKind kind = tc.kind();
        switch (kind.value()) {
            case TCKind._tk_null: case TCKind._tk_void: break;
            // Signed and unsigned kinds share one write method because they have the same size on
            // the wire; only the bits are moved.
            case TCKind._tk_short: case TCKind._tk_ushort: out.write_short(in.read_short()); break;
            case TCKind._tk_long: case TCKind._tk_ulong: out.write_long(in.read_long()); break;
            case TCKind._tk_longlong: case TCKind._tk_ulonglong: out.write_longlong(in.read_longlong()); break;
            case TCKind._tk_float: out.write_float(in.read_float()); break;
            case TCKind._tk_double: out.write_double(in.read_double()); break;
            case TCKind._tk_boolean: out.write_boolean(in.read_boolean()); break;
            case TCKind._tk_char: out.write_char(in.read_char()); break;
            case TCKind._tk_wchar: out.write_wchar(in.read_wchar()); break;
            case TCKind._tk_octet: out.write_octet(in.read_octet()); break;
            case TCKind._tk_string: out.write_string(in.read_string()); break;
            case TCKind._tk_wstring: out.write_wstring(in.read_wstring()); break;
            // An enum travels as its ulong ordinal.
            case TCKind._tk_enum: out.write_ulong(in.read_ulong()); break;
            case TCKind._tk_except:
                // An exception value is its repository id string followed by its members in
                // TypeCode order, each copied recursively.
                out.write_string(in.read_string());
                try {
                    for (int i = 0; i < tc.member_count(); i++)
                        copy(tc.member_type(i), in, out);
                } catch (org.omg.CORBA.UserException e) {
                    // member_count and member_type declare TypeCode user exceptions, and these are
                    // reported as BAD_TYPECODE.
                    throw new org.omg.CORBA.BAD_TYPECODE(e.toString(), 0, CompletionStatus.COMPLETED_NO);
                }
                break;
            default:
                // Any other kind, such as struct, sequence or any, is rejected.
                throw new NO_IMPLEMENT("Any of kind " + kind.value(), 1229124867, CompletionStatus.COMPLETED_NO);
        }
    }

    public void read_value(InputStream in, TypeCode tc)
    {
        CDROutputStream out = new CDROutputStream(orb);
        // The type and bytes are replaced only after the copy succeeds, so a failed read leaves
        // the previous contents in place.
        copy(tc, in, out);
        type = tc;
        value = out.toByteArray();
    }

    public void write_value(OutputStream out)
    {
        // Re-reads the stored bytes under the stored type, which re-marshals them into out.
        copy(type, create_input_stream(), out);
    }

    private CDROutputStream insert(TCKind kind)
    {
        // Sets the type first; the caller then writes the value, and set stores the bytes.
        type = orb.get_primitive_tc(kind);
        return new CDROutputStream(orb);
    }

    private void set(CDROutputStream out)
    {
        value = out.toByteArray();
    }

    private InputStream extract(TCKind kind)
    {
        // The kind must match exactly. insert_long followed by extract_ulong throws BAD_OPERATION,
        // even though both values are four bytes.
        if (type.kind() != kind)
            throw new BAD_OPERATION("Any holds kind " + type.kind().value(), 1330446336, CompletionStatus.COMPLETED_NO);
        return create_input_stream();
    }

    public void insert_short(short v) { CDROutputStream o = insert(TCKind.tk_short); o.write_short(v); set(o); }
    public short extract_short() { return extract(TCKind.tk_short).read_short(); }
    public void insert_ushort(short v) { CDROutputStream o = insert(TCKind.tk_ushort); o.write_ushort(v); set(o); }
    public short extract_ushort() { return extract(TCKind.tk_ushort).read_ushort(); }
    public void insert_long(int v) { CDROutputStream o = insert(TCKind.tk_long); o.write_long(v); set(o); }
    public int extract_long() { return extract(TCKind.tk_long).read_long(); }
    public void insert_ulong(int v) { CDROutputStream o = insert(TCKind.tk_ulong); o.write_ulong(v); set(o); }
    public int extract_ulong() { return extract(TCKind.tk_ulong).read_ulong(); }
    public void insert_longlong(long v) { CDROutputStream o = insert(TCKind.tk_longlong); o.write_longlong(v); set(o); }
    public long extract_longlong() { return extract(TCKind.tk_longlong).read_longlong(); }
    public void insert_ulonglong(long v) { CDROutputStream o = insert(TCKind.tk_ulonglong); o.write_ulonglong(v); set(o); }
    public long extract_ulonglong() { return extract(TCKind.tk_ulonglong).read_ulonglong(); }
    public void insert_float(float v) { CDROutputStream o = insert(TCKind.tk_float); o.write_float(v); set(o); }
    public float extract_float() { return extract(TCKind.tk_float).read_float(); }
    public void insert_double(double v) { CDROutputStream o = insert(TCKind.tk_double); o.write_double(v); set(o); }
    public double extract_double() { return extract(TCKind.tk_double).read_double(); }
    public void insert_boolean(boolean v) { CDROutputStream o = insert(TCKind.tk_boolean); o.write_boolean(v); set(o); }
    public boolean extract_boolean() { return extract(TCKind.tk_boolean).read_boolean(); }
    public void insert_char(char v) { CDROutputStream o = insert(TCKind.tk_char); o.write_char(v); set(o); }
    public char extract_char() { return extract(TCKind.tk_char).read_char(); }
    public void insert_wchar(char v) { CDROutputStream o = insert(TCKind.tk_wchar); o.write_wchar(v); set(o); }
    public char extract_wchar() { return extract(TCKind.tk_wchar).read_wchar(); }
    public void insert_octet(byte v) { CDROutputStream o = insert(TCKind.tk_octet); o.write_octet(v); set(o); }
    public byte extract_octet() { return extract(TCKind.tk_octet).read_octet(); }
    public void insert_string(String v) { CDROutputStream o = insert(TCKind.tk_string); o.write_string(v); set(o); }
    public String extract_string() { return extract(TCKind.tk_string).read_string(); }
    public void insert_wstring(String v) { CDROutputStream o = insert(TCKind.tk_wstring); o.write_wstring(v); set(o); }
    public String extract_wstring() { return extract(TCKind.tk_wstring).read_wstring(); }

    private static NO_IMPLEMENT notMade(String what)
    {
        // Shared exception for the contents this Any does not hold.
        return new NO_IMPLEMENT("Any of " + what, 1229124867, CompletionStatus.COMPLETED_NO);
    }

    public Any extract_any() { throw notMade("any"); }
    public void insert_any(Any v) { throw notMade("any"); }
    public org.omg.CORBA.Object extract_Object() { throw notMade("Object"); }
    public void insert_Object(org.omg.CORBA.Object v) { throw notMade("Object"); }
    public void insert_Object(org.omg.CORBA.Object v, TypeCode tc) { throw notMade("Object"); }
    public Serializable extract_Value() { throw notMade("value"); }
    public void insert_Value(Serializable v) { throw notMade("value"); }
    public void insert_Value(Serializable v, TypeCode tc) { throw notMade("value"); }
    public TypeCode extract_TypeCode() { throw notMade("TypeCode"); }
    public void insert_TypeCode(TypeCode v) { throw notMade("TypeCode"); }
}
