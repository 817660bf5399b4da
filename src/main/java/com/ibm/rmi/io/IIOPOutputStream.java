/*
 * An ObjectOutputStream subclass whose every write goes straight to an ORB output stream set with
 * setOrbStream. simpleWriteObject is the entry point for one value body: it walks the class
 * hierarchy and, for a class with a writeObject method, hands this stream to that method. That
 * method's calls to defaultWriteObject, putFields/writeFields and the primitive writes are steered
 * by writeState, so the default-data flag and the custom-data enclosure are each written once and
 * in order. Fields that hold objects go out through the ORB stream's value, reference, abstract or
 * any writers, which may reenter simpleWriteObject for nested values, so per-value state is saved
 * and restored around each call.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotActiveException;
import java.io.NotSerializableException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.ValueOutputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Writes the state of Java objects as RMI-IIOP value bodies on an ORB output stream, the
 * counterpart of {@link IIOPInputStream}: arrays as a length and their elements, Externalizable
 * objects as a format octet and their own data, Serializable objects class by class from the
 * topmost serializable superclass down, each class as its fields in wire order or, where it has a
 * writeObject method, as a format octet, a flag telling whether default field data follows, that
 * data and the custom data (enclosed in a chunked value in stream format 2).
 */
public class IIOPOutputStream extends ObjectOutputStream {

    // Where the writeObject method of the current class is.
    private static final int NOT_IN_WRITE_OBJECT = 0;
    /**
     * The states only move forward: IN_WRITE_OBJECT, then WROTE_DEFAULT_DATA after
     * defaultWriteObject or writeFields, then WROTE_CUSTOM_DATA at the first primitive or object
     * write; a class whose writeObject writes nothing goes straight from IN_WRITE_OBJECT to
     * closing.
     */
    private static final int IN_WRITE_OBJECT = 1; // nothing written yet
    private static final int WROTE_DEFAULT_DATA = 2; // flag true and the fields written
    private static final int WROTE_CUSTOM_DATA = 3; // custom data begun

    private OutputStream orbStream;
    private PartnerVersion pv = PartnerVersion.UNKNOWN;
    /**
     * The format of the value being written now; at the start of simpleWriteObject it takes the
     * value of nextFormatVersion.
     */
    private byte formatVersion = ValueHandlerImpl.kFormatVersion1;
    // The format of the next value; set before simpleWriteObject, which may be nested.
    private byte nextFormatVersion = ValueHandlerImpl.kFormatVersion1;
    private int writeState = NOT_IN_WRITE_OBJECT;
    /**
     * The object, class descriptor and put values of the writeObject call in progress;
     * defaultWriteObject, putFields and writeFields act on these.
     */
    private Object currentObject;
    private ObjectStreamClass currentClassDesc;
    private HookPutFields putFields;

    public IIOPOutputStream() throws IOException {
        super();
    }

    public final void setOrbStream(OutputStream arg) {
        orbStream = arg;
        // The partner version comes from the ORB stream only when that stream implements
        // PartnerVersion; otherwise char and string choices use the UNKNOWN partner.
        pv = (arg instanceof PartnerVersion) ? (PartnerVersion) arg : PartnerVersion.UNKNOWN;
    }

    public final void setFormatVersion(byte version) {
        if (version > ValueHandlerImpl.kMaxFormatVersion)
            throw new MARSHAL("Requested stream format not supported", 1330446343,
                    CompletionStatus.COMPLETED_MAYBE);
        // Formats above 1 enclose custom data with start_value and end_value, which only a
        // ValueOutputStream offers.
        if (version > 1 && !(orbStream instanceof ValueOutputStream))
            throw new BAD_PARAM("ORB stream does not support format version", 1330446377,
                    CompletionStatus.COMPLETED_MAYBE);
        // Only the next value takes this format; the value being written keeps its own.
        nextFormatVersion = version;
    }

