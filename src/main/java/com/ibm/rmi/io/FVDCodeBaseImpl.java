/*
 * Answers SendingContext::CodeBase queries from the classes that can be loaded on this side, and
 * marshals FullValueDescription in its IDL field order. Each query maps the repository id to a
 * class through the repository id cache. Incoming calls reach _invoke either through the skeleton
 * or through the POA servant from servant(), which forwards to the same instance. The Stub sends
 * the same operations to a partner and decodes replies with read and readStrings, so write and
 * read must stay in step.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.org.omg.SendingContext._CodeBaseImplBase;
import com.ibm.rmi.util.RepositoryId;

import java.io.Serializable;
import java.util.ArrayList;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * The local codebase (SendingContext::CodeBase) that this side offers to its partners: for a
 * repository id it answers where the class can be loaded from, the full description of the
 * class as this side has it and the ids of its bases. The ORB serves it to its partners through
 * {@link #servant()}; {@link Stub} calls a partner's codebase.
 */
public class FVDCodeBaseImpl extends _CodeBaseImplBase {

    public FVDCodeBaseImpl() {
    }

    private static Class classFor(String repId) {
        try {
            // A ClassNotFoundException becomes a MARSHAL that keeps it as its cause, so
            // implementation, meta and bases all fail the call for an unknown id.
            return RepositoryId.cache.getId(repId).getClassFromType();
        } catch (ClassNotFoundException e) {
            MARSHAL m = new MARSHAL("No class for " + repId, 0, CompletionStatus.COMPLETED_NO);
            m.initCause(e);
            throw m;
        }
    }

    public String implementation(String x) {
        return Util.getCodebase(classFor(x));
    }

    public FullValueDescription meta(String x) {
        // The partner version comes from the value handler's thread-local; when none is set, the
        // description is built for an unknown partner.
        PartnerVersion pv = (PartnerVersion) ValueHandlerImpl.THREAD_LOCAL_PV.get();
        return ValueUtility.translate(ObjectStreamClass.lookup(classFor(x)),
                pv == null ? PartnerVersion.UNKNOWN : pv);
    }

    /** The ids of the serializable superclasses of the class, the nearest first. */
    public String[] bases(String x) {
        ArrayList ids = new ArrayList();
        // The walk stops at the first superclass that is not Serializable: for C extends B, B
        // extends A, A implements Serializable, the result for C is the ids of B and then A, and
        // for a class that directly extends Object it is empty.
        for (Class c = classFor(x).getSuperclass(); c != null && Serializable.class.isAssignableFrom(c);
                c = c.getSuperclass()) {
            ids.add(RepositoryId.createForJavaType(c));
        }
        return (String[]) ids.toArray(new String[ids.size()]);
    }

    /** Serves meta here; the string operations in the skeleton. */
    public OutputStream _invoke(String method, InputStream in, ResponseHandler handler) {
        // The reply carries the description in the layout that read expects on the Stub side.
        if (method.equals("meta")) {
            FullValueDescription fvd = meta(in.read_string());
            OutputStream out = handler.createReply();
            write(out, fvd);
            return out;
        }
        return super._invoke(method, in, handler);
    }

    /** A POA servant that serves this codebase. */
    public org.omg.PortableServer.Servant servant() {
        return new CodeBaseServant(this);
    }

    /**
     * Adapts the codebase to the POA by delegating both the interface list and every invocation to
     * the one FVDCodeBaseImpl, so all answers come from it.
     */
    private static final class CodeBaseServant extends org.omg.PortableServer.Servant implements InvokeHandler {
        private final FVDCodeBaseImpl codeBase;

        CodeBaseServant(FVDCodeBaseImpl codeBase) {
            this.codeBase = codeBase;
        }

        public String[] _all_interfaces(org.omg.PortableServer.POA poa, byte[] objectId) {
            return codeBase._ids();
        }

        public OutputStream _invoke(String method, InputStream in, ResponseHandler handler) {
            return codeBase._invoke(method, in, handler);
        }
    }

