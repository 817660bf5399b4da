package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.rmi.Remote;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.CompletionStatusHelper;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helpers of the RMI-IIOP runtime: connecting exported objects, narrowing what is read, loading
 * stub classes, and the wire form of CORBA system exceptions (repository id, minor code,
 * completion status).
 */
public class Utility {

    private static final String thisClassName = "com.ibm.rmi.util.Utility";

    private static final String SYSTEM_EXCEPTION_PREFIX = "IDL:omg.org/CORBA/";
    private static final String SYSTEM_EXCEPTION_PACKAGE = "org.omg.CORBA.";

    /** OMG minor code of BAD_PARAM for a value that is not serializable. */
    private static final int NOT_SERIALIZABLE_MINOR = 0x4f4d0006;

    /**
     * Turns an exported RMI-IIOP object into its CORBA object, connected to the ORB, and connects
     * an unconnected stub. Any other object is returned as it is. A Remote object that is neither
     * exported nor a stub gives INV_OBJREF.
     */
    public static Object autoConnect(Object obj, ORB orb, boolean convertToStub) {
        if (!(obj instanceof Remote) || obj instanceof org.omg.CORBA.Object && !(obj instanceof Stub))
            return obj;
        if (obj instanceof Stub) {
            Stub stub = (Stub) obj;
            try {
                stub._get_delegate();
            } catch (BAD_OPERATION e) {
                try {
                    stub.connect(orb);
                } catch (java.rmi.RemoteException re) {
                    throw new INV_OBJREF(re.toString());
                }
            }
            return stub;
        }
        Tie tie = Util.getTie((Remote) obj);
        if (tie == null)
            throw new INV_OBJREF("Object not exported: " + obj.getClass().getName());
        try {
            tie.orb();
        } catch (SystemException e) {
            tie.orb(orb);
        }
        if (convertToStub) {
            try {
                return PortableRemoteObject.toStub((Remote) obj);
            } catch (java.rmi.NoSuchObjectException e) {
                throw new INV_OBJREF(e.toString());
            }
        }
        return tie.thisObject();
    }

    public static void throwNotSerializableForCorba(String className) {
        throw new BAD_PARAM(className, NOT_SERIALIZABLE_MINOR, CompletionStatus.COMPLETED_MAYBE);
    }

    public static Object readObjectAndNarrow(InputStream in, Class type) {
        return narrow(in.read_Object(), type);
    }

    public static Object readAbstractAndNarrow(InputStream in, Class type) {
        return narrow(((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface(), type);
    }

    private static Object narrow(Object obj, Class type) {
        if (obj == null || type == null || type.isInstance(obj) || !(obj instanceof org.omg.CORBA.Object))
            return obj;
        return PortableRemoteObject.narrow(obj, type);
    }

    /**
     * Loads the stub class of an RMI-IIOP interface: _Name_Stub in the package of the interface,
     * else the same under the org.omg.stub. prefix. The interface name comes from the expected
     * type, or from the repository id ("RMI:a.b.Name:..." or "IDL:a/b/Name:1.0").
     */
    public static Class loadStubClass(String repId, String codebase, Class expectedType, ClassLoader loader)
        throws ClassNotFoundException
    {
        String name;
        if (expectedType != null) {
            name = expectedType.getName();
        } else if (repId != null && (repId.startsWith("RMI:") || repId.startsWith("IDL:"))) {
            name = repId.substring(4, repId.indexOf(':', 4));
            if (repId.startsWith("IDL:"))
                name = name.replace('/', '.');
        } else {
            throw new ClassNotFoundException("No stub for repository id " + repId);
        }
        int dot = name.lastIndexOf('.');
        String stubName = name.substring(0, dot + 1) + "_" + name.substring(dot + 1) + "_Stub";
        ClassLoader typeLoader = expectedType == null ? null : expectedType.getClassLoader();
        try {
            return loadClassForClass(stubName, codebase, loader, expectedType, typeLoader);
        } catch (ClassNotFoundException e) {
            return loadClassForClass("org.omg.stub." + stubName, codebase, loader, expectedType, typeLoader);
        }
    }

    /**
     * Loads a class that belongs with relatedType: as Util.loadClass does, then through the loader
     * of relatedType.
     */
    public static Class loadClassForClass(String className, String codebase, ClassLoader loader,
                                          Class relatedType, ClassLoader relatedTypeLoader)
        throws ClassNotFoundException
    {
        try {
            return JDKBridge.loadClass(className, codebase, loader);
        } catch (ClassNotFoundException e) {
            if (relatedType == null || relatedTypeLoader == null)
                throw e;
            return Class.forName(className, false, relatedTypeLoader);
        }
    }

    public static boolean isSystemException(String repId) {
        return systemExceptionClass(repId) != null;
    }

    private static Class systemExceptionClass(String repId) {
        if (repId == null || !repId.startsWith(SYSTEM_EXCEPTION_PREFIX) || !repId.endsWith(":1.0"))
            return null;
        String name = repId.substring(SYSTEM_EXCEPTION_PREFIX.length(), repId.length() - 4);
        try {
            Class cls = Class.forName(SYSTEM_EXCEPTION_PACKAGE + name);
            return SystemException.class.isAssignableFrom(cls) ? cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static String repositoryId(SystemException ex) {
        Class cls = ex.getClass();
        // A subclass from elsewhere is sent as the standard exception it extends, and one that
        // extends SystemException itself (portable.UnknownException) as UNKNOWN.
        while (!cls.getPackageName().equals("org.omg.CORBA"))
            cls = cls.getSuperclass();
        String name = cls == SystemException.class ? "UNKNOWN" : cls.getSimpleName();
        return SYSTEM_EXCEPTION_PREFIX + name + ":1.0";
    }

    public static void writeSystemException(SystemException ex, OutputStream out) {
        out.write_string(repositoryId(ex));
        out.write_ulong(ex.minor);
        CompletionStatusHelper.write(out, ex.completed);
    }

    /**
     * Reads a system exception as writeSystemException writes it. An id that names no standard
     * exception gives UNKNOWN with the minor code and completion status read.
     */
    public static SystemException readSystemException(InputStream in) {
        String id = in.read_string();
        int minor = in.read_ulong();
        CompletionStatus completed = CompletionStatusHelper.read(in);
        Class cls = systemExceptionClass(id);
        if (cls != null) {
            try {
                return (SystemException) cls.getConstructor(String.class, int.class, CompletionStatus.class)
                    .newInstance("", minor, completed);
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, thisClassName, "readSystemException", e);
            }
        }
        return new UNKNOWN(id, minor, completed);
    }

    /** The exception TypeCode of a system exception: its repository id, minor and completed. */
    public static TypeCode typeSystemException(SystemException ex) {
        ORB orb = ORB.init();
        String id = repositoryId(ex);
        String name = id.substring(SYSTEM_EXCEPTION_PREFIX.length(), id.length() - 4);
        StructMember[] members = {
            new StructMember("minor", orb.get_primitive_tc(TCKind.tk_ulong), null),
            new StructMember("completed", CompletionStatusHelper.type(), null)
        };
        return orb.create_exception_tc(id, name, members);
    }
}
