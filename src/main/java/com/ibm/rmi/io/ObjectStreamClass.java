package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;

import java.io.Externalizable;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.invoke.MethodHandle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.util.ArrayList;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ValueMember;

import sun.reflect.ReflectionFactory;

/**
 * The description of a class for RMI-IIOP: its serializable fields in wire order, its
 * serialization methods and how the Java-to-IDL mapping treats it (value, remote interface,
 * abstract interface or any). Descriptions are made once per class.
 */
public class ObjectStreamClass implements ClassDescription {

    private static final ReflectionFactory reflFactory = ReflectionFactory.getReflectionFactory();

    private static final ClassValue descriptors = new ClassValue() {
        protected Object computeValue(Class type) {
            return new ObjectStreamClass(type);
        }
    };

    private static final ObjectStreamField[] NO_FIELDS = new ObjectStreamField[0];

    private final Class cl;
    private final boolean serializable;
    private final boolean externalizable;
    private ObjectStreamField[] fields;

    /** The class's private readObject method, or null. */
    public Method readObjectMethod;

    private MethodHandle readObjectHandle;
    private MethodHandle writeObjectHandle;
    private MethodHandle readResolveHandle;
    private MethodHandle writeReplaceHandle;

    private ObjectStreamClass(Class cl) {
        this.cl = cl;
        serializable = Serializable.class.isAssignableFrom(cl);
        externalizable = Externalizable.class.isAssignableFrom(cl);
        if (serializable && !cl.isArray() && !cl.isInterface()) {
            if (!externalizable) {
                readObjectHandle = reflFactory.readObjectForSerialization(cl);
                writeObjectHandle = reflFactory.writeObjectForSerialization(cl);
                if (readObjectHandle != null) {
                    try {
                        readObjectMethod = cl.getDeclaredMethod("readObject", ObjectInputStream.class);
                    } catch (NoSuchMethodException e) {
                        readObjectHandle = null;
                    }
                }
            }
            readResolveHandle = reflFactory.readResolveForSerialization(cl);
            writeReplaceHandle = reflFactory.writeReplaceForSerialization(cl);
        }
    }

    /** The description of a class, serializable or not. */
    public static ObjectStreamClass lookup(Class cl) {
        return (ObjectStreamClass) descriptors.get(cl);
    }

    /** The JVM type signature of a class, e.g. "I" or "Ljava/lang/String;". */
    public static String getSignature(Class type) {
        if (type.isArray()) {
            return "[" + getSignature(type.getComponentType());
        }
        if (!type.isPrimitive()) {
            return "L" + type.getName().replace('.', '/') + ";";
        }
        if (type == int.class) return "I";
        if (type == byte.class) return "B";
        if (type == long.class) return "J";
        if (type == float.class) return "F";
        if (type == double.class) return "D";
        if (type == short.class) return "S";
        if (type == char.class) return "C";
        if (type == boolean.class) return "Z";
        return "V";
    }

    /**
     * The constructor that creates an instance of a serializable class by running the no-argument
     * constructor of its first non-serializable superclass, or null. Looked up by name by the
     * input stream.
     */
    static Constructor getSerializableConstructor(Class cl) {
        return reflFactory.newConstructorForSerialization(cl);
    }

    /** The public no-argument constructor of an externalizable class, or null. */
    static Constructor getExternalizableConstructor(Class cl) {
        return reflFactory.newConstructorForExternalization(cl);
    }

    public Class forClass() {
        return cl;
    }

    public Class getType() {
        return cl;
    }

    public String getName() {
        return cl.getName();
    }

    public ObjectStreamClass getSuperclass() {
        Class sup = cl.getSuperclass();
        return sup == null ? null : lookup(sup);
    }

    public boolean isSerializable() {
        return serializable;
    }

    public boolean isExternalizable() {
        return externalizable;
    }

    public boolean hasWriteObject() {
        return writeObjectHandle != null;
    }

    /** Whether the class writes its own data: Externalizable or with a writeObject method. */
    public boolean isCustomMarshaled() {
        return externalizable || hasWriteObject();
    }

    /** Whether the Java-to-IDL mapping makes the class a custom valuetype. */
    public boolean isCustomIDL() {
        return isCustomMarshaled();
    }

    /** The serializable fields of this class (not of its superclasses), in wire order. */
    public ObjectStreamField[] getFieldsNoCopy() {
        if (fields == null) {
            fields = computeFields();
        }
        return fields;
    }

    public ObjectStreamField[] getFields() {
        return getFieldsNoCopy().clone();
    }

