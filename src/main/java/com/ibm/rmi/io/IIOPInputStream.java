/*
 * Unmarshals Java objects from a CORBA value stream and serves as the ObjectInputStream handed to
 * readObject and readExternal while doing so. simpleReadObject is the entry point: it picks the
 * array, Externalizable, Serializable or FullValueDescription path, allocates the instance, caches
 * it by stream offset, then fills it by reflection or by invoking the class's readObject. When the
 * wrapped stream is a CDRInputStream, a nested value may come back as the PENDING_READ marker;
 * instead of recursing, the code pushes a PendingRead onto pendingReadStack and
 * simpleReadObjectLoop later resumes the suspended field or array, with recursion-break entries
 * marking where each nested loop must stop. The current object, class descriptor, FVD, enclosure
 * state and format version are shared fields, so setOrbStream must run before any read, nested
 * simpleReadObject calls save and restore them, and clearStream resets everything before the
 * instance is reused.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.IOInputStream;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.jvm.ExtendedSystem;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.NotActiveException;
import java.io.ObjectInputValidation;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.ValueInputStream;
import org.omg.CORBA_2_3.portable.InputStream;

/**
 * Extends InputStreamHook and implements IOInputStream, so one instance both answers the ORB's
 * simpleReadObject calls and serves the java.io read methods that custom readObject and
 * readExternal code calls on it.
 */
public class IIOPInputStream extends InputStreamHook implements IOInputStream {

    private static final String thisClassName = "com.ibm.rmi.io.IIOPInputStream";

    private static final int ENCLOSE_NONE = 0;
    private static final int ENCLOSE_START = 1; // start_value() not yet called
    private static final int ENCLOSE_END = 2; // end_value() still owed
    private static final int ENCLOSE_EMPTY = 3; // no custom marshaled data

    /**
     * When true, setOrbStream leaves cdrStream null even for a CDRInputStream, so every read takes
     * the portable path with IndirectionException handling instead of the PENDING_READ fast path.
     */
    public static boolean usePortableInterface = false;

    /**
     * Forces useFullValueDescription to answer true for every Serializable read; only
     * setTestFVDFlag changes it.
     */
    private static boolean useFVDOnly = false;

    // For testing only!
    public static void setTestFVDFlag(boolean flag) {
        useFVDOnly = flag;
    }

    /**
     * Partner version of the sender, taken from the ORB stream when it implements PartnerVersion;
     * it feeds repository ID creation and the FVD decision, and stays UNKNOWN otherwise or under
     * usePortableInterface.
     */
    private PartnerVersion pv = PartnerVersion.UNKNOWN;

    /**
     * The hook for obtaining current object.
     */
    private final Object[] readObjectArglist = new Object[] { this };

    /**
     * Stack of pending reads that replaces recursion while reading nested
     * objects.
     */
    private final PendingReadStack pendingReadStack = new PendingReadStack();

    /**
     * Wrapper for ValueMember to look like a ObjectStreamField.
     */
    private final ValueMemberWrapper wrapper = new ValueMemberWrapper();

    /**
     * The InputStream we are wrapping.
     */
    private InputStream orbStream;

    /**
     * The InputStream we are wrapping as our vendor specific.
     */
    private CDRInputStream cdrStream;

    /**
     * The InputStream we are wrapping where valuemethods are defined. This is
     * the lowest common denominator of orbStream and cdrStream.
     */
    private ValueInputStream vStream;

    /**
     * Protocol version for various data record formats.
     */
    private byte formatVersion;

    /**
     * Table associating indirection offsets with objects.
     */
    protected Hashtable marshalledObjectTable = null;

    /**
     * The sender's code base, used to look up FullValueDescriptions.
     */
    private CodeBase cbSender;

    /**
     * The object currently being unmarshalled.
     */
    private Object currentObject = null;

    /**
     * Current object's class description.
     */
    private ObjectStreamClass currentClassDesc = null;

    // Used for readResolve.
    private ObjectStreamClass readResolveClassDesc = null;

    /**
     * Stream offset of the current object. It is used for the
     * marshalledObjectTable if we are unmarshalling to a vanilla stream (aka
     * not unmarshalling to cdrStream), else for the value cache of cdrStream.
     */
    private int currentOffset;

    /**
     * FVDs contain an array of ValueMembers which describe the fields in the
     * class. If an FVD is involved when unmarshalling an object then
     * currentFVD is non-null, otherwise it will be null and then
     * currentClassDesc will be non-null.
     */
    private FullValueDescription currentFVD = null;

    /**
     * Holds one of the ENCLOSE_ constants; startEnclosure moves START to END around version-2
     * custom data, endEnclosure closes it, and EMPTY makes any custom read fail with the no-data
     * MARSHAL.
     */
    private int currentEnclose = ENCLOSE_NONE;

    // Support for readObject callbacks via
    // ObjectInputStream.registerValidation()
    private Vector callbacks = null;

    // Set when the outermost simpleReadObject() starts; registered
    // validations are only run by that outermost read.
    private boolean inUse = false;

    /**
     * Per-class cache of the constructor used to allocate new instances; allocateNewObject fills
     * each entry once and later allocations reuse it.
     */
    private static Cache classToCtorCache = CacheFactories.SOFT_FUTURE
            .create(MapFactories.WEAK);

    /**
     * Reflective handles resolved once in the static initializer and made accessible;
     * FindConstructorAction invokes the first two as static methods taking a Class argument.
     */
    private final static Method methodGetSerializableConstructor;
    private final static Method methodGetExternalizableConstructor;
    private final static Method methodAllocateNewObject;

    /**
     * Filled lazily by the static initializer through classForName; a missing class raises
     * NoClassDefFoundError during class initialization.
     */
    static Class classJavaLangClass;

    static Class classJavaIoObjectStreamClass;

    static Class classComIbmJvmExtendedSystem;

    static Class classJavaIoOptionalDataException;

    static {
        // Every looked-up method takes a single java.lang.Class parameter, so one parameter array
        // serves all three lookups.
        Class[] paramTypes = { classJavaLangClass == null ? (classJavaLangClass = classForName("java.lang.Class"))
                : classJavaLangClass };

        try {
            methodGetSerializableConstructor = getDeclaredMethod(
                    classJavaIoObjectStreamClass == null ? (classJavaIoObjectStreamClass = classForName("com.ibm.rmi.io.ObjectStreamClass"))
                            : classJavaIoObjectStreamClass,
                    "getSerializableConstructor", paramTypes);
            setAccessible(methodGetSerializableConstructor);
            methodGetExternalizableConstructor = getDeclaredMethod(
                    classJavaIoObjectStreamClass == null ? (classJavaIoObjectStreamClass = classForName("com.ibm.rmi.io.ObjectStreamClass"))
                            : classJavaIoObjectStreamClass,
                    "getExternalizableConstructor", paramTypes);
            setAccessible(methodGetExternalizableConstructor);
            methodAllocateNewObject = getDeclaredMethod(
                    classComIbmJvmExtendedSystem == null ? (classComIbmJvmExtendedSystem = classForName("com.ibm.jvm.ExtendedSystem"))
                            : classComIbmJvmExtendedSystem, "allocateNewObject",
                    paramTypes);
            setAccessible(methodAllocateNewObject);
        } catch (NoSuchMethodException e) {
            ORBRas.orbTrcLogger.exception(4104L,
                    thisClassName, "<clinit>:2337", e);
            // A missing method makes class initialization fail, so the stream class cannot be used
            // at all in that JVM.
            throw new ExceptionInInitializerError(e);
        }
    }

    // //////////////////////////////////////////////////////////
    // Constructors and initialization methods.
    // //////////////////////////////////////////////////////////

    /**
     * Constructor.
     *
     * @exception java.io.IOException
     */
    public IIOPInputStream() throws IOException {
    }

    /**
     * Method to set the "real" stream that we are wrapping. We do a little type
     * testing and then assign variables of type CDRInputStream and ValueStream.
     * If we are using a portable ORB interface, set cdrStream to null.
     *
     * @param arg
     *            the ORB stream to wrap
     */
    public final void setOrbStream(InputStream arg) {
        // Must be called before any read, since every read method goes through orbStream; the
        // instanceof tests below decide which of the stream views are set.
        orbStream = arg;

        pv = (orbStream instanceof PartnerVersion) ? (PartnerVersion) orbStream
                : PartnerVersion.UNKNOWN;

        // A CDRInputStream fills both the vendor view and the value view, enabling the fast
        // PENDING_READ path; a plain ValueInputStream only gets vStream, which format version 2
        // needs for start_value and end_value.
        if (orbStream instanceof CDRInputStream) {
            cdrStream = (CDRInputStream) orbStream;
            vStream = (ValueInputStream) orbStream;
            // The shared ValueMemberWrapper resolves member types with the CDR stream's class
            // loader first.
            wrapper.setPreferredCL(cdrStream.getClassLoader());
        } else if (orbStream instanceof ValueInputStream) {
            vStream = (ValueInputStream) orbStream;
        }

        // Applied after the type tests, so it overrides a CDRInputStream; vStream is kept, so
        // format version 2 still works on the portable path.
        if (usePortableInterface) {
            cdrStream = null;
            // don't display any optimization warnings
            pv = PartnerVersion.UNKNOWN;
        }
    }

    /**
     * Method to set the FVD sender's code Base for the input stream.
     *
     * @param arg
     *            the sender's code base
     */
    public final void setSender(CodeBase arg) {
        cbSender = arg;
    }

    /**
     * Records the version byte from a custom-marshal header. Version 1 needs only orbStream,
     * version 2 also needs vStream for the enclosure calls, and anything above 2 is rejected; the
     * field is assigned before the checks, so it holds the rejected value when MARSHAL or
     * BAD_PARAM is thrown.
     */
    private void setFormatVersion(byte version) {
        formatVersion = version;

        // Raise MARSHAL if this version is not supported.
        if (version > 2)
            throw new MARSHAL( //$NON-NLS-1$
                    "Requested stream format not supported",
                    1330446343,
                    CompletionStatus.COMPLETED_MAYBE);

        if ((version > 1) && (vStream == null))
            throw new BAD_PARAM( //$NON-NLS-1$
                    "ORB stream does not support format version",
                    1330446377,
                    CompletionStatus.COMPLETED_MAYBE);
    }

    protected HashMap readClassFields() throws IOException,
            ClassNotFoundException {
        // Returns a name-to-value map for the current class level instead of storing into the
        // object. Nested reads reached from here overwrite currentEnclose without restoring it, so
        // the caller's state is saved and put back afterwards.
        int sav = currentEnclose;
        currentEnclose = ENCLOSE_NONE;
        HashMap ret;
        // An FVD, when present, describes the sender's members, which may differ from the local
        // fields; otherwise the local descriptor's fields define the order.
        if (currentFVD != null) {
            ret = readClassFields(currentFVD.members);
        } else {
            ret = readClassFields(currentClassDesc.getFieldsNoCopy());
        }
        currentEnclose = sav;
        return ret;
    }