    /**
     * Writes the body of a value; the ORB stream has written its header. Writes that this call
     * makes through the ORB may come back here for nested values, so the state of the value in
     * progress is kept aside meanwhile.
     */
    public final void simpleWriteObject(Serializable obj) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "simpleWriteObject", obj == null ? null : obj.getClass());
        byte savFormat = formatVersion;
        int savState = writeState;
        Object savObject = currentObject;
        ObjectStreamClass savDesc = currentClassDesc;
        HookPutFields savPut = putFields;
        try {
            formatVersion = nextFormatVersion;
            // Because of this reset, the writes a nested Externalizable value makes pass through
            // beginData without adding a flag or enclosure to the outer class.
            writeState = NOT_IN_WRITE_OBJECT;
            putFields = null;
            Class cl = obj.getClass();
            ObjectStreamClass desc = ObjectStreamClass.lookup(cl);
            if (cl.isArray()) {
                writeArray(obj, cl);
            } else if (desc.isExternalizable()) {
                // Externalizable data always carries format octet 1, whatever format was asked
                // for.
                orbStream.write_octet(ValueHandlerImpl.kFormatVersion1);
                ((Externalizable) obj).writeExternal(this);
            } else if (desc.isSerializable()) {
                outputClassHierarchy(obj, desc);
            } else {
                throw new NotSerializableException(cl.getName());
            }
        } catch (NotSerializableException ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "simpleWriteObject", ex);
            Utility.throwNotSerializableForCorba(ex.getMessage());
        } catch (IOException ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "simpleWriteObject", ex);
            // Other I/O failures become MARSHAL with the cause kept; part of the value may already
            // be written, hence COMPLETED_MAYBE.
            MARSHAL m = new MARSHAL(ex.toString(), 0, CompletionStatus.COMPLETED_MAYBE);
            m.initCause(ex);
            throw m;
        } finally {
            // Restored on success and on failure alike, so after an exception the outer value's
            // writeObject still sees its own state.
            formatVersion = savFormat;
            writeState = savState;
            currentObject = savObject;
            currentClassDesc = savDesc;
            putFields = savPut;
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "simpleWriteObject");
    }

    /** Clears the stream before the bridge is used again. */
    protected void clearStream() {
        orbStream = null;
        pv = PartnerVersion.UNKNOWN;
        formatVersion = ValueHandlerImpl.kFormatVersion1;
        nextFormatVersion = ValueHandlerImpl.kFormatVersion1;
        writeState = NOT_IN_WRITE_OBJECT;
        currentObject = null;
        currentClassDesc = null;
        putFields = null;
    }

    private void outputClassHierarchy(Object obj, ObjectStreamClass desc) throws IOException {
        // Recursing first writes the topmost serializable superclass before its subclasses; the
        // first non-serializable ancestor ends the chain, and its fields are not written.
        ObjectStreamClass sup = desc.getSuperclass();
        if (sup != null && sup.isSerializable()) {
            outputClassHierarchy(obj, sup);
        }
        if (desc.hasWriteObject()) {
            // The format octet comes before anything this class's writeObject writes.
            orbStream.write_octet(formatVersion);
            currentObject = obj;
            currentClassDesc = desc;
            // Put values start empty for each class, so values put for a superclass never reach a
            // subclass's writeFields.
            putFields = null;
            writeState = IN_WRITE_OBJECT;
            try {
                desc.invokeWriteObject(obj, this);
            } catch (InvocationTargetException ex) {
                // An exception thrown inside writeObject is rethrown as is when it is an
                // IOException, RuntimeException or Error; any other checked exception is wrapped
                // in an IOException.
                Throwable t = ex.getCause();
                if (t instanceof IOException) throw (IOException) t;
                if (t instanceof RuntimeException) throw (RuntimeException) t;
                if (t instanceof Error) throw (Error) t;
                throw new IOException(t.toString(), t);
            }
            // Closes what writeObject left open. A class that wrote nothing gets flag false and an
            // empty enclosure; one that wrote only default data gets its enclosure opened and
            // closed; one that wrote custom data just has it closed. In format 1 there is no
            // enclosure, so only the flag is written.
            switch (writeState) {
            case IN_WRITE_OBJECT:
                orbStream.write_boolean(false);
                // fall through: an empty enclosure
            case WROTE_DEFAULT_DATA:
                startCustomData();
                // fall through
            case WROTE_CUSTOM_DATA:
                if (formatVersion >= 2) {
                    ((ValueOutputStream) orbStream).end_value();
                }
            }
            // Leaves the state as it was before this class, so later writes through this stream
            // add no flag or enclosure.
            writeState = NOT_IN_WRITE_OBJECT;
        } else {
            outputClassFields(obj, desc, null);
        }
    }

    private void startCustomData() {
        if (formatVersion >= 2) {
            // The custom-data value id replaces the first four characters of the class's id with
            // RMI:org.omg.custom., so RMI:a.B becomes RMI:org.omg.custom.a.B.
            String id = RepositoryId.createForJavaType(currentClassDesc.forClass());
            ((ValueOutputStream) orbStream).start_value("RMI:org.omg.custom." + id.substring(4));
        }
        // Set in format 1 too, where there is no enclosure to open, so beginData does nothing more
        // for this class.
        writeState = WROTE_CUSTOM_DATA;
    }

    /** Called before custom data is written inside writeObject. */
    private void beginData() {
        // Custom data written with no defaultWriteObject before it first gets flag false; in the
        // other states beginData writes nothing itself, and outside writeObject it does nothing at
        // all.
        if (writeState == IN_WRITE_OBJECT) {
            orbStream.write_boolean(false);
            startCustomData();
        } else if (writeState == WROTE_DEFAULT_DATA) {
            startCustomData();
        }
    }

    /** Writes the fields of one class, from the object or, for writeFields, from the put values. */
    private void outputClassFields(Object obj, ObjectStreamClass desc, HashMap values) throws IOException {
        // Fields are taken in the order the descriptor gives, with no names or tags written, so
        // the reading side must take them in the same order.
        ObjectStreamField[] fields = desc.getFieldsNoCopy();
        for (int i = 0; i < fields.length; i++) {
            ObjectStreamField field = fields[i];
            Object value;
            if (values != null) {
                // A field that writeFields was given no value for is written as null, which below
                // becomes zero, false or a null reference.
                value = values.get(field.getName());
            } else if (field.getReflectField() != null) {
                try {
                    value = field.getReflectField().get(obj);
                } catch (IllegalAccessException ex) {
                    throw new InvalidClassException(desc.getName(), ex.toString());
                }
            } else {
                // A field with no reflective Field behind it is also written with its default
                // value.
                value = null;
            }
            if (field.isPrimitive()) {
                outputPrimitiveField(field.getTypeCode(), value);
            } else {
                writeObjectField(field.getObjectStreamClass(), value);
            }
        }
    }

    private void outputPrimitiveField(char typeCode, Object v) throws IOException {
        switch (typeCode) {
        case 'B':
            orbStream.write_octet(v == null ? 0 : ((Byte) v).byteValue());
            break;
        case 'C':
            orbStream.write_wchar(v == null ? 0 : ((Character) v).charValue());
            break;
        case 'D':
            orbStream.write_double(v == null ? 0 : ((Double) v).doubleValue());
            break;
        case 'F':
            orbStream.write_float(v == null ? 0 : ((Float) v).floatValue());
            break;
        case 'I':
            // Java int goes as IDL long and Java long as IDL long long; char always goes as a wide
            // char here.
            orbStream.write_long(v == null ? 0 : ((Integer) v).intValue());
            break;
        case 'J':
            orbStream.write_longlong(v == null ? 0 : ((Long) v).longValue());
            break;
        case 'S':
            orbStream.write_short(v == null ? 0 : ((Short) v).shortValue());
            break;
        case 'Z':
            orbStream.write_boolean(v != null && ((Boolean) v).booleanValue());
            break;
        default:
            throw new InvalidClassException("field is not a primitive: " + typeCode);
        }
    }

    /** Writes an object held by a field, as IIOPInputStream.readObjectField reads it. */
    private void writeObjectField(ClassDescription desc, Object value) throws IOException {
        // Tested in this order, so a type that is both a value type and an abstract interface goes
        // as a value.
        if (desc.isValueType(pv)) {
            writeValue(value);
        } else if (desc.isRemoteInterface()) {
            Util.writeRemoteObject(orbStream, value);
        } else if (desc.isAbstractInterface(pv)) {
            Util.writeAbstractObject(orbStream, value);
        } else if (desc.isAny()) {
            Util.writeAny(orbStream, value);
        } else {
            throw new MARSHAL("Unknown field type " + desc.getType().getName(), 1229125815,
                    CompletionStatus.COMPLETED_NO);
        }
    }

    private void writeValue(Object value) throws NotSerializableException {
        // Null is handed to write_value as is; any other non-Serializable object fails here before
        // anything is written.
        if (value != null && !(value instanceof Serializable)) {
            throw new NotSerializableException(value.getClass().getName());
        }
        orbStream.write_value((Serializable) value);
    }

    private void writeArray(Object array, Class cl) throws IOException {
        Class component = cl.getComponentType();
        int length = java.lang.reflect.Array.getLength(array);
        // The length goes first, even when it is zero, so the reader can size the array before
        // reading the elements.
        orbStream.write_ulong(length);
        if (component.isPrimitive()) {
            writePrimArray(array, component, length);
            return;
        }
        Object[] objects = (Object[]) array;
        ObjectStreamClass desc = ObjectStreamClass.lookup(component);
        // The same order of tests as IIOPInputStream.inputArray.
        for (int i = 0; i < length; i++) {
            if (desc.isValueType(pv)) {
                writeValue(objects[i]);
            } else if (desc.isAny()) {
                Util.writeAny(orbStream, objects[i]);
            } else if (desc.isRemoteInterface()) {
                Util.writeRemoteObject(orbStream, objects[i]);
            } else {
                Util.writeAbstractObject(orbStream, objects[i]);
            }
        }
    }

    private void writePrimArray(Object array, Class c, int length) {
        if (c == int.class) {
            orbStream.write_long_array((int[]) array, 0, length);
        } else if (c == byte.class) {
            orbStream.write_octet_array((byte[]) array, 0, length);
        } else if (c == boolean.class) {
            orbStream.write_boolean_array((boolean[]) array, 0, length);
        } else if (c == long.class) {
            orbStream.write_longlong_array((long[]) array, 0, length);
        } else if (c == float.class) {
            orbStream.write_float_array((float[]) array, 0, length);
        } else if (c == double.class) {
            orbStream.write_double_array((double[]) array, 0, length);
        } else if (c == short.class) {
            orbStream.write_short_array((short[]) array, 0, length);
        } else if (orbStream instanceof PartnerVersion
                && PartnerVersionUtil.useOldChar(pv.getPartnerMajor(), pv.getPartnerMinor())) {
            orbStream.write_char_array((char[]) array, 0, length);
        } else {
            orbStream.write_wchar_array((char[]) array, 0, length);
        }
    }

    //
    // java.io.ObjectOutputStream methods.
    //

    protected final void writeObjectOverride(Object obj) throws IOException {
        // Objects written from writeObject or writeExternal go as abstract interface values, after
        // beginData has opened the custom data.
        beginData();
        try {
            Util.writeAbstractObject(orbStream, obj);
        } catch (BAD_PARAM ex) {
            // Only the BAD_PARAM minor code tested here becomes a NotSerializableException, with
            // the original kept as its cause; other minors pass up unchanged.
            if (ex.minor != 1330446342) {
                throw ex;
            }
            NotSerializableException nse = new NotSerializableException(obj.getClass().getName());
            nse.initCause(ex);
            throw nse;
        }
    }

    public final void defaultWriteObject() throws IOException {
        // Callable only inside a writeObject invoked by outputClassHierarchy, and only once,
        // before any custom data or writeFields.
        if (writeState == NOT_IN_WRITE_OBJECT || currentObject == null) {
            throw new NotActiveException("defaultWriteObject");
        }
        if (writeState != IN_WRITE_OBJECT) {
            throw new IOException("defaultWriteObject after custom data or twice");
        }
        orbStream.write_boolean(true);
        writeState = WROTE_DEFAULT_DATA;
        outputClassFields(currentObject, currentClassDesc, null);
    }

    public final ObjectOutputStream.PutField putFields() throws IOException {
        if (writeState == NOT_IN_WRITE_OBJECT || currentObject == null) {
            throw new NotActiveException("putFields");
        }
        // Made on the first call and returned again on later calls within the same class's
        // writeObject.
        if (putFields == null) {
            putFields = new HookPutFields();
        }
        return putFields;
    }

    public final void writeFields() throws IOException {
        // Needs putFields to have been called and no default or custom data written yet; like
        // defaultWriteObject, it writes flag true before the fields.
        if (putFields == null || writeState != IN_WRITE_OBJECT) {
            throw new NotActiveException("writeFields");
        }
        orbStream.write_boolean(true);
        writeState = WROTE_DEFAULT_DATA;
        outputClassFields(currentObject, currentClassDesc, putFields.fields);
    }

    /**
     * No-ops: nothing is buffered in this stream, because each write goes straight to the ORB
     * stream.
     */
    public final void reset() throws IOException {
    }

    public final void flush() throws IOException {
    }

    public final void close() throws IOException {
    }

    public final void write(int data) throws IOException {
        beginData();
        orbStream.write_octet((byte) data);
    }

    public final void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    public final void write(byte[] data, int offset, int length) throws IOException {
        beginData();
        orbStream.write_octet_array(data, offset, length);
    }

    public final void writeBoolean(boolean data) throws IOException {
        beginData();
        orbStream.write_boolean(data);
    }

    public final void writeByte(int data) throws IOException {
        beginData();
        orbStream.write_octet((byte) data);
    }

    public final void writeBytes(String data) throws IOException {
        beginData();
        // Keeps the low eight bits of each char, as ObjectOutputStream.writeBytes does; the
        // character U+0141 is written as octet 0x41.
        byte[] buf = new byte[data.length()];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) data.charAt(i);
        }
        orbStream.write_octet_array(buf, 0, buf.length);
    }

    public final void writeChar(int data) throws IOException {
        beginData();
        orbStream.write_wchar((char) data);
    }

    public final void writeChars(String data) throws IOException {
        beginData();
        char[] buf = data.toCharArray();
        // The chars go as one wide-char array with no length written before it.
        orbStream.write_wchar_array(buf, 0, buf.length);
    }

    public final void writeDouble(double data) throws IOException {
        beginData();
        orbStream.write_double(data);
    }

    public final void writeFloat(float data) throws IOException {
        beginData();
        orbStream.write_float(data);
    }

    public final void writeInt(int data) throws IOException {
        beginData();
        orbStream.write_long(data);
    }

    public final void writeLong(long data) throws IOException {
        beginData();
        orbStream.write_longlong(data);
    }

    public final void writeShort(int data) throws IOException {
        beginData();
        orbStream.write_short((short) data);
    }

    /* As IIOPInputStream.readUTF reads it: narrow for partners that send chars narrow. */
    public final void writeUTF(String data) throws IOException {
        beginData();
        // A narrow string only for partners that PartnerVersionUtil marks for sending Java chars
        // as IDL chars; otherwise, and when there is no partner version, a wide string.
        if (orbStream instanceof PartnerVersion
                && PartnerVersionUtil.sendJavaCharAsIDLChar(pv.getPartnerMajor(), pv.getPartnerMinor())) {
            orbStream.write_string(data);
        } else {
            orbStream.write_wstring(data);
        }
    }

    /** The values given to putFields, by name, for writeFields. */
    private static final class HookPutFields extends ObjectOutputStream.PutField {
        /**
         * Keyed by field name; putting a name twice keeps the last value, and names that match no
         * field are never written.
         */
        final HashMap fields = new HashMap();

        public void put(String name, boolean value) {
            fields.put(name, Boolean.valueOf(value));
        }

        public void put(String name, char value) {
            fields.put(name, Character.valueOf(value));
        }

        public void put(String name, byte value) {
            fields.put(name, Byte.valueOf(value));
        }

        public void put(String name, short value) {
            fields.put(name, Short.valueOf(value));
        }

        public void put(String name, int value) {
            fields.put(name, Integer.valueOf(value));
        }

        public void put(String name, long value) {
            fields.put(name, Long.valueOf(value));
        }

        public void put(String name, float value) {
            fields.put(name, Float.valueOf(value));
        }

        public void put(String name, double value) {
            fields.put(name, Double.valueOf(value));
        }

        public void put(String name, Object value) {
            fields.put(name, value);
        }

        /**
         * Needs out to be this class; any other stream fails the cast.
         */
        public void write(ObjectOutput out) throws IOException {
            ((IIOPOutputStream) out).writeFields();
        }
    }
}