    public ObjectStreamField[] getLocalFields() {
        return getFields();
    }

    /**
     * The field that a member of a sender's description stands for, or null when this class has
     * no field of that name and kind.
     */
    public ObjectStreamField getField(ValueMember member) {
        Class memberType = ValueUtility.getType(member);
        boolean primitive = memberType != null && memberType.isPrimitive();
        ObjectStreamField[] f = getFieldsNoCopy();
        for (int i = 0; i < f.length; i++) {
            if (f[i].getName().equals(member.name)) {
                if (primitive ? f[i].getType() == memberType : !f[i].isPrimitive()) {
                    return f[i];
                }
                return null;
            }
        }
        return null;
    }

    private ObjectStreamField[] computeFields() {
        if (!serializable || externalizable || cl.isArray() || cl.isInterface() || cl.isEnum()) {
            return NO_FIELDS;
        }
        java.io.ObjectStreamClass desc = java.io.ObjectStreamClass.lookup(cl);
        java.io.ObjectStreamField[] jf = desc == null ? new java.io.ObjectStreamField[0] : desc.getFields();
        ArrayList list = new ArrayList(jf.length);
        for (int i = 0; i < jf.length; i++) {
            Field field = null;
            try {
                field = cl.getDeclaredField(jf[i].getName());
                if (field.getType() != jf[i].getType() || Modifier.isStatic(field.getModifiers())) {
                    field = null;
                }
            } catch (NoSuchFieldException e) {
                // A field named by serialPersistentFields alone: read into readFields only.
            }
            list.add(new ObjectStreamField(jf[i].getName(), jf[i].getType(), field));
        }
        return (ObjectStreamField[]) list.toArray(NO_FIELDS);
    }

    /** Calls the class's readObject method on obj; failures come as InvocationTargetException. */
    void invokeReadObject(Object obj, Object[] args) throws InvocationTargetException, IllegalAccessException {
        invoke(readObjectHandle, obj, args[0]);
    }

    void invokeWriteObject(Object obj, Object stream) throws InvocationTargetException {
        invoke(writeObjectHandle, obj, stream);
    }

    private static Object invoke(MethodHandle handle, Object obj, Object arg) throws InvocationTargetException {
        try {
            return arg == null ? handle.invoke(obj) : handle.invoke(obj, arg);
        } catch (Throwable t) {
            throw new InvocationTargetException(t);
        }
    }

    /** The object that replaces obj after it has been read (readResolve), or obj. */
    public Object readResolve(Object obj) {
        return replace(readResolveHandle, obj);
    }

    /** The object written in place of value (writeReplace), or value. */
    public Serializable writeReplace(Serializable value) {
        return (Serializable) replace(writeReplaceHandle, value);
    }

    private Object replace(MethodHandle handle, Object obj) {
        if (handle == null || !cl.isInstance(obj)) {
            return obj;
        }
        try {
            return invoke(handle, obj, null);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            MARSHAL m = new MARSHAL(t.toString(), 0, CompletionStatus.COMPLETED_MAYBE);
            m.initCause(t);
            throw m;
        }
    }

    /** java.lang.Object, java.io.Serializable and java.io.Externalizable map to an IDL any. */
    public boolean isAny() {
        return cl == Object.class || cl == Serializable.class || cl == Externalizable.class;
    }

    /** A Remote interface or a CORBA object type: marshaled as an object reference. */
    public boolean isRemoteInterface() {
        return (cl.isInterface() && Remote.class.isAssignableFrom(cl))
                || org.omg.CORBA.Object.class.isAssignableFrom(cl);
    }

    /**
     * A non-remote interface whose methods all throw RemoteException (or a superclass of it):
     * an IDL abstract interface.
     */
    public boolean isAbstractInterface(PartnerVersion pv) {
        if (!cl.isInterface() || isAny() || isRemoteInterface()) {
            return false;
        }
        Method[] methods = cl.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Class[] exceptions = methods[i].getExceptionTypes();
            boolean throwsRemote = false;
            for (int j = 0; j < exceptions.length && !throwsRemote; j++) {
                throwsRemote = exceptions[j].isAssignableFrom(java.rmi.RemoteException.class);
            }
            if (!throwsRemote) {
                return false;
            }
        }
        return true;
    }

    /** Everything else that is not primitive is marshaled as a value. */
    public boolean isValueType(PartnerVersion pv) {
        return !cl.isPrimitive() && !isAny() && !isRemoteInterface() && !isAbstractInterface(pv);
    }

    public String toString() {
        return "ObjectStreamClass[" + cl.getName() + "]";
    }
}
