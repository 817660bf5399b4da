/*
 * Represents every TypeCode kind in one class whose public fields are filled according to kind:
 * member arrays for struct-like, enum and value types, content and length for alias, value box,
 * sequence and array, a bound for strings, and modifier and concrete base for values. Static
 * factories build the instances. struct, value and content then walk the new TypeCode's nested
 * types and point each unresolved recursive placeholder with the same id back at it. Every
 * accessor passes through real, so a resolved placeholder answers as the TypeCode it stands for,
 * while an unresolved one raises BAD_TYPECODE.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/**
 * The TypeCodes that the ORB makes (get_primitive_tc and the create_*_tc operations) and reads
 * off CDR streams: the TypeCodes that describe Java values (value, value box, sequence, string,
 * alias, interface and abstract interface types) and the other kinds without unions. A recursive
 * TypeCode stands for the enclosing TypeCode of its id once that is made.
 */
public class TypeCodeImpl extends TypeCode {

    /** The kind of a recursive TypeCode not yet resolved (not a TCKind). */
    static final int RECURSIVE = -1;

    public int kind;
    public String id = "";
    public String name = "";
    public String[] memberNames;
    public TypeCode[] memberTypes;
    public short[] memberVisibility;
    public TypeCode content;
    public int length;
    public short modifier;
    public TypeCode concreteBase;
    /**
     * Set only by resolve, and only on placeholders, to the enclosing TypeCode whose id matches.
     */
    private TypeCodeImpl resolved;

    public TypeCodeImpl(int kind) {
        this.kind = kind;
    }

    /**
     * A null id or name becomes an empty string, so the id comparisons in resolve and equal never
     * meet null.
     */
    public TypeCodeImpl(int kind, String id, String name) {
        this.kind = kind;
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
    }

    public static TypeCode primitive(TCKind kind) {
        // Only parameterless kinds are accepted, plus string and wstring, which are made unbounded
        // (length 0). Any other kind raises BAD_PARAM with COMPLETED_NO.
        switch (kind.value()) {
        case TCKind._tk_null: case TCKind._tk_void: case TCKind._tk_short: case TCKind._tk_long:
        case TCKind._tk_ushort: case TCKind._tk_ulong: case TCKind._tk_float: case TCKind._tk_double:
        case TCKind._tk_boolean: case TCKind._tk_char: case TCKind._tk_octet: case TCKind._tk_any:
        case TCKind._tk_TypeCode: case TCKind._tk_Principal: case TCKind._tk_longlong:
        case TCKind._tk_ulonglong: case TCKind._tk_longdouble: case TCKind._tk_wchar:
        case TCKind._tk_string: case TCKind._tk_wstring:
            return new TypeCodeImpl(kind.value());
        default:
            throw new BAD_PARAM("not a primitive TypeCode kind: " + kind.value(), 1330446338, CompletionStatus.COMPLETED_NO);
        }
    }

    public static TypeCode struct(int kind, String id, String name, StructMember[] members) {
        TypeCodeImpl tc = new TypeCodeImpl(kind, id, name);
        tc.memberNames = new String[members.length];
        tc.memberTypes = new TypeCode[members.length];
        for (int i = 0; i < members.length; i++) {
            tc.memberNames[i] = members[i].name;
            tc.memberTypes[i] = members[i].type;
        }
        return tc.resolveRecursion();
    }

    public static TypeCode value(String id, String name, short modifier, TypeCode base, ValueMember[] members) {
        TypeCodeImpl tc = new TypeCodeImpl(TCKind._tk_value, id, name);
        tc.modifier = modifier;
        tc.concreteBase = base;
        tc.memberNames = new String[members.length];
        tc.memberTypes = new TypeCode[members.length];
        tc.memberVisibility = new short[members.length];
        for (int i = 0; i < members.length; i++) {
            tc.memberNames[i] = members[i].name;
            tc.memberTypes[i] = members[i].type;
            tc.memberVisibility[i] = members[i].access;
        }
        return tc.resolveRecursion();
    }

    public static TypeCode enumeration(String id, String name, String[] members) {
        TypeCodeImpl tc = new TypeCodeImpl(TCKind._tk_enum, id, name);
        // Enums carry names only, with memberTypes left null, so member_type raises BadKind on an
        // enum while member_count and member_name work.
        tc.memberNames = members.clone();
        return tc;
    }

    /** A TypeCode with a content type: alias, value box, sequence or array. */
    public static TypeCode content(int kind, String id, String name, TypeCode content, int length) {
        TypeCodeImpl tc = new TypeCodeImpl(kind, id, name);
        tc.content = content;
        tc.length = length;
        return tc.resolveRecursion();
    }

    /** A string or wstring TypeCode of the given bound (0 for none). */
    public static TypeCode string(int kind, int bound) {
        TypeCodeImpl tc = new TypeCodeImpl(kind);
        tc.length = bound;
        return tc;
    }

    public static TypeCode recursive(String id) {
        return new TypeCodeImpl(RECURSIVE, id, "");
    }

    /** The TypeCode that a recursive one stands for, or the TypeCode itself. */
    public static TypeCode real(TypeCode tc) {
        // A non-placeholder, or a TypeCode of another implementation, ends the loop at once and is
        // returned as is.
        while (tc instanceof TypeCodeImpl && ((TypeCodeImpl) tc).kind == RECURSIVE) {
            TypeCodeImpl r = ((TypeCodeImpl) tc).resolved;
            if (r == null)
                throw new BAD_TYPECODE("recursive TypeCode " + ((TypeCodeImpl) tc).id + " outside its type", 0,
                        CompletionStatus.COMPLETED_NO);
            tc = r;
        }
        return tc;
    }