    // //////////////////////////////////////////////////////////////////////
    // Sub-class delegate method to parent of ObjectOutputStream.
    // //////////////////////////////////////////////////////////////////////

    public final Object readObjectDelegate() throws IOException,
            ClassNotFoundException {
        // Opens a pending version-2 enclosure on this first custom-data read; an EMPTY enclosure
        // throws from here before the try block.
        startEnclosure();
        // Cleared so the nested object read starts without the caller's enclosure; restored on the
        // normal return path.
        int sav = currentEnclose;
        currentEnclose = ENCLOSE_NONE;

        Object ret = null;
        try {
            // Portable path: the ORB itself reads the nested value, and a back-reference surfaces
            // as IndirectionException, resolved from marshalledObjectTable by the offset that
            // addToCache used.
            if (cdrStream == null) {
                try {
                    ret = orbStream.read_abstract_interface();
                } catch (org.omg.CORBA.portable.IndirectionException ex) {
                    Integer current = new Integer(ex.offset);
                    ret = marshalledObjectTable.get(current);
                }
            } else {
                // Fast path: the CDR stream returns either a finished object or PENDING_READ after
                // reading a value header, leaving this class to read the body.
                ret = cdrStream.fast_read_abstract_interface();
                if (ret == CDRInputStream.PENDING_READ) {
                    // Captured now because reading the body moves the stream on and overwrites
                    // currentOffset; both are needed afterwards by doPostReadProcessing.
                    boolean chunked = cdrStream.getPrevIsChunked();
                    currentOffset = cdrStream.getValueIndirection();
                    int offset2 = currentOffset;
                    // A break entry keeps the loop below from consuming PendingReads that belong
                    // to an enclosing read; with an empty stack none is needed, since the loop
                    // stops when the stack drains.
                    if (!pendingReadStack.isEmpty()) {
                        pendingReadStack.addRecursionBreak();
                    }
                    ret = simpleReadObjectLoop(ret);
                    // Post-processing uses offset2, the value's own offset, because the body read
                    // changed currentOffset.
                    ret = doPostReadProcessing(ret, chunked, offset2);
                }
            }
        } catch (org.omg.CORBA.MARSHAL ex) {
            // This minor is the one startEnclosure throws when no custom data exists, so a
            // readObject asking for an object past the end of its data gets OptionalDataException
            // with eof set.
            if (ex.minor == 1330446344) {
                currentEnclose = sav;
                OptionalDataException ode = getOptionalDataException(true);
                ode.initCause(ex);
                throw ode;
            } else {
                throw ex;
            }
        }
        currentEnclose = sav;
        return ret;
    }

    // //////////////////////////////////////////////////////////////////////
    // Methods for the IOInputStream interface.
    // //////////////////////////////////////////////////////////////////////

    private Object simpleReadObjectInternal(Class cls, String repId)
            throws ClassNotFoundException, IOException {
        // A null class means no local class was found: a sequence repository ID is read as an
        // array whose elements are discarded, and anything else goes through the sender's FVD,
        // consuming its data without building an object.
        if (cls == null) {
            if (RepositoryId.cache.getId(repId).isSequence()) {
                return readArray(cls);
            }
            return inputObjectFVD(null, repId, null);
        } else if (cls.isArray()) {
            return readArray(cls);
        } else {
            // Externalizable classes are handled first; Externalizable extends Serializable, so
            // the order of these tests matters.
            ObjectStreamClass clsDesc = ObjectStreamClass.lookup(cls);
            if (clsDesc.isExternalizable()) {
                return readExternalizable(clsDesc, cls);
            } else if (clsDesc.isSerializable()) {
                return readSerializable(clsDesc, repId);
            } else {
                String msg = cls.getName()
                        + " is not Serializable and not Externalizable";//$NON-NLS-1$
                throw new MARSHAL(
                        msg,
                        1229125874,
                        CompletionStatus.COMPLETED_NO);
            }
        }
    }

