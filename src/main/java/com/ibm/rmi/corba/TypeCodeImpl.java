package com.ibm.rmi.corba;

import org.omg.CORBA.Any;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;

/**
 * The TypeCode of a primitive kind (null, void, the numbers, boolean, char, wchar, octet, any,
 * TypeCode, string and wstring without bound), the only ones this ORB makes.
 */
public class TypeCodeImpl extends TypeCode
{
    private final TCKind kind;

    public TypeCodeImpl(TCKind kind)
    {
        this.kind = kind;
    }

    public boolean equal(TypeCode tc)
    {
        return tc != null && tc.kind() == kind;
    }

    public boolean equivalent(TypeCode tc)
    {
        return equal(tc);
    }

    public TypeCode get_compact_typecode()
    {
        return this;
    }

    public TCKind kind()
    {
        return kind;
    }

    public String id() throws BadKind { throw new BadKind(); }
    public String name() throws BadKind { throw new BadKind(); }
    public int member_count() throws BadKind { throw new BadKind(); }
    public String member_name(int index) throws BadKind { throw new BadKind(); }
    public TypeCode member_type(int index) throws BadKind { throw new BadKind(); }
    public Any member_label(int index) throws BadKind { throw new BadKind(); }
    public TypeCode discriminator_type() throws BadKind { throw new BadKind(); }
    public int default_index() throws BadKind { throw new BadKind(); }
    public TypeCode content_type() throws BadKind { throw new BadKind(); }
    public short fixed_digits() throws BadKind { throw new BadKind(); }
    public short fixed_scale() throws BadKind { throw new BadKind(); }
    public short member_visibility(int index) throws BadKind { throw new BadKind(); }
    public short type_modifier() throws BadKind { throw new BadKind(); }
    public TypeCode concrete_base_type() throws BadKind { throw new BadKind(); }

    /** The bound of a string or wstring: 0, none. */
    public int length() throws BadKind
    {
        if (kind.value() != TCKind._tk_string && kind.value() != TCKind._tk_wstring)
            throw new BadKind();
        return 0;
    }
}