    private TypeCodeImpl resolveRecursion() {
        resolve(this, new java.util.IdentityHashMap());
        return this;
    }

    private void resolve(TypeCode tc, java.util.IdentityHashMap seen) {
        // Null content or base, and foreign TypeCodes, fail the instanceof test and are skipped.
        // put returns the earlier entry for a TypeCode already visited, so shared subtrees are
        // walked once.
        if (!(tc instanceof TypeCodeImpl) || seen.put(tc, tc) != null)
            return;
        TypeCodeImpl t = (TypeCodeImpl) tc;
        if (t.kind == RECURSIVE) {
            // Only a still-unresolved placeholder with this id is claimed, so when types with the
            // same id nest, the inner one, built first, keeps it. Example: value("IDL:Node:1.0",
            // ..., members {next: recursive("IDL:Node:1.0")}) points next's placeholder at the new
            // value, and next's kind() then reports tk_value.
            if (t.resolved == null && t.id.equals(id))
                t.resolved = this;
            return;
        }
        if (t.memberTypes != null)
            for (int i = 0; i < t.memberTypes.length; i++)
                resolve(t.memberTypes[i], seen);
        resolve(t.content, seen);
        resolve(t.concreteBase, seen);
    }

    private TypeCodeImpl me() {
        return (TypeCodeImpl) real(this);
    }

    /**
     * These kinds carry a repository id and a name. id() and name() raise BadKind for all other
     * kinds, and equal compares these kinds by id alone.
     */
    private boolean hasId() {
        switch (me().kind) {
        case TCKind._tk_objref: case TCKind._tk_struct: case TCKind._tk_union: case TCKind._tk_enum:
        case TCKind._tk_alias: case TCKind._tk_except: case TCKind._tk_value: case TCKind._tk_value_box:
        case TCKind._tk_native: case TCKind._tk_abstract_interface:
            return true;
        default:
            return false;
        }
    }

    /** Types with a repository id are equal when kind and id are; the others by their parameters. */
    public boolean equal(TypeCode other) {
        TypeCodeImpl t = me();
        TypeCode o = real(other);
        if (t == o)
            return true;
        if (o.kind().value() != t.kind)
            return false;
        try {
            // Two values with the same id are equal even when their members differ.
            if (hasId())
                return t.id.equals(o.id());
            switch (t.kind) {
            case TCKind._tk_string: case TCKind._tk_wstring:
                return t.length == o.length();
            case TCKind._tk_sequence: case TCKind._tk_array:
                return t.length == o.length() && t.content.equal(o.content_type());
            default:
                // Remaining kinds, such as the primitives, are equal on kind alone.
                return true;
            }
        } catch (BadKind e) {
            return false;
        }
    }

    public boolean equivalent(TypeCode other) {
        // Aliases are not looked through: an alias and its target differ in kind, so they are not
        // equivalent.
        return equal(other);
    }

    public TypeCode get_compact_typecode() {
        return this;
    }

    public TCKind kind() {
        return TCKind.from_int(me().kind);
    }

    public String id() throws BadKind {
        if (!hasId())
            throw new BadKind();
        return me().id;
    }

    public String name() throws BadKind {
        if (!hasId())
            throw new BadKind();
        return me().name;
    }

    public int member_count() throws BadKind {
        if (me().memberNames == null)
            throw new BadKind();
        return me().memberNames.length;
    }

    public String member_name(int index) throws BadKind, Bounds {
        if (index < 0 || index >= member_count())
            throw new Bounds();
        return me().memberNames[index];
    }

    public TypeCode member_type(int index) throws BadKind, Bounds {
        if (me().memberTypes == null)
            throw new BadKind();
        if (index < 0 || index >= member_count())
            throw new Bounds();
        return me().memberTypes[index];
    }

    public short member_visibility(int index) throws BadKind, Bounds {
        if (me().memberVisibility == null)
            throw new BadKind();
        if (index < 0 || index >= member_count())
            throw new Bounds();
        return me().memberVisibility[index];
    }

    public Any member_label(int index) throws BadKind, Bounds {
        // Unions are not modelled, so every union operation raises BadKind.
        throw new BadKind();
    }

    public TypeCode discriminator_type() throws BadKind {
        throw new BadKind();
    }

    public int default_index() throws BadKind {
        throw new BadKind();
    }

    public int length() throws BadKind {
        // Alias and value box TypeCodes hold a length from content() but still raise BadKind here.
        int k = me().kind;
        if (k != TCKind._tk_string && k != TCKind._tk_wstring && k != TCKind._tk_sequence && k != TCKind._tk_array)
            throw new BadKind();
        return me().length;
    }

    public TypeCode content_type() throws BadKind {
        if (me().content == null)
            throw new BadKind();
        return me().content;
    }

    public short fixed_digits() throws BadKind {
        throw new BadKind();
    }

    public short fixed_scale() throws BadKind {
        throw new BadKind();
    }

    public short type_modifier() throws BadKind {
        if (me().kind != TCKind._tk_value)
            throw new BadKind();
        return me().modifier;
    }

    public TypeCode concrete_base_type() throws BadKind {
        if (me().kind != TCKind._tk_value)
            throw new BadKind();
        return me().concreteBase;
    }

    public String toString() {
        // Reads the raw fields instead of going through real, so an unresolved placeholder prints
        // kind -1 and its id without raising.
        return "TypeCode[" + kind + (id.length() > 0 ? " " + id : "") + "]";
    }
}
