package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.rmi.util.RepositoryId;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.ValueMember;

/**
 * Describes a member of a sender's FullValueDescription like a local field type: the member's
 * TypeCode kind tells how it is marshaled, its repository id which class it holds.
 */
public class ValueMemberWrapper implements ClassDescription {

    private ValueMember member;
    private ClassLoader preferredCL;
    private Class type;
    private boolean typeResolved;

    public ValueMemberWrapper() {
    }

    public void setPreferredCL(ClassLoader cl) {
        preferredCL = cl;
    }

    public void setValueMember(ValueMember vm) {
        member = vm;
        type = null;
        typeResolved = false;
    }

    public void reset() {
        member = null;
        preferredCL = null;
        type = null;
        typeResolved = false;
    }

    private int kind() {
        int kind = member.type.kind().value();
        if (kind == TCKind._tk_alias) {
            try {
                kind = member.type.content_type().kind().value();
            } catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
                // not reached: an alias has a content type
            }
        }
        return kind;
    }

    public boolean isPrimitive() {
        Class c = ValueUtility.getType(member);
        return c != null && c.isPrimitive();
    }

    /** The local class named by the member's repository id, or null when it cannot be loaded. */
    public Class getType() {
        if (!typeResolved) {
            typeResolved = true;
            if (isPrimitive()) {
                type = ValueUtility.getType(member);
            } else {
                RepositoryId id = RepositoryId.cache.getId(member.id);
                try {
                    type = preferredCL == null ? id.getClassFromType()
                            : Class.forName(id.getClassName(), false, preferredCL);
                } catch (ClassNotFoundException e) {
                    try {
                        type = id.getClassFromType();
                    } catch (ClassNotFoundException e2) {
                        type = null;
                    }
                }
            }
        }
        return type;
    }

    public boolean isValueType(PartnerVersion pv) {
        int kind = kind();
        return kind == TCKind._tk_value || kind == TCKind._tk_value_box;
    }

    public boolean isRemoteInterface() {
        return kind() == TCKind._tk_objref;
    }

    public boolean isAbstractInterface(PartnerVersion pv) {
        return kind() == TCKind._tk_abstract_interface;
    }

    public boolean isAny() {
        return kind() == TCKind._tk_any;
    }
}