    /**
     * Entry point used by the ORB for one value whose header has been read; streamOffset keys the
     * new instance in the cache, and checked IO and class errors are converted to MARSHAL with
     * COMPLETED_NO.
     */
    public final Object simpleReadObject(Class cls, String repId,
            int streamOffset) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                    this, "simpleReadObject:345", cls);

        currentOffset = streamOffset;
        // inUse is only cleared by clearStream, so only the first call after a reset is outermost;
        // that call alone runs the registered validations and keeps its final state instead of
        // restoring the snapshot.
        boolean outermost = false;
        if (!inUse) {
            outermost = true;
            inUse = true;
        }
        Object ret = null;
        // Snapshot of the shared state, restored in finally for nested calls so an enclosing read
        // sees its own object, descriptor, FVD, enclosure and version again.
        Object savObject = currentObject;
        ObjectStreamClass savClassDesc = currentClassDesc;
        FullValueDescription savFVD = currentFVD;
        int savEnclose = currentEnclose;
        byte savFormat = formatVersion;
        try {
            if (!pendingReadStack.isEmpty()) {
                pendingReadStack.addRecursionBreak();
            }
            // The internal read may stop at a PENDING_READ with suspended work on the stack; the
            // loop drains it down to the break pushed just above, so the object returned is
            // complete.
            ret = simpleReadObjectLoop(simpleReadObjectInternal(cls, repId));
            // Set by whichever read completed last at this level; array and skip paths set it to
            // null, so no readResolve is applied to them.
            if (readResolveClassDesc != null) {
                ret = readResolveClassDesc.readResolve(ret);
            }
            if (outermost) {
                doValidation();
            }
        } catch (ClassNotFoundException ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this, "simpleReadObject:377", ex);
            throw new MARSHAL(ex.getMessage(), 1229125808,
                    CompletionStatus.COMPLETED_NO);
        } catch (IOException ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this, "simpleReadObject:385", ex);
            throw new MARSHAL(ex.getMessage(), 1229125809,
                    CompletionStatus.COMPLETED_NO);
        } finally {
            if (!outermost) {
                currentObject = savObject;
                currentClassDesc = savClassDesc;
                currentFVD = savFVD;
                currentEnclose = savEnclose;
                formatVersion = savFormat;
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                    this, "simpleReadObject:395", ret == null ? null : ret.getClass());
        return ret;
    }

    /**
     * Drives the explicit stack that replaces recursion. ret is either PENDING_READ, meaning the
     * CDR stream has just read a value header and the body must be read now, or the result of the
     * last completed step, which is handed to the next pending entry. The loop ends when the stack
     * is empty or a recursion break is popped; the break is consumed, and deeper entries stay for
     * the enclosing loop.
     */
    private Object simpleReadObjectLoop(Object ret)
            throws ClassNotFoundException, IOException {
        PendingRead pr;
        while (true) {
            if (ret == CDRInputStream.PENDING_READ) {
                // Repository ID and class come from the header just read; a null class sends the
                // body down the skip path in simpleReadObjectInternal.
                String id = cdrStream.getRepositoryIDString();
                ret = simpleReadObjectInternal(cdrStream.getValueClass(), id);
            } else {
                pr = pendingReadStack.getNextPendingRead();
                if (pr == null || pr.isRecursionBreak()) {
                    break;
                }
                ret = continueSimpleReadObject(ret, pr);
            }
        }
        return ret;
    }

    private final Object continueSimpleReadObject(Object ret, PendingRead pr)
            throws IOException, ClassNotFoundException {
        // Popped entries stay in the array and are reused by the next push, so their values are
        // copied to locals or read before any call that could push again.
        Object obj = pr.obj;
        ObjectStreamClass clsDesc = pr.classDesc;
        FullValueDescription md = pr.fvd;

        // SUBCLASS: the superclass levels of this object are done, so this class level is read
        // next, by descriptor or by FVD.
        if (pr.isSubclass()) {
            if (md == null) {
                ret = inputObjectUsingClassDesc(obj, clsDesc);
            } else {
                ret = inputObjectUsingFVD(obj, md, clsDesc);
            }
        } else if (pr.isBeginFields()) {
            if (md == null) {
                ret = inputClassFields(obj, clsDesc, 0);
            } else {
                ret = inputClassFields(obj, clsDesc, md, 0);
            }
        } else {
            // RESUME_FIELDS or RESUME_ARRAY: ret is the nested value whose read was suspended; it
            // is post-processed with the chunked flag and offset saved at suspension, stored, and
            // reading continues with the next field or element.
            ret = doPostReadProcessing(ret, pr.isChunked, pr.offset);
            int n = pr.index;

            if (pr.isResumeFields()) {
                inputObjectField(obj, ret, clsDesc.getFieldsNoCopy()[n]);
                if (md == null) {
                    ret = inputClassFields(obj, clsDesc, n + 1);
                } else {
                    // With an FVD, index is the local field slot used for the store above while
                    // fvdIndex is the sender's member position, so reading resumes after that
                    // member; for example a suspension at member 3 that maps to local field 1
                    // stores into field 1 and resumes at member 4.
                    n = pr.fvdIndex;
                    ret = inputClassFields(obj, clsDesc, md, ++n);
                }
            } else if (pr.isResumeArray()) {
                Object[] array = (Object[]) obj;
                if (array != null) {
                    array[n] = ret;
                    ret = inputArray(array, clsDesc, ++n);
                } else {
                    // A null array means elements are being discarded and index counts the
                    // elements still left, so the count goes down; a suspension with 5 left
                    // resumes with 4.
                    ret = inputArray(array, clsDesc, --n);
                }
            } else {
                throw new MARSHAL(
                        "Unknown PendingRead type", 1229125826, CompletionStatus.COMPLETED_NO);//$NON-NLS-1$
            }
        }
        return ret;
    }

    /**
     * Runs the callbacks gathered by registerValidation once the outermost read is complete. The
     * first ObjectValidation doubles as the comparator, which orders higher priorities first;
     * Collections.sort is stable, so equal priorities keep registration order, and priorities 1,
     * 5, 5 run as 5, 5, 1.
     */
    private void doValidation() throws InvalidObjectException {
        ObjectValidation obj = null;
        if (callbacks != null && callbacks.size() > 0) {
            // Callbacks are sorted by priority
            Comparator c = (Comparator) callbacks.firstElement();
            Collections.sort(callbacks, c);
            for (Iterator iterator = callbacks.iterator(); iterator.hasNext();) {
                obj = (ObjectValidation) iterator.next();
                try {
                    obj.obj.validateObject();
                } catch (InvalidObjectException e) {
                    throw e;
                } catch (Throwable e) {
                    // Any other failure from a callback is wrapped so the caller sees only
                    // InvalidObjectException, with the original kept as cause.
                    InvalidObjectException throwable = new InvalidObjectException(
                            e.toString());
                    throwable.initCause(e);
                    throw throwable;
                }
            }
        }
    }

    /*
     * Delegate method to parent of ObjectOutputStream.
     */
    protected final Object readObjectOverride()
            throws OptionalDataException, ClassNotFoundException, IOException {
        return readObjectDelegate();
    }

    /**
     * Called from a class's readObject to read that class level's default fields into
     * currentObject.
     */
    public final void defaultReadObject() throws IOException,
            ClassNotFoundException, NotActiveException {
        // Have to test if currentClassDesc is not null because
        // currentClassDesc is not cleared after an object is read.

        if ((currentObject == null) || (currentClassDesc == null)) {
            throw new NotActiveException("defaultReadObject"); //$NON-NLS-1$
        }

        // Cleared because the field reads below are not custom data and nested reads overwrite it;
        // restored at the end.
        int sav = currentEnclose;
        currentEnclose = ENCLOSE_NONE;

        // Without the CDR fast path the ORB reads nested values recursively, so fields can be
        // filled directly.
        if (cdrStream == null) {
            if (currentFVD == null) {
                inputClassFields(currentObject, currentClassDesc, 0);
            } else {
                inputClassFields(currentObject, currentClassDesc, currentFVD,
                        0);
            }
        } else {
            // With the CDR stream, fields go through the stack: a BEGIN_FIELDS entry, behind a
            // break if other work is pending, and a loop that runs until that break, so this
            // method returns only after every nested field value is in place.
            if (!pendingReadStack.isEmpty()) {
                pendingReadStack.addRecursionBreak();
            }
            if (currentFVD == null) {
                pendingReadStack.addBeginFields(currentObject, currentClassDesc,
                        null);
            } else {
                pendingReadStack.addBeginFields(currentObject, currentClassDesc,
                        currentFVD);
            }
            simpleReadObjectLoop(currentObject);
        }
        currentEnclose = sav;
    }

    //
    // java.io.InputStream methods.
    //

    public final int available() throws IOException {
        // Reports no buffered bytes regardless of what the ORB stream holds.
        return 0;
    }

    public final void close() throws IOException {
    }

    public final int read() throws IOException {
        try {
            startEnclosure();
            // Masking yields 0 to 255 as InputStream.read requires, so octet -1 is returned as
            // 255; the shift by zero has no effect.
            return orbStream.read_octet() << 0 & 0xFF;
        } catch (org.omg.CORBA.MARSHAL ex) {
            // The no-custom-data MARSHAL from startEnclosure is reported as end of stream; an
            // Error from the ORB read becomes IOException.
            if (ex.minor == 1330446344)
                return -1;
            else
                throw ex;
        } catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this,
                    "read:604", //$NON-NLS-1$
                    e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Either fills all len bytes and returns len or throws; a short read is never reported, and
     * end of custom data yields -1 as in read().
     */
    public final int read(byte[] buf, int off, int len) throws IOException {
        try {
            startEnclosure();
            orbStream.read_octet_array(buf, off, len);
            return len;
        } catch (org.omg.CORBA.MARSHAL ex) {
            if (ex.minor == 1330446344)
                return -1;
            else
                throw ex;
        } catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this,
                    "read:625", //$NON-NLS-1$
                    e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    //
    // java.io.DataInputStream methods.
    //

    public final boolean readBoolean() throws IOException {
        try {
            startEnclosure();
            return orbStream.read_boolean();
        } catch (org.omg.CORBA.MARSHAL ex) {
            // As in each DataInput method here, the no-custom-data MARSHAL becomes EOFException
            // with the MARSHAL kept as cause, and other MARSHALs pass through unchanged.
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this,
                    "readBoolean:648", //$NON-NLS-1$
                    e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    public final byte readByte() throws IOException {
        try {
            startEnclosure();
            return orbStream.read_octet();
        } catch (org.omg.CORBA.MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this,
                    "readByte:670", //$NON-NLS-1$
                    e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    public final char readChar() throws IOException {
        try {
            startEnclosure();
            // A Java char is read as an IDL wchar.
            return orbStream.read_wchar();
        } catch (org.omg.CORBA.MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this,
                    "readChar:692", //$NON-NLS-1$
                    e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    public final double readDouble() throws IOException {
        try {
            startEnclosure();
            return orbStream.read_double();
        } catch (org.omg.CORBA.MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this,
                    "readDouble:714", //$NON-NLS-1$
                    e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    public final float readFloat() throws IOException {
        try {
            startEnclosure();
            return orbStream.read_float();
        } catch (org.omg.CORBA.MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this,
                    "readFloat:736", //$NON-NLS-1$
                    e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    public final void readFully(byte[] buf) throws IOException {
        readFully(buf, 0, buf.length);
    }

    public final void readFully(byte[] buf, int off, int len)
            throws IOException {
        try {
            startEnclosure();
            orbStream.read_octet_array(buf, off, len);
        } catch (org.omg.CORBA.MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this,
                    "readFully:766", //$NON-NLS-1$
                    e.toString(), e);
            throw new IOException(e.getMessage());
        }

    }

    public final int readInt() throws IOException {
        try {
            startEnclosure();
            // IDL long is 32 bits, matching Java int; readLong uses IDL long long for 64 bits.
            return orbStream.read_long();
        } catch (org.omg.CORBA.MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this,
                    "readInt:788", //$NON-NLS-1$
                    e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    public final String readLine() throws IOException {
        throw new IOException( //$NON-NLS-1$
                "Method readLine not supported");
    }

    public final long readLong() throws IOException {
        try {
            startEnclosure();
            return orbStream.read_longlong();
        } catch (org.omg.CORBA.MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this,
                    "readLong:815", //$NON-NLS-1$
                    e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    public final short readShort() throws IOException {
        try {
            startEnclosure();
            return orbStream.read_short();
        } catch (org.omg.CORBA.MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this,
                    "readShort:837", //$NON-NLS-1$
                    e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    protected final void readStreamHeader() throws IOException,
            StreamCorruptedException {
    }

    public final int readUnsignedByte() throws IOException {
        try {
            startEnclosure();
            // Octet 0xF0, read as byte -16, is returned as 240.
            return (orbStream.read_octet() << 0) & 0xFF;
        } catch (org.omg.CORBA.MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this,
                    "readUnsignedByte:865", //$NON-NLS-1$
                    e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    public final int readUnsignedShort() throws IOException {
        try {
            startEnclosure();
            // Masking to 16 bits keeps the result in 0 to 65535.
            return (orbStream.read_ushort() << 0) & 0xFFFF;
        } catch (org.omg.CORBA.MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this,
                    "readUnsignedShort:887", //$NON-NLS-1$
                    e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    /*
     * Partners that send Java chars as IDL chars send strings as narrow
     * strings; all others send wide strings.
     */
    public final String readUTF() throws IOException {
        try {
            startEnclosure();
            // Narrow or wide string is chosen from the partner version; a stream without version
            // information always reads a wide string.
            if ((orbStream instanceof PartnerVersion)
                    && PartnerVersionUtil.sendJavaCharAsIDLChar(
                            ((PartnerVersion) orbStream).getPartnerMajor(),
                            ((PartnerVersion) orbStream).getPartnerMinor())) {
                return orbStream.read_string();
            } else {
                return orbStream.read_wstring();
            }
        } catch (org.omg.CORBA.MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this,
                    "readUTF:916", //$NON-NLS-1$
                    e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    public final void registerValidation(ObjectInputValidation obj, int prio)
            throws NotActiveException, InvalidObjectException {
        // Only valid while an object is being read; the callbacks run later from doValidation in
        // the outermost simpleReadObject.
        if ((currentObject == null) || (currentClassDesc == null))
            throw new NotActiveException( //$NON-NLS-1$
                    "registerValidation");//$NON-NLS-1$

        if (obj == null)
            throw new InvalidObjectException( //$NON-NLS-1$
                    "object is null");//$NON-NLS-1$
        // Created lazily; clearStream empties it but keeps it for reuse.
        if (callbacks == null) {
            callbacks = new Vector();
        }

        // Force multiple listeners to always be added.
        ObjectValidation listener = new ObjectValidation(obj, prio);
        callbacks.add(listener);
    }

    /**
     * Not supported by this stream.
     */
    protected final Class resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException {
        throw new IOException( //$NON-NLS-1$
                "Method resolveClass not supported");
    }

    /**
     * Not supported by this stream.
     */
    protected final Object resolveObject(Object obj) throws IOException {
        throw new IOException( //$NON-NLS-1$
                "Method resolveObject not supported");
    }

    /**
     * The skipped bytes are read into a fresh buffer of len bytes and dropped; the return is len
     * unless an exception is thrown.
     */
    public final int skipBytes(int len) throws IOException {
        try {
            startEnclosure();
            byte[] buf = new byte[len];
            orbStream.read_octet_array(buf, 0, len);
            return len;
        } catch (org.omg.CORBA.MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this,
                    "skipBytes:966", //$NON-NLS-1$
                    e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // End of Methods for the Stream interface.
    // //////////////////////////////////////////////////////////////////////

    private Object readExternalizable(ObjectStreamClass clsDesc, Class cls)
            throws IOException, ClassNotFoundException {
        // Allocates through the constructor found by getExternalizableConstructor, then lets
        // readExternal consume the data.
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                    this, "readExternalizable:983", cls);

        Object obj = null;
        try {
            obj = allocateNewExternalizableObject(cls);
        } catch (java.lang.NoSuchMethodError e) {
            ORBRas.orbTrcLogger.trace(4104L, this,
                    "readExternalizable:992", e.toString(), e);
            throw new InvalidClassException(
                    cls.getName(),
                    "NoSuchMethodError accessing no-arg constructor");//$NON-NLS-1$
        }
        // Cached before readExternal runs, so back-references to this object inside its own data
        // resolve to the same instance.
        addToCache(obj);
        // Enclosure cleared so the reads made by readExternal neither open nor reject an enclosure
        // belonging to the caller.
        int sav = currentEnclose;
        currentEnclose = ENCLOSE_NONE;
        // Consumes the leading byte written before the externalized data; its value is not
        // checked.
        readByte();
        ((Externalizable) obj).readExternal(this);
        currentEnclose = sav;
        // Lets the caller apply readResolve once the object is complete.
        readResolveClassDesc = clsDesc;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                    this, "readExternalizable:1016", obj == null ? null : obj.getClass());
        return obj;
    }

    private Object readSerializable(ObjectStreamClass clsDesc, String repId)
            throws IOException, ClassNotFoundException {
        Object obj = null;
        // Allocation uses the constructor from getSerializableConstructor; readObject or the field
        // reads fill the instance afterwards.
        Class cls = clsDesc.forClass();
        try {
            obj = allocateNewSerializableObject(cls);
        } catch (java.lang.NoSuchMethodError e) {
            ORBRas.orbTrcLogger.trace(4104L, this,
                    "readSerializable:1039", e.toString(), e);
            throw new InvalidClassException(
                    cls.getName(),
                    "NoSuchMethodError accessing no-arg constructor");//$NON-NLS-1$
        }
        // Cached before any field is read so cyclic references inside the object resolve to it.
        addToCache(obj);
        // The local repository ID is compared with the sender's; a difference, or the old-SUID
        // flag, may require the sender's FVD to map the fields.
        String newRepId = RepositoryId.createForAnyType(cls, false, pv);
        if (useFullValueDescription(cls, newRepId.equals(repId), repId, pv)) {
            return inputObjectFVD(obj, repId, clsDesc);
        }
        return inputObjectClassDesc(obj, clsDesc);
    }

    /**
     * Method to read an array of any type. If the class is null, the elements
     * are skipped.
     */
    private Object readArray(Class cls) throws InvalidClassException {
        // The element count comes first on the wire as an unsigned long.
        int arraySize = orbStream.read_ulong();

        // No local class: the elements are read and discarded, and null is returned.
        if (cls == null) {
            return inputArray(null, null, arraySize);
        }

        Class componentClass = cls.getComponentType();

        // Primitive arrays are read in one bulk call and hold no references, so they are cached
        // after reading and take no readResolve.
        if (componentClass.isPrimitive()) {
            Object object = readPrimArray(componentClass, arraySize);
            addToCache(object);
            readResolveClassDesc = null;
            return object;
        }

        // Regular array.
        Object[] array = (Object[]) Array.newInstance(
                componentClass, arraySize);
        // Object arrays are cached before their elements so an element that refers back to the
        // array resolves to it.
        addToCache(array);
        return inputArray(array,
                ObjectStreamClass.lookup(componentClass), 0);
    }

    private Object inputArray(Object[] array, ObjectStreamClass clsDesc,
            int index) throws InvalidClassException {
        // Dispatches on the component descriptor, starting at index so a suspended array resumes
        // mid-way; in the null-array case index is the remaining count for skipArray.
        if (array == null) {
            return skipArray(index);
        }

        // Value type is tested first, then any, remote interface and abstract interface; a
        // component matching none raises MARSHAL.
        if (clsDesc.isValueType(cdrStream)) {
            return readValueArray(array, clsDesc, index);
        }

        if (clsDesc.isAny()) {
            return readObjectArray(array, clsDesc, index);
        }

        if (clsDesc.isRemoteInterface()) {
            return readRemoteInterfaceArray(array, clsDesc, index);
        }

        if (clsDesc.isAbstractInterface(cdrStream)) {
            return readAbstractInterfaceArray(array, clsDesc, index);
        }

        String msg = "Unknown array type " + clsDesc.forClass().getName();//$NON-NLS-1$
        throw new MARSHAL(
                msg,
                1229125771,
                CompletionStatus.COMPLETED_NO);
    }

    /**
     * Registers a newly created object under currentOffset so later indirections to that offset
     * return it: the portable path keeps its own table, created on first use, and the CDR path
     * uses the stream's value cache.
     */
    private void addToCache(Object object) {
        if (cdrStream == null) {
            if (marshalledObjectTable == null) {
                marshalledObjectTable = new Hashtable();
            }
            // put it into the marshalled object table
            Integer current = new Integer(currentOffset);
            marshalledObjectTable.put(current, object);
        } else {
            cdrStream.addToValueCache(currentOffset, object);
        }
    }

    /**
     * Reads and discards index elements, counting down; on the CDR path a PENDING_READ suspends
     * with the remaining count so the loop can read the element's body and then come back.
     */
    private Object skipArray(int index) {
        Object ret = null;
        for (int i = index; i > 0; i--) {
            if (cdrStream != null) {
                try {
                    // Don't pass a class as valueness will have already been
                    // checked.
                    ret = cdrStream.fast_read_value((Class) null);
                    if (ret == CDRInputStream.PENDING_READ) {
                        boolean chunked = cdrStream.getPrevIsChunked();
                        // No array or descriptor and an offset of -1, since the element is not
                        // stored anywhere.
                        pendingReadStack.addResumeArray(null, null, i, chunked, -1);
                        return ret;
                    }
                } catch (org.omg.CORBA.portable.IndirectionException ex) {
                }
            } else // vanilla ORB
            {
                try {
                    // Indirections are ignored because a discarded element needs no target.
                    orbStream.read_value((Class) null);
                } catch (org.omg.CORBA.portable.IndirectionException ex) {
                }
            }
        }
        readResolveClassDesc = null;
        return null;
    }

    /**
     * Each element is a value; when one suspends, its position i is saved so the resumed read
     * stores it at array[i] and continues at i+1.
     */
    private Object readValueArray(Object[] array, ObjectStreamClass clsDesc,
            int index) throws InvalidClassException {
        Class cls = clsDesc.forClass();
        Object ret = null;
        for (int i = index; i < array.length; i++) {
            ret = readValueType(cls);
            if (ret == CDRInputStream.PENDING_READ) {
                boolean chunked = cdrStream.getPrevIsChunked();
                currentOffset = cdrStream.getValueIndirection();
                pendingReadStack.addResumeArray(array, clsDesc, i, chunked, currentOffset);
                return ret;
            }
            array[i] = ret;
        }
        // Element reads may have set readResolveClassDesc; it is cleared because the array itself
        // takes no readResolve.
        readResolveClassDesc = null;
        return array;
    }

    /**
     * Elements declared as a plain object type are read as anys and suspended the same way as
     * value arrays.
     */
    private Object readObjectArray(Object[] array, ObjectStreamClass clsDesc,
            int index) {
        Object ret = null;
        for (int i = index; i < array.length; i++) {
            ret = readAny();
            if (ret == CDRInputStream.PENDING_READ) {
                boolean chunked = cdrStream.getPrevIsChunked();
                currentOffset = cdrStream.getValueIndirection();
                pendingReadStack.addResumeArray(array, clsDesc, i, chunked, currentOffset);
                return ret;
            }
            array[i] = ret;
        }
        readResolveClassDesc = null;
        return array;
    }

    /**
     * Abstract-interface elements may be values or object references; the same suspend-and-resume
     * rule applies to the value case.
     */
    private Object readAbstractInterfaceArray(Object[] array,
            ObjectStreamClass clsDesc, int index) {
        Object ret = null;
        Class cls = clsDesc.forClass();
        for (int i = index; i < array.length; i++) {
            ret = readAbstractInterface(cls);
            if (ret == CDRInputStream.PENDING_READ) {
                boolean chunked = cdrStream.getPrevIsChunked();
                currentOffset = cdrStream.getValueIndirection();
                pendingReadStack.addResumeArray(array, clsDesc, i, chunked, currentOffset);
                return ret;
            }
            array[i] = ret;
        }
        readResolveClassDesc = null;
        return array;
    }

    private Object readRemoteInterfaceArray(Object[] array,
            ObjectStreamClass clsDesc, int index) {
        Class cls = clsDesc.forClass();
        // The stub class is looked up once for all elements; null falls back to narrowing each
        // reference.
        Class stubClass = getStubClass(cls);
        // Object references never produce PENDING_READ, so this loop always finishes in one pass.
        for (int i = index; i < array.length; i++) {
            array[i] = readRemoteInterface(cls, stubClass);
        }
        readResolveClassDesc = null;
        return array;
    }

    /*
     * Method to read an array of primitive types.
     */
    private Object readPrimArray(Class clazz, int size) {
        // Java int and long map to IDL long and long long; each branch reads size elements in one
        // call.
        if (clazz == int.class) {
            int[] array = new int[size];
            orbStream.read_long_array(array, 0, size);
            return array;
        } else if (clazz == byte.class) {
            byte[] array = new byte[size];
            orbStream.read_octet_array(array, 0, size);
            return array;
        } else if (clazz == boolean.class) {
            boolean[] array = new boolean[size];
            orbStream.read_boolean_array(array, 0, size);
            return array;
        } else if (clazz == long.class) {
            long[] array = new long[size];
            orbStream.read_longlong_array(array, 0, size);
            return array;
        } else if (clazz == float.class) {
            float[] array = new float[size];
            orbStream.read_float_array(array, 0, size);
            return array;
        } else if (clazz == double.class) {
            double[] array = new double[size];
            orbStream.read_double_array(array, 0, size);
            return array;
        } else if (clazz == short.class) {
            short[] array = new short[size];
            orbStream.read_short_array(array, 0, size);
            return array;
        } else if (clazz == char.class) {
            // Partners flagged by useOldChar are read with narrow IDL chars and all others with
            // wide chars; a stream without version information uses the wide form.
            boolean useOld = false;
            if (orbStream instanceof PartnerVersion)
            {
                useOld = PartnerVersionUtil
                    .useOldChar(((PartnerVersion) orbStream).getPartnerMajor(),
                                ((PartnerVersion) orbStream).getPartnerMinor());
            }
            char[] array = new char[size];
            if (useOld) {
                orbStream.read_char_array(array, 0, size);
            } else {
                orbStream.read_wchar_array(array, 0, size);
            }
            return array;
        } else {
            // Should never happen.
            throw new Error(
                    "Invalid primitive type: " + clazz.getName());//$NON-NLS-1$
        }
    }

    /*
     * Method to QUERY the stream if we should use a FullValueDescription during
     * readObject() processing.
     */
    private boolean useFullValueDescription(Class cls, boolean repIdsMatch,
                                            String repId, PartnerVersion pv) throws IOException {
        // The test flag overrides every other rule.
        if (useFVDOnly) {
            return true;
        }

        boolean oldSUID = false;
        // The old-SUID flag is only known from a CDR stream; otherwise it is taken as false.
        if (cdrStream != null) {
            oldSUID = cdrStream.getOldSUID();
        }

        // Matching repository IDs without the old SUID flag need no FVD.
        if ((repIdsMatch == true) && (oldSUID == false)) {
            return false;
        }
        // Otherwise the decision is left to RepositoryId, given the sender's ID, the old-SUID flag
        // and the partner version.
        return RepositoryId.useFullValueDescription(cls, repId, oldSUID, pv) ? true
                : false;
    }

    /*
     * Method to READ using a ObjectStreamClass, i.e. build up the inheritance
     * hierarchy using class descriptors and read the object data into the
     * appropriate hierarchy.
     */
    private Object inputObjectClassDesc(Object obj, ObjectStreamClass clsDesc)
            throws IOException, ClassNotFoundException {
        // Build up the inheritance hierarchy.
        ObjectStreamClass lastClsDesc = clsDesc;

        // Pushes a SUBCLASS entry for each level that has a serializable superclass, then reads
        // the topmost serializable level now. For C extends B extends A, with A serializable and
        // its superclass not, entries for C then B are pushed, A is read here, and the loop pops B
        // then C, so superclass data is read first.
        ObjectStreamClass superClass = clsDesc.getSuperclass();
        while ((superClass != null) && superClass.isSerializable()) {
            pendingReadStack.addSubclass(obj, lastClsDesc, null);
            lastClsDesc = superClass;
            superClass = superClass.getSuperclass();
        }

        return inputObjectUsingClassDesc(obj, lastClsDesc);
    }

    /*
     * Method to read in the object data stream into the correct class(es) in
     * the inheritance hierarchy. Here, the ClassDescriptors let us build up the
     * hierarchy and read the info.
     */
    private Object inputObjectUsingClassDesc(Object obj, ObjectStreamClass clsDesc)
            throws IOException, ClassNotFoundException {
        // Whether the custom marshaled data carries default field data.
        boolean defaultFields = true;

        // Starts with no enclosure; a class with writeObject carries a header of a version byte
        // and a default-fields flag before its data.
        currentEnclose = ENCLOSE_NONE;
        if (clsDesc.hasWriteObject()) {
            // Validate the protocol version.
            byte ver = readByte();

            // Rejects versions above 2, and version 2 without a ValueInputStream.
            setFormatVersion(ver);

            // The flag telling whether default field data follows must be
            // read here, otherwise the stream will fall out of sync.

            defaultFields = readBoolean();

            // Version 2 wraps custom data in its own value; start_value is deferred until the
            // first custom read through startEnclosure.
            if (formatVersion >= 2) {
                currentEnclose = ENCLOSE_START; //1
            }
        }

        // defaultReadObject and registerValidation check and use these fields while readObject
        // runs, so they are set before invoking it.
        currentFVD = null;
        currentObject = obj;
        currentClassDesc = clsDesc;
        // If readObject ran, it consumed this level's data; otherwise the default fields are read
        // below.
        if (invokeObjectReader(clsDesc, obj, clsDesc.hasWriteObject())) {
            readResolveClassDesc = clsDesc;
        } else if ((cdrStream != null)
                && (PartnerVersionUtil
                .consumeDefaultFields(cdrStream.getPartnerMajor(), cdrStream
                        .getPartnerMinor()) == false) && (defaultFields == false)) {
            // On the CDR path, when consumeDefaultFields is false for the partner and the header's
            // flag says no default fields follow, no field data is read for this level.
            readResolveClassDesc = clsDesc;
        } else {
            // No enclosure: fields are read inline and may return the marker with a RESUME_FIELDS
            // entry pushed, which the caller's loop completes.
            if (currentEnclose == ENCLOSE_NONE) {
                obj = inputClassFields(obj, clsDesc, 0);
            } else {
                // Inside an enclosure the fields must be finished before endEnclosure runs below,
                // so they are read through the stack behind a break and the loop runs to
                // completion here; nested reads overwrite currentEnclose, hence the save and
                // restore.
                int sav = currentEnclose;
                if (!pendingReadStack.isEmpty()) {
                    pendingReadStack.addRecursionBreak();
                }
                pendingReadStack.addBeginFields(obj, clsDesc, null);
                simpleReadObjectLoop(obj);
                currentEnclose = sav;
            }
        }

        // Closes the version-2 custom-data value, opening it first if nothing was read from it.
        if (currentEnclose != ENCLOSE_NONE) {
            endEnclosure();
        }

        return obj;
    }

    private Object inputObjectFVD(Object obj, String repId,
                                  ObjectStreamClass clsDesc) throws IOException, ClassNotFoundException {
        // The sender's CodeBase is needed to fetch FullValueDescriptions; it comes from setSender
        // or, lazily, from the CDR stream, and is kept once found.
        if (cbSender == null) {
            if (cdrStream != null) {
                cbSender = cdrStream.getFVDCodeBase();
            }
            if (cbSender == null) {
                IOException ex = new IOException("No sending context");//$NON-NLS-1$
                ORBRas.orbTrcLogger.trace(4104L,
                        this, "inputObjectFVD:1418", ex.toString() + " " + repId + " "
                                + (clsDesc == null ? null : clsDesc.getName()), ex);
                throw ex;
            }
        }

        // md describes the most-derived sender class; the loop walks its base_value chain upward.
        FullValueDescription md = cbSender.meta(repId);

        Object ret = null;
        FullValueDescription lastMD = md;
        ObjectStreamClass lastClsDesc = clsDesc;

        while (true) {
            // Find the ObjectStreamClass that matches this base_value.
            RepositoryId id = RepositoryId.cache.getId(md.id);
            // Searches from the last matched descriptor up its superclass chain for the class
            // named by this FVD's repository ID; a non-serializable ancestor ends the search with
            // null, meaning this level has no local class and its data is skipped.
            lastClsDesc = clsDesc;
            while ((lastClsDesc != null)) {
                if (lastClsDesc.isSerializable() == false) {
                    lastClsDesc = null;
                    break; // Had to go too high up the inheritance hierarchy.
                }

                // On a match clsDesc moves to this level, so the next, higher FVD is searched from
                // here upward.
                if (lastClsDesc.forClass().getName().equals(id.getClassName())) {
                    clsDesc = lastClsDesc;
                    break;
                }

                lastClsDesc = lastClsDesc.getSuperclass();
            }

            // Determine if this base value or not.
            if ((md.base_value == null) || (md.base_value.length() == 0)) {
                // No base value: this FVD is the topmost level.
                break;
            }

            // An unknown base also stops the walk, leaving the current level as topmost.
            md = cbSender.meta(md.base_value);
            if (md == null) {
                break;
            }

            // Ok, we need to re-visit this class, based on subsequent
            // base_value we need to unmarshal.
            pendingReadStack.addSubclass(obj, lastClsDesc, lastMD);
            // The level just matched was pushed as SUBCLASS so it is read after its bases; md
            // becomes the next level up.
            lastMD = md;
        }

        // Reads the topmost level now; the pushed subclass levels follow from the loop.
        ret = inputObjectUsingFVD(obj, lastMD, lastClsDesc);
        return ret;
    }

    /**
     * Method to read the object from the input stream based on the
     * FullValueDescription.
     */
    private Object inputObjectUsingFVD(Object obj,
                                       FullValueDescription md, ObjectStreamClass clsDesc)
            throws IOException, ClassNotFoundException {

        // A level with no local class can be skipped only by walking the sender's member list,
        // which is impossible for custom-marshaled data.
        if (clsDesc == null) {
            // No local class: skip past remote stream data, which is only
            // possible if the sender did not custom marshal it.
            if (md.is_custom) {
                throw new MARSHAL( //$NON-NLS-1$
                        "Custom marshaling (4) " //$NON-NLS-1$
                                + "Sender's class does not match local class", //$NON-NLS-1$
                        1229125769,
                        CompletionStatus.COMPLETED_NO);
            }
            skipFields(md.members);
            return obj;
        }

        // Custom data from the sender starts with a version byte and a flag; the flag is read to
        // stay in sync with the stream but is not used on this path.
        currentEnclose = ENCLOSE_NONE;
        if (md.is_custom) {
            byte ver = readByte();
            setFormatVersion(ver);
            readBoolean();

            if (formatVersion >= 2) {
                currentEnclose = ENCLOSE_START; //1
            }
        }

        // Set before invoking readObject, which may call defaultReadObject or registerValidation
        // on this stream.
        currentFVD = md;
        currentObject = obj;
        currentClassDesc = clsDesc;
        // The sender's is_custom flag, not the local writeObject, decides whether readObject may
        // read custom data.
        if (invokeObjectReader(clsDesc, obj, md.is_custom)) {
            readResolveClassDesc = clsDesc;
        } else {
            // Same enclosure rule as the class-descriptor path: fields finish before endEnclosure
            // runs.
            if (currentEnclose != ENCLOSE_NONE) {
                int sav = currentEnclose;
                if (!pendingReadStack.isEmpty()) {
                    pendingReadStack.addRecursionBreak();
                }
                pendingReadStack.addBeginFields(obj, clsDesc, md);
                simpleReadObjectLoop(obj);
                currentEnclose = sav;
            } else {
                obj = inputClassFields(obj, clsDesc, md, 0);
            }
            // Reached when readObject was not invoked although the sender custom-marshaled this
            // level; this is only traced.
            if (md.is_custom && ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger
                        .trace(4112L,
                                this,
                                "inputObjectUsingFVD:1528", "Local class for " + RepositoryId.cache.getId(md.id)
                                                + " not custom marshal capable whereas remote class is.");//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            }
        }

        if (currentEnclose != ENCLOSE_NONE) {
            endEnclosure();
        }

        return obj;
    }

    /**
     * Returns true when readObject consumed this level, false when the class has none or it could
     * not be accessed, in which case the caller reads the default fields.
     */
    private boolean invokeObjectReader(ObjectStreamClass clsDesc, Object obj,
            boolean custom) throws ClassNotFoundException, IOException {

        // Invoke the ObjectReader only if the class has readObject().
        if (clsDesc.readObjectMethod == null) {
            return false;
        }

        try {
            if (!custom) {
                // The sender wrote no custom data, so any custom read by readObject hits EMPTY in
                // startEnclosure and fails as end of data.
                currentEnclose = ENCLOSE_EMPTY;
            }
            // special hack for calendar class
            if (clsDesc.getName().equals("java.util.Calendar") && orbStream instanceof PartnerVersion) { //$NON-NLS-1$
                // For partners flagged by needAnOldCalendar, Calendar's readObject is bypassed and
                // only its default fields are read; this relies on the caller having set
                // currentObject and currentClassDesc.
                short partnerMajor = ((PartnerVersion)orbStream).getPartnerMajor();
                short partnerMinor = ((PartnerVersion)orbStream).getPartnerMinor();
                if (PartnerVersionUtil.needAnOldCalendar(partnerMajor, partnerMinor))
                {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger
                                .trace(4112L,
                                        this,
                                        "invokeObjectReader:1581", //$NON-NLS-1$
                                        "WARNING: IBM partner version major=" + partnerMajor//$NON-NLS-1$
                                        + " and minor=" + partnerMinor//$NON-NLS-1$
                                            + ": Only default fields of java.util.Calendar were read");//$NON-NLS-1$
                    }
                    defaultReadObject();
                    return true; //don't use the old reader.
                }
            }
            // readObjectArglist passes this stream as the ObjectInputStream argument.
            clsDesc.invokeReadObject(obj, readObjectArglist);
            return true; // used the new reader
        } catch (InvocationTargetException ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this, "invokeObjectReader:1596", ex); //$NON-NLS-1$
            // Unwraps the target exception so checked IO and class errors, runtime exceptions and
            // errors reach the caller as readObject threw them.
            Throwable e = ex.getTargetException();
            if (e instanceof ClassNotFoundException) {
                throw (ClassNotFoundException) e;
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof Error) {
                throw (Error) e;
            }
            throw new Error("internal error");//$NON-NLS-1$
        } catch (IllegalAccessException ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this, "invokeObjectReader:1611", ex); //$NON-NLS-1$
            // An inaccessible readObject falls back to default field reading.
            return false;
        }
    }

    /**
     * Method to clear all instance variables before adding back to the
     * IIOPInputStream pool.
     */
    protected void clearStream() {
        // Returns the stream to its initial state for reuse; each shared field is reset, since
        // leftover state would carry over into the next unmarshal.
        pendingReadStack.reset();
        wrapper.reset();
        orbStream = null;
        cdrStream = null;
        pv = PartnerVersion.UNKNOWN;
        // Also clears the partner version held per thread by ValueHandlerImpl.
        ValueHandlerImpl.THREAD_LOCAL_PV.set(null);
        vStream = null;
        formatVersion = 0;
        // The table and callback vector are emptied and kept for reuse.
        if (marshalledObjectTable != null) {
            marshalledObjectTable.clear();
        }
        cbSender = null;
        currentObject = null;
        currentClassDesc = null;
        readResolveClassDesc = null;
        currentOffset = 0;
        currentFVD = null;
        currentEnclose = ENCLOSE_NONE;
        if (callbacks != null) {
            callbacks.clear();
        }
        // Makes the next simpleReadObject outermost again.
        inUse = false;
    }

    /**
     * Reads one primitive by its type code and boxes it: B octet, C wide char, D double, F float,
     * I IDL long, J long long, S short, Z boolean.
     */
    private Object readPrimGetField(ObjectStreamField field) throws IOException {
        switch (field.getTypeCode()) {
        case 'B':
            return new Byte(orbStream.read_octet());
        case 'C':
            return new Character(orbStream.read_wchar());
        case 'D':
            return new Double(orbStream.read_double());
        case 'F':
            return new Float(orbStream.read_float());
        case 'I':
            return new Integer(orbStream.read_long());
        case 'J':
            return new Long(orbStream.read_longlong());
        case 'S':
            return new Short(orbStream.read_short());
        case 'Z':
            return new Boolean(orbStream.read_boolean());
        default:
            // Any other code means the field is not primitive.
            throw new InvalidClassException(field.getObjectStreamClass().getName());
        }
    }

    /**
     * Method to read an array of serialized fields from the ObjectInputStream
     * and returns a HashMap of names to values.
     */
    private HashMap readClassFields(ObjectStreamField[] fields)
            throws IOException, ClassNotFoundException {
        // Map variant of inputClassFields for local fields. A suspended nested value cannot be
        // resumed into a map later, so it is completed on the spot: a break is pushed if needed,
        // the loop runs, then post-processing applies readResolve.
        HashMap hm = new HashMap();
        Object obj = null;
        ObjectStreamField field;
        Object value;

        for (int i = 0; i < fields.length; i++) {
            field = fields[i];
            if (field.isPrimitive()) {
                value = readPrimGetField(field);
            } else {
                value = readObjectField(field.getObjectStreamClass());
                if (value == CDRInputStream.PENDING_READ) {
                    boolean chunked = cdrStream.getPrevIsChunked();
                    this.currentOffset = cdrStream.getValueIndirection();
                    int offset2 = this.currentOffset;
                    if (!pendingReadStack.isEmpty()) {
                        pendingReadStack.addRecursionBreak();
                    }
                    value = simpleReadObjectLoop(value);
                    value = doPostReadProcessing(value, chunked, offset2);
                }
            }
            hm.put(field.getName(), value);
        }
        return hm;
    }

    /**
     * Same for sender members: each member is matched to a local field, members without one are
     * read and discarded, and primitives are read by the local field's type.
     */
    private HashMap readClassFields(ValueMember[] fields)
            throws IOException, ClassNotFoundException {
        HashMap hm = new HashMap();
        Object obj = null;
        ObjectStreamField field;
        ValueMember vmember;
        Object value;
        ObjectStreamClass clsDesc = currentClassDesc;
        for (int i = 0; i < fields.length; i++) {
            vmember = fields[i];
            field = clsDesc.getField(vmember);
            if (field == null) {
                skipField(vmember);
            } else {
                if (field.isPrimitive()) {
                    value = readPrimGetField(field);
                } else {
                    // The shared wrapper is re-pointed at this member before each use.
                    wrapper.setValueMember(vmember);
                    value = readObjectField(wrapper);
                    if (value == CDRInputStream.PENDING_READ) {
                        boolean chunked = cdrStream.getPrevIsChunked();
                        this.currentOffset = cdrStream.getValueIndirection();
                        int offset2 = this.currentOffset;
                        if (!pendingReadStack.isEmpty()) {
                            pendingReadStack.addRecursionBreak();
                        }
                        value = simpleReadObjectLoop(value);
                        value = doPostReadProcessing(value, chunked, offset2);
                    }
                }
                hm.put(field.getName(), value);
            }
        }
        return hm;
    }

    /**
     * Method to handle ObjectStreamFields from a ObjectStreamClass. If the
     * field is primitive, read the value off the wire. If the field is a class
     * field, read the value of the object and then call the recursive wrapper.
     * Finally, set the value of the object (using the pre-existing object and
     * the field's name).
     */
    private Object inputClassFields(Object obj, ObjectStreamClass clsDesc,
            int fieldsIndex) throws InvalidClassException,
            StreamCorruptedException, ClassNotFoundException, IOException {

        // Reads local fields from fieldsIndex on. Primitives go straight into the object; an
        // object field that returns PENDING_READ pushes RESUME_FIELDS with its index and returns
        // the marker, unwinding to simpleReadObjectLoop, which later stores the value and calls
        // back with the next index.
        ObjectStreamField[] fields = clsDesc.getFieldsNoCopy();

        for (int i = fieldsIndex; i < fields.length; i++) {
            ObjectStreamField field = fields[i];
            if (field.isPrimitive()) {
                inputPrimitiveField(obj, field);
            } else {
                Object fieldObj = readObjectField(field.getObjectStreamClass());
                if (fieldObj == CDRInputStream.PENDING_READ) {
                    boolean chunked = cdrStream.getPrevIsChunked();
                    this.currentOffset = cdrStream.getValueIndirection();
                    pendingReadStack.addResumeFields(obj, clsDesc, i, chunked, currentOffset);
                    return fieldObj;
                }
                inputObjectField(obj, fieldObj, field);
            }
        }
        // REQUIREMENT: record info re:readResolve().
        readResolveClassDesc = clsDesc;
        // readResolveClassDesc is recorded only once all fields are in, so a suspended read leaves
        // it to the resumed call.
        return obj;
    }

    /**
     * Skips the store when there is no target object, no settable field or a null value, which
     * leaves the field at its allocated default.
     */
    private void inputObjectField(Object obj, Object fieldObj,
            ObjectStreamField field) throws InvalidClassException {
        ReflectField reflectField = field.getReflectField();
        if ((obj == null) || (reflectField == null) || (fieldObj == null)) {
            return;
        }

        try {
            // Any failure, such as a type mismatch, becomes InvalidClassException naming the
            // value's class and the field.
            reflectField.set(obj, fieldObj);
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this, "inputObjectField:1834", ex);//$NON-NLS-1$
            InvalidClassException ice = new InvalidClassException(
                    fieldObj.getClass().getName(),
                    "Assigning instance to field "//$NON-NLS-1$
                            + field.getField().getName() + " of type "//$NON-NLS-1$
                            + field.getType().getName());
            ice.initCause(ex);
            throw ice;
        }
    }

    /**
     * FVD variant: walks the sender's member list from valueMembersIndex, matching each to a local
     * field; unmatched members are read and discarded so the stream stays aligned.
     */
    private Object inputClassFields(Object obj, ObjectStreamClass clsDesc,
            FullValueDescription md, int valueMembersIndex)
            throws InvalidClassException, StreamCorruptedException,
            ClassNotFoundException, IOException {
        ValueMember vmember;
        ObjectStreamField field;
        ValueMember[] valueMembers;
        valueMembers = md.members;
        Object fieldObj = null;

        for (int i = valueMembersIndex; i < valueMembers.length; i++) {
            vmember = valueMembers[i];
            field = clsDesc.getField(vmember);
            if (field == null) {
                skipField(vmember);
            } else if (field.isPrimitive()) {
                inputPrimitiveField(obj, field);
            } else {
                wrapper.setValueMember(vmember);
                fieldObj = readObjectField(wrapper);
                if (fieldObj == CDRInputStream.PENDING_READ) {
                    boolean chunked = cdrStream.getPrevIsChunked();
                    // The resume entry needs both positions, the local field slot for the store
                    // and the member index to continue from, since the two orders can differ.
                    int fieldsIndex = getFieldOffset(clsDesc, field);
                    this.currentOffset = cdrStream.getValueIndirection();
                    pendingReadStack
                            .addResumeFields(obj, clsDesc, fieldsIndex, md, i, chunked, currentOffset);
                    return fieldObj;
                }
                inputObjectField(obj, fieldObj, field);
            }
        }
        // REQUIREMENT: record readResolve().
        readResolveClassDesc = clsDesc;
        return obj;
    }

    /**
     * Finds a field's slot by identity in the descriptor's own array; returns -1 if absent.
     */
    private int getFieldOffset(ObjectStreamClass clsDesc, ObjectStreamField field) {
        ObjectStreamField[] fields = clsDesc.getFieldsNoCopy();
        for (int i =0;i<fields.length;i++) {
            if (fields[i] == field) return i;
        }
        return -1;
    }

    /**
     * Finishes a value read through the PENDING_READ path: the CDR stream gets back the chunked
     * flag saved at its header, then readResolve runs if the last completed level recorded a
     * descriptor.
     */
    private Object doPostReadProcessing(Object ret, boolean chunked, int offset) {
        cdrStream.post_fast_read_value(chunked);
        if (readResolveClassDesc != null) {
            Object prev = ret;
            ret = readResolveClassDesc.readResolve(ret);
            // A replacement is stored at the value's offset so later indirections resolve to it
            // rather than to the raw object.
            if (ret != prev) {
                cdrStream.addToValueCache(offset, ret);
            }
        }
        return ret;
    }

    /**
     * Consumes every member of a level that has no local class.
     */
    private void skipFields(ValueMember[] valueMembers)
            throws InvalidClassException, StreamCorruptedException,
            ClassNotFoundException, IOException {
        ValueMember fieldDesc;
        for (int i = 0; i < valueMembers.length; i++) {
            fieldDesc = valueMembers[i];
            skipField(fieldDesc);
        }
    }

    /**
     * Reads one sender member and throws the value away; a suspended nested value is completed
     * here, with the enclosure cleared, since there is nothing to resume into.
     */
    private void skipField(ValueMember member) throws IOException,
            ClassNotFoundException {
        wrapper.setValueMember(member);
        if (wrapper.isPrimitive()) {
            skipPrimField(member);
        } else {
            Object fieldObj = readObjectField(wrapper);
            if (fieldObj == CDRInputStream.PENDING_READ) {
                boolean chunked = cdrStream.getPrevIsChunked();
                this.currentOffset = cdrStream.getValueIndirection();
                int offset2 = this.currentOffset;
                if (!pendingReadStack.isEmpty()) {
                    pendingReadStack.addRecursionBreak();
                }
                int sav = currentEnclose;
                currentEnclose = ENCLOSE_NONE;
                fieldObj = simpleReadObjectLoop(fieldObj);
                fieldObj = doPostReadProcessing(fieldObj, chunked, offset2);
                currentEnclose = sav;
            }
        }
    }

    /**
     * Reads and discards a primitive by TypeCode kind; kinds not listed read nothing.
     */
    private void skipPrimField(ValueMember member) {
        switch (member.type.kind().value()) {
        case TCKind._tk_boolean:
            orbStream.read_boolean();
            break;
        case TCKind._tk_char:
        // Both char kinds are consumed with read_wchar.
        case TCKind._tk_wchar:
            orbStream.read_wchar();
            break;
        case TCKind._tk_octet:
            orbStream.read_octet();
            break;
        case TCKind._tk_short:
            orbStream.read_short();
            break;
        case TCKind._tk_long:
            orbStream.read_long();
            break;
        case TCKind._tk_longlong:
            orbStream.read_longlong();
            break;
        case TCKind._tk_float:
            orbStream.read_float();
            break;
        case TCKind._tk_double:
            orbStream.read_double();
            break;
        }
    }

    /**
     * Reads a primitive from the stream and stores it by reflection, using the same Java to IDL
     * mapping as readPrimGetField.
     */
    private void inputPrimitiveField(Object obj, ObjectStreamField field)
            throws InvalidClassException {

        ReflectField reflectField = field.getReflectField();
        if (reflectField == null) {
            return;
        }

        try {
            switch (field.getTypeCode()) {

            case 'B':
                reflectField.setByte(obj, orbStream.read_octet());
                break;

            case 'C':
                reflectField.setChar(obj, orbStream.read_wchar());
                break;

            case 'D':
                reflectField.setDouble(obj, orbStream.read_double());
                break;

            case 'F':
                reflectField.setFloat(obj, orbStream.read_float());
                break;

            case 'I':
                reflectField.setInt(obj, orbStream.read_long());
                break;

            case 'J':
                reflectField.setLong(obj, orbStream.read_longlong());
                break;

            case 'S':
                reflectField.setShort(obj, orbStream.read_short());
                break;

            case 'Z':
                reflectField.setBoolean(obj, orbStream.read_boolean());
                break;

            default:
                throw new IllegalArgumentException(
                        "field is not a primitive");//$NON-NLS-1$
            }
        } catch (IllegalAccessException ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this, "inputPrimitiveField:2068", ex);//$NON-NLS-1$
            throw new InvalidClassException(field.getClazz().getName(),
                    "IllegalAccessException");//$NON-NLS-1$
        } catch (IllegalArgumentException ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this, "inputPrimitiveField:2077", ex);//$NON-NLS-1$
            System.out.println(ex);
            throw new InvalidClassException(field.getClazz().getName(),
                    "Assigning instance of class "//$NON-NLS-1$
                            + field.getType().getName() + " to field "//$NON-NLS-1$
                            + field.getField().getName());
        }
    }

    /**
     * Method to unmarshal an object that appears as a field of a data
     * structure.
     */
    private Object readObjectField(ClassDescription fieldDescription) {
        // Reads one non-primitive field by the category its description reports, testing value
        // type, remote interface, abstract interface, then any; a type in none of them raises
        // MARSHAL. On the CDR path value, abstract and any reads may return PENDING_READ.
        Class cls = fieldDescription.getType();

        if (fieldDescription.isValueType(cdrStream)) {
            return readValueType(cls);
        }

        if (fieldDescription.isRemoteInterface()) {

            return readRemoteInterface(cls, getStubClass(cls));
        }

        if (fieldDescription.isAbstractInterface(cdrStream)) {
            return readAbstractInterface(cls);
        }

        if (fieldDescription.isAny()) {
            return readAny();
        }

        String msg = "Unknown field type " + cls.getName();//$NON-NLS-1$
        throw new MARSHAL(
                msg,
                1229125815,
                CompletionStatus.COMPLETED_NO);
    }

    // ////////////////////////////////////////////////////
    // Method for all field readers.
    // ////////////////////////////////////////////////////

    private Object readValueType(Class cls) {
        // The portable path resolves indirections through marshalledObjectTable; the fast path may
        // return PENDING_READ.
        Object obj = null;
        if (cdrStream == null) {
            try {
                obj = orbStream.read_value(cls);
            } catch (org.omg.CORBA.portable.IndirectionException ex) {
                // The offset from the exception is the one addToCache used for the earlier object.
                Integer current = new Integer(ex.offset);
                obj = marshalledObjectTable.get(current);
            }
        } else {
            obj = cdrStream.fast_read_value(cls);
        }
        return obj;
    }

    /**
     * Same pattern for an any; the fast path uses fast_readAnyOpt.
     */
    private Object readAny() {
        Object obj = null;
        if (cdrStream == null) {
            try {
                obj = Util.readAny(orbStream);
            } catch (org.omg.CORBA.portable.IndirectionException ex) {
                Integer current = new Integer(ex.offset);
                obj = marshalledObjectTable.get(current);
            }
        } else {
            // Use Optimized call here
            obj = cdrStream.fast_readAnyOpt();
        }
        return obj;
    }

    private Object readAbstractInterface(Class cls) {
        Object obj = null;
        if (cdrStream == null) {
            try {
                obj = Utility.readAbstractAndNarrow(orbStream, cls);
            } catch (org.omg.CORBA.portable.IndirectionException ex) {
                Integer current = new Integer(ex.offset);
                obj = marshalledObjectTable.get(current);
            }
        } else {
            obj = cdrStream.fast_read_abstract_interface();
            // Narrows only a real object that is not already of the expected type; null and the
            // PENDING_READ marker pass through.
            if (((obj != null) && (obj != CDRInputStream.PENDING_READ) && !cls.isInstance(obj))) {
                obj = PortableRemoteObject.narrow(obj, cls);
            }
        }
        return obj;
    }

    private Object readRemoteInterface(Class cls, Class stubClass) {
        // Without a stub class the reference is read and narrowed through Utility.
        if (stubClass == null) {
            return Utility.readObjectAndNarrow(orbStream, cls);
        }
        return orbStream.read_Object(stubClass);
    }

    /**
     * This method obtains the stub class for the specified "type", or null if
     * it cannot be loaded.
     */
    private Class getStubClass(Class type) {
        // Builds the repository ID and codebase for type and asks Utility to load its stub,
        // preferring the CDR stream's class loader; a missing stub yields null instead of an
        // error.
        try {
            String codebase = Util.getCodebase(type);
            String repositoryID = RepositoryId.createForAnyType(type,
                    false, pv);

            ClassLoader cl = null;
            if (orbStream instanceof CDRInputStream)
                cl = ((CDRInputStream) orbStream).getClassLoader();

            return Utility.loadStubClass(repositoryID, codebase, type, cl);
        } catch (ClassNotFoundException cnfEx) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L,
                    this, "getStubClass:2190",//$NON-NLS-1$
                        cnfEx.toString());
            }
            return null;
        }
    }

    /**
     * Serializable and Externalizable classes use different constructors, picked by the flag.
     */
    private static Object allocateNewSerializableObject(Class cls)
            throws InvalidClassException {
        return allocateNewObject(cls, false);
    }

    private static Object allocateNewExternalizableObject(Class cls)
            throws InvalidClassException {
        return allocateNewObject(cls, true);
    }

    /**
     * Looks up the constructor used to instantiate the class during
     * deserialization.
     *
     * @param clz
     *            The class to find the correct constructor for.
     * @param isExternalizable
     *            True for the constructor of an Externalizable class.
     * @throws java.io.InvalidClassException
     *
     */

    private static Constructor findConstructor(Class clz, boolean isExternalizable)
                throws InvalidClassException {
        // Runs the reflective lookup privileged; any failure inside is rethrown as
        // InvalidClassException with the underlying cause.
        Constructor result;

        final Class clazz = clz;

        try {
            // priv in doPrivileged
            result = (Constructor) AccessController.doPrivileged
                (new FindConstructorAction(clz, isExternalizable));
        } catch (java.security.PrivilegedActionException pae)
        {
            InvalidClassException ice = new InvalidClassException
                (clazz.getName(), pae.getMessage() );
            ice.initCause(pae.getCause());
            ORBRas.orbTrcLogger.exception(4104L,
                thisClassName, "findConstructor:2248", ice);//$NON-NLS-1$
            throw ice;
        }

        return result;
    }

    private static Object allocateNewObject(final Class clazz, boolean externalize)
                throws InvalidClassException {
        Object o = classToCtorCache.get(clazz);
        // When the cache hands back a future entry, it is filled under the entry's lock, so
        // concurrent first lookups of a class search for the constructor once and share the
        // result.
        if(o instanceof Cache.FutureEntry) {
            final Cache.FutureEntry e = (Cache.FutureEntry) o;
            synchronized (e) {
                o = e.get();
                if (null == o) {
                    o = e.get(findConstructor(clazz, externalize));
                }
            }
        }

        return allocateNewObject((Constructor)o);
    }

    private static boolean ibmJVMTidyUp() {
        return true;
    }


    /**
     * Invokes the constructor with no arguments; any exception, including one thrown by the
     * constructor, becomes InvalidClassException.
     */
    private static Object allocateNewObject(Constructor _constructor)
            throws InvalidClassException {
        try {
            return _constructor.newInstance((Object[])null);
        } catch (Exception e) {
            ORBRas.orbTrcLogger.trace(4104L,
                thisClassName, "allocateNewObject:2290", _constructor.getName(), e);//$NON-NLS-1$
            InvalidClassException ice = new InvalidClassException(_constructor.getName(), e.getMessage());
            ice.initCause(e);
            throw ice;
        }
    }

    /**
     * Looks up a declared method under doPrivileged and unwraps the NoSuchMethodException.
     */
    private static Method getDeclaredMethod(final Class clz, final String name,
        final Class[] parameterTypes) throws NoSuchMethodException {
            try {
                return (Method) AccessController
                        .doPrivileged(new PrivilegedExceptionAction() {

                            public Object run()
                                    throws java.lang.NoSuchMethodException {
                                return clz
                                        .getDeclaredMethod(name, parameterTypes);
                            }
                        });
            } catch (PrivilegedActionException ex) {
                throw (NoSuchMethodException) ex.getCause();
            }
        }

    /**
     * Does nothing for null or an object that is already accessible; otherwise grants access
     * inside doPrivileged.
     */
    private static void setAccessible(final AccessibleObject object) {
        if (object == null) {
            return;
        }
        if (object.isAccessible()) {
            return;
        }
        AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                object.setAccessible(true);
                return null;
            }
        });
    }

    /**
     * Called first by each DataInput read, so the version-2 value is opened lazily by the first
     * custom read; NONE and END pass through unchanged.
     */
    private void startEnclosure() {
        if (currentEnclose == ENCLOSE_START) {
            vStream.start_value();
            currentEnclose = ENCLOSE_END;
        } else if (currentEnclose == ENCLOSE_EMPTY) {
            // This minor code is the one the read methods turn into -1, EOFException or
            // OptionalDataException.
            throw new MARSHAL("No custom marshaled data present", 1330446344, //$NON-NLS-1$
                    CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * If no custom read happened, start_value is called now so end_value has a matching start;
     * EMPTY and NONE need nothing.
     */
    private void endEnclosure() {
        if (currentEnclose == ENCLOSE_START) { // we never called startEnclosure
            startEnclosure();
        }

        if (currentEnclose == ENCLOSE_END) {
            vStream.end_value();
        }
    }

    /**
     * OptionalDataException has no public constructor, so one is made privileged through the JDK's
     * serialization reflection factory; eof marks end of custom data.
     */
    private static OptionalDataException getOptionalDataException(
            final boolean eof) {
        try {
            return (OptionalDataException) AccessController.doPrivileged
                    (new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return sun.reflect.ReflectionFactory.getReflectionFactory()
                            .newOptionalDataExceptionForSerialization(eof);
                }
            });
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L,
                    thisClassName, "getOptionalDataException:2421", e); //$NON-NLS-1$
        }
        // should not reach here if sun sdk exists in jvm
        return null;
    }

    /**
     * Array-backed stack of reusable PendingRead entries. size is the live count, and maxDepth is
     * the high-water mark since the last reset, which bounds the slots reset must clear.
     */
    private class PendingReadStack {
        private static final int INIT_SIZE = 8;
        private PendingRead[] pendingReads = new PendingRead[INIT_SIZE];
        private int size = 0;
        private int maxDepth = 0;

        /**
         * Drops references in every slot that was used, shrinks back to the initial capacity if
         * the stack grew, and empties it.
         */
        protected void reset() {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L,
                        this, "reset:2476", //$NON-NLS-1$
                        "max recursion was " + maxDepth);//$NON-NLS-1$
            }
            for (int i = 0; i < maxDepth; i++) {
                pendingReads[i].reset();
            }
            if (maxDepth > INIT_SIZE) {
                pendingReads = (PendingRead[]) ExtendedSystem
                        .resizeArray(INIT_SIZE, pendingReads, 0, INIT_SIZE);
            }
            size = 0;
            maxDepth = 0;
        }

        protected boolean isEmpty() {
            return (size == 0);
        }

        /**
         * A break carries no data; reset clears any object left in the reused slot.
         */
        protected void addRecursionBreak() {
            PendingRead pr = createPendingRead();
            pr.reset();
            pr.type = PendingRead.RECURSION_BREAK;
        }

        protected void addSubclass(Object obj, ObjectStreamClass clsDesc, FullValueDescription md) {
            PendingRead pr = createPendingRead();
            pr.type = PendingRead.SUBCLASS;
            pr.obj = obj;
            pr.classDesc = clsDesc;
            pr.fvd = md;
        }

        protected void addBeginFields(Object obj, ObjectStreamClass clsDesc, FullValueDescription md) {
            PendingRead pr = createPendingRead();
            pr.type = PendingRead.BEGIN_FIELDS;
            pr.obj = obj;
            pr.classDesc = clsDesc;
            pr.fvd = md;
        }

        /**
         * This form leaves fvdIndex untouched, since fvdIndex is read only when fvd is set.
         */
        protected void addResumeFields(Object obj, ObjectStreamClass clsDesc, int fieldsIndex, boolean chunked, int _offset) {
            PendingRead pr = createPendingRead();
            pr.type = PendingRead.RESUME_FIELDS;
            pr.obj = obj;
            pr.classDesc = clsDesc;
            pr.index = fieldsIndex;
            pr.fvd = null;
            pr.isChunked = chunked;
            pr.offset = _offset;
        }

        protected void addResumeFields(Object obj, ObjectStreamClass clsDesc, int fieldsIndex, FullValueDescription md, int fvdIndex, boolean chunked, int _offset) {
            PendingRead pr = createPendingRead();
            pr.type = PendingRead.RESUME_FIELDS;
            pr.obj = obj;
            pr.classDesc = clsDesc;
            pr.index = fieldsIndex;
            pr.fvd = md;
            pr.fvdIndex = (short)fvdIndex;
            pr.isChunked = chunked;
            pr.offset = _offset;
        }

        /**
         * obj is null and index is the remaining count when elements are being discarded.
         */
        protected void addResumeArray(Object obj, ObjectStreamClass clsDesc, int fieldsIndex, boolean chunked, int _offset) {
            PendingRead pr = createPendingRead();
            pr.type = PendingRead.RESUME_ARRAY;
            pr.obj = obj;
            pr.classDesc = clsDesc;
            pr.index = fieldsIndex;
            pr.fvd = null;
            pr.isChunked = chunked;
            pr.offset = _offset;
        }

        /**
         * Growth is the smaller of doubling and adding 50, giving 8, 16, 32, 64, 114, 164 and so
         * on; slots are allocated once and reused.
         */
        private PendingRead createPendingRead() {
            if (size == pendingReads.length) {
                int oldLen = pendingReads.length;
                int newLen = Math.min(oldLen * 2, oldLen + 50);
                pendingReads = (PendingRead[]) ExtendedSystem
                        .resizeArray(newLen, pendingReads, 0, oldLen);
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L,
                            this,
                            "createPendingRead:2599",//$NON-NLS-1$
                            "grew from " + oldLen + " to " + newLen);//$NON-NLS-1$//$NON-NLS-2$
                }
            }
            PendingRead pr = pendingReads[size];
            if (pr == null) {
                pr = new PendingRead();
                pendingReads[size] = pr;
            }
            size++;
            if (size > maxDepth) {
                maxDepth = size;
            }
            return pr;
        }

        /**
         * The popped entry stays in its slot and is overwritten by the next push.
         */
        protected PendingRead getNextPendingRead() {
            return (size == 0) ? null
                    : pendingReads[--size];
        }
    }

    /**
     * A registered validation with its priority; instances also serve as the comparator for
     * sorting the callback list.
     */
    private class ObjectValidation implements java.util.Comparator {
        int priority;
        ObjectInputValidation obj;

        public ObjectValidation(ObjectInputValidation _obj, int _prio) {
            obj = _obj;
            priority = _prio;
        }

        /**
         * Orders higher priority before lower; equal priorities compare as 0.
         */
        public int compare(Object first, Object second) {
            ObjectValidation v1 = (ObjectValidation) first;
            ObjectValidation v2 = (ObjectValidation) second;

            if (v1.priority == v2.priority) {
                return 0;
            }
            if (v1.priority < v2.priority) {
                return 1;
            }
            return -1;
        }

        /**
         * Equality and hash use only the priority.
         */
        public boolean equals(Object obj) {
            if ((obj == null) || (obj instanceof ObjectValidation == false)) {
                return false;
            }
            return (priority == ((ObjectValidation) obj).priority);
        }

        public int hashCode() {
            return priority;
        }
    }

    /**
     * One unit of suspended work; which fields matter depends on type.
     */
    private class PendingRead {
        protected static final byte RECURSION_BREAK = 0;
        protected static final byte SUBCLASS = 1;
        protected static final byte BEGIN_FIELDS = 2;
        protected static final byte RESUME_FIELDS = 3;
        protected static final byte RESUME_ARRAY = 4;

        protected byte type;
        protected Object obj;
        protected ObjectStreamClass classDesc;
        /**
         * RESUME_FIELDS: local field slot; RESUME_ARRAY: element index, or remaining count when
         * discarding.
         */
        protected int index;
        protected FullValueDescription fvd;
        /**
         * RESUME_FIELDS with an FVD: position in the sender's member list.
         */
        protected short fvdIndex;
        /**
         * Chunked flag and stream offset of the suspended nested value, passed to
         * doPostReadProcessing when it completes.
         */
        protected boolean isChunked;
        protected int offset;

        protected boolean isRecursionBreak() {
            return (type == RECURSION_BREAK);
        }

        protected boolean isSubclass() {
            return (type == SUBCLASS);
        }

        protected boolean isBeginFields() {
            return (type == BEGIN_FIELDS);
        }

        protected boolean isResumeFields() {
            return (type == RESUME_FIELDS);
        }

        protected boolean isResumeArray() {
            return (type == RESUME_ARRAY);
        }

        /**
         * Clears references only; type and the numeric fields are overwritten by the next push.
         */
        protected void reset() {
            obj = null;
            classDesc = null;
            fvd = null;
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError, which fails static initialization.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Privileged action that asks ObjectStreamClass for the constructor to use, through the
     * reflective handles from the static initializer.
     */
    private static final class FindConstructorAction implements java.security.PrivilegedExceptionAction {
        private final Class clz;
        private final boolean isExternalizable;

        public FindConstructorAction(Class clz, boolean isExternalizable) {
            this.clz = clz;
            this.isExternalizable = isExternalizable;
        }

        /**
         * The static methods are invoked with a null target and the class as argument.
         */
        public Object run() throws IllegalAccessException,
                InstantiationException, InvocationTargetException {
            if (isExternalizable) {
                return (Constructor) methodGetExternalizableConstructor.invoke(
                        null, clz);
            } else {
                return (Constructor) methodGetSerializableConstructor.invoke(
                        null, clz);
            }
        }
    }
}