    /** Writes a FullValueDescription (without operations, attributes and initializers). */
    static void write(OutputStream out, FullValueDescription fvd) {
        out.write_string(fvd.name);
        out.write_string(fvd.id);
        out.write_boolean(fvd.is_abstract);
        out.write_boolean(fvd.is_custom);
        out.write_string(fvd.defined_in);
        out.write_string(fvd.version);
        // Empty operations and attributes sequences, whatever the description holds; read refuses
        // non-empty ones.
        out.write_ulong(0);
        out.write_ulong(0);
        out.write_ulong(fvd.members.length);
        for (int i = 0; i < fvd.members.length; i++) {
            ValueMember m = fvd.members[i];
            out.write_string(m.name);
            out.write_string(m.id);
            out.write_string(m.defined_in);
            out.write_string(m.version);
            out.write_TypeCode(m.type);
            // Each member's type_def object reference goes as a null reference, so only the
            // TypeCode carries the member's type.
            out.write_Object(null);
            out.write_short(m.access);
        }
        // Empty initializers sequence.
        out.write_ulong(0);
        writeStrings(out, fvd.supported_interfaces);
        writeStrings(out, fvd.abstract_base_values);
        out.write_boolean(fvd.is_truncatable);
        out.write_string(fvd.base_value);
        out.write_TypeCode(fvd.type);
    }

    static FullValueDescription read(InputStream in) {
        FullValueDescription fvd = new FullValueDescription();
        fvd.name = in.read_string();
        fvd.id = in.read_string();
        fvd.is_abstract = in.read_boolean();
        fvd.is_custom = in.read_boolean();
        fvd.defined_in = in.read_string();
        fvd.version = in.read_string();
        // The second count is read only when the first is zero; either non-zero count ends the
        // read with MARSHAL, because the stream can't be parsed past those sequences.
        if (in.read_ulong() != 0 || in.read_ulong() != 0) {
            throw new MARSHAL("value descriptions with operations or attributes are not read", 0,
                    CompletionStatus.COMPLETED_MAYBE);
        }
        // Empty arrays rather than null, so users of the description can take their lengths.
        fvd.operations = new org.omg.CORBA.OperationDescription[0];
        fvd.attributes = new org.omg.CORBA.AttributeDescription[0];
        fvd.members = new ValueMember[in.read_ulong()];
        for (int i = 0; i < fvd.members.length; i++) {
            ValueMember m = new ValueMember();
            m.name = in.read_string();
            m.id = in.read_string();
            m.defined_in = in.read_string();
            m.version = in.read_string();
            m.type = in.read_TypeCode();
            // The type_def reference is read and dropped, which keeps the stream in step with
            // write.
            in.read_Object();
            m.access = in.read_short();
            fvd.members[i] = m;
        }
        if (in.read_ulong() != 0) {
            throw new MARSHAL("value descriptions with initializers are not read", 0,
                    CompletionStatus.COMPLETED_MAYBE);
        }
        fvd.initializers = new org.omg.CORBA.Initializer[0];
        fvd.supported_interfaces = readStrings(in);
        fvd.abstract_base_values = readStrings(in);
        fvd.is_truncatable = in.read_boolean();
        fvd.base_value = in.read_string();
        fvd.type = in.read_TypeCode();
        return fvd;
    }

    private static void writeStrings(OutputStream out, String[] values) {
        out.write_ulong(values.length);
        for (int i = 0; i < values.length; i++) {
            out.write_string(values[i]);
        }
    }

    private static String[] readStrings(InputStream in) {
        // A count-prefixed sequence of strings, the layout that writeStrings produces; a count of
        // 0 gives an empty array.
        String[] values = new String[in.read_ulong()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.read_string();
        }
        return values;
    }

    /** A partner's codebase, called over the ORB. */
    public static class Stub extends ObjectImpl implements CodeBase {
        public Stub(org.omg.CORBA.portable.Delegate delegate) {
            _set_delegate(delegate);
        }

        public String[] _ids() {
            return new String[] { "IDL:omg.org/SendingContext/CodeBase:1.0", "IDL:omg.org/SendingContext/RunTime:1.0" };
        }

        /**
         * The request is built and sent afresh each time the ORB asks for a remarshal; a user
         * exception turns into MARSHAL carrying its id.
         */
        private InputStream call(String method, String arg) {
            while (true) {
                OutputStream out = _request(method, true);
                out.write_string(arg);
                try {
                    return _invoke(out);
                } catch (org.omg.CORBA.portable.RemarshalException e) {
                    // sent again
                } catch (org.omg.CORBA.portable.ApplicationException e) {
                    throw new MARSHAL("unexpected user exception " + e.getId(), 0, CompletionStatus.COMPLETED_MAYBE);
                }
            }
        }

        public String implementation(String x) {
            return call("implementation", x).read_string();
        }

        public FullValueDescription meta(String x) {
            // The reply is decoded in the layout that write produces on the serving side.
            return read(call("meta", x));
        }

        public String[] bases(String x) {
            return readStrings(call("bases", x));
        }
    }
}
