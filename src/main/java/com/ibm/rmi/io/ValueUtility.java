package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

import org.omg.CORBA.AttributeDescription;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.Initializer;
import org.omg.CORBA.ORB;
import org.omg.CORBA.OperationDescription;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA._IDLTypeStub;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Builds TypeCodes and value descriptions
 * for RMI-IIOP classes.
 */
public class ValueUtility
{
    // Trace messages
    private static final java.lang.String thisClassName = "com.ibm.rmi.io.ValueUtility";

    // Constant
    public static final short PRIVATE_MEMBER = (short)0 ;
    /**
     * Values stored in ValueMember.access: 1 for public fields, 0 for all others.
     */
    public static final short PUBLIC_MEMBER  = (short)1 ;

    private static ORB orb = null;

    /**
     * Indexed by TCKind value 0 to 32. For example, tk_long (3) gives "I" and tk_ulonglong (24)
     * gives "J". Unsigned kinds share the signed Java code. Kinds with no Java primitive give
     * null.
     */
    private static final java.lang.String[] primitiveConstants = {
            null,          // null = 0
            null,          // void = 1
            "S",           // Short = 2
            "I",           // Long = 3
            "S",           // Ushort = 4
            "I",           // ULong = 5
            "F",           // Float = 6
            "D",           // Double=7
            "Z",           // Boolean=8
            "C",           // Char=9
            "B",           // Octet=10
            null,          //  ANY=11
            null,          //  TypeCode=12
            null,          //  Principal=13
            null,          //  ObjectReference=14
            null,          //  Struct=15
            null,          //  Union=16
            null,          //  Enum=17
            null,          //  String=18
            null,          //  Sequence=19
            null,          //  Array=20
            null,          //  Alias=21
            null,          //  Except=22
            "J",           //  LongLong=23
            "J",           // ULongLong=24
            "D",           // LongDouble=25
            "C",           // WChar=26
            null, // WString=27
            null, //Fixed=28
            null,          //  Value=29
            null,          //  ValueBox = 30
            null,          //  Native = 31
            null           //  AbstractInterface = 32
            } ;

    /**
     * Indexed by TCKind value, like primitiveConstants. objectClass has no initializer of its own,
     * so the value loaded here during static initialization is kept.
     */
    private static final java.lang.Class[] primitiveTypes =
            {
            null,
            null,
            short.class,       //  short
            int.class,         //  long
            short.class,       //  ushort (unsigned)
            int.class,         //  ulong (unsigned)
            float.class,
            double.class,
            boolean.class,
            char.class,
            byte.class,
            ValueUtility.objectClass==null?(ValueUtility.objectClass= classForName("java.lang.Object")):ValueUtility.objectClass,                  // ANY=11
            null,                // TYPECODE  =12
            null,                // PRINCIPAL  = 13
            ValueUtility.objectClass==null?(ValueUtility.objectClass= classForName("java.lang.Object")): ValueUtility.objectClass,              // OBJECT_REF = 14
            null,                // STRUCT = 15
            null,                // UNION = 16
            null,                // ENUM = 17
            null,                // STRING  = 18
            null,                // SEQUENCE = 19
            null,                // ARRAY = 20
            ValueUtility.objectClass==null?(ValueUtility.objectClass= classForName("java.lang.Object")): ValueUtility.objectClass,              // ALIAS = 21
            null,                // EXCEPT = 22
            long.class,        // LONGLONG= 23
            long.class,        // ULONGLONG=24
            double.class,      // LONGDOUBLE  = 25
            char.class,        // WCHAR   = 26
            null,                // WSTRING   = 27
            null,                // FIXED   = 28
            ValueUtility.objectClass == null?(ValueUtility.objectClass= classForName("java.lang.Object")):ValueUtility.objectClass,              // VALUE  = 29
            ValueUtility.objectClass == null?(ValueUtility.objectClass= classForName("java.lang.Object")):ValueUtility.objectClass,              // VALUE_BOX  = 30
            null,                // NATIVE  = 31
            ValueUtility.objectClass == null? (ValueUtility.objectClass = classForName("java.lang.Object")):ValueUtility.objectClass,              // ABSTRACT_INTERFACE = 32
            };

    private static java.util.Map classToTypeCodeCache = Collections.synchronizedMap(new WeakHashMap(16));
    private static java.util.HashMap orbCache = new HashMap(4);

    /**
     * Shared empty arrays for the reflective lookup and call of type().
     */
    private static final Class [] kNoParamTypes = new Class[0];
    private static final Object[] kNoArgs = new Object[0];

    /**
     * Get the signature string for a field. The input
     * is an IDL field. For IDL primitive types, the analogous
     * java primitive short code is returned.
     * <br>Input tk_long returns "I"
     * <br>For an input which is a remote object, the repository id is the input.
     * <br>   Return the signature for that class from the repository id.
     * <br>For a abstract interface, the input is the repository id.
     * <br>   Return the signature for that class from the repository id.
     * @param    member    A ValueMember object
     *
     * @return   the signature string for the member field.
     */
    public static java.lang.String getSignature(
                                                org.omg.CORBA.ValueMember member
                                               ) throws ClassNotFoundException
    {

        java.lang.String ret = null;
        int tcKind = member.type.kind().value();
        switch (tcKind)
            {
            case TCKind._tk_any:
            case TCKind._tk_objref:
            case TCKind._tk_alias:
            case TCKind._tk_value:
            case TCKind._tk_value_box:
            case TCKind._tk_abstract_interface:
                // The class is found from the member's repository id, not from its TypeCode.
                RepositoryId rid = RepositoryId.cache.getId(member.id);
                Class classx = rid.getClassFromType();
                ret = ObjectStreamClass.getSignature( classx );
                break;
            default:
                // Kinds not listed above, such as tk_string or tk_struct, return null. A kind
                // value above 32 throws ArrayIndexOutOfBoundsException.
                ret = primitiveConstants[tcKind];
                break;
            }
        return ret;
    }

    /**
     * Get the Class for a FREE-FORM ValueMember.
     *
     * @param    member    A ValueMember object
     *
     * @return   the Class represented by type of the member field.
     */
    public static java.lang.Class getType(
                                          org.omg.CORBA.ValueMember member
                                         )
    {
        // Primitive kinds give the Java primitive class. Any, object reference, alias, value,
        // value box and abstract interface give Object. Every other kind gives null.
        return primitiveTypes[member.type.kind().value()];
    }

    public static FullValueDescription translate(
                                                 ObjectStreamClass osc
                                                ,PartnerVersion partnerVersion
                                                )
    {

        // Created on first use and kept for all later calls. Member and type TypeCodes from
        // translate all come from this ORB.
        if ( null == orb ) {
            orb = ORB.init();
        }

        FullValueDescription value = new FullValueDescription();

        RepositoryId rid =
                RepositoryId.cache.getId(RepositoryId.createForAnyType(osc.forClass(), false, partnerVersion));

        value.name = rid.getUnqualifiedName();
        value.id = RepositoryId.createForJavaType( osc.forClass() );

        // The abstract flag, like the other repository ids here, depends on the partner version.
        value.is_abstract = osc.isAbstractInterface(partnerVersion);
        value.is_custom = osc.isCustomMarshaled();
        value.defined_in = rid.getDefinedInId();
        value.version = rid.getSerialVersionUID();
        // Without an explicit serial version UID, the version string is used minus its first
        // character.
        if( value.version == null )
            value.version  = rid.getVersionString().substring(1);

        value.operations = new OperationDescription[0];
        value.attributes = new AttributeDescription[0];
        // false lists all serializable fields, including inherited ones.
        value.members = getMembers(orb, osc, false, partnerVersion);
        value.initializers = new Initializer[0];

        // supported_interfaces;
        // Contains all the interfaces directly implemented by the class.

        Class[] allInterfaces = osc.forClass().getInterfaces();
        // Counts the interfaces that are not Remote or not public. The loop below must test the
        // same condition, or counter would overrun abstract_base_values.
        int numConcreteInterfaces = 0;

        // Every directly implemented interface is listed here, whatever its kind.
        value.supported_interfaces = new String[allInterfaces.length];
        for (int i=0; i < allInterfaces.length; ++i) {
            value.supported_interfaces[i] =
               RepositoryId.createForAnyType(allInterfaces[i], false, partnerVersion);
            if ( !((remoteClass==null? (remoteClass=classForName("java.rmi.Remote")) : remoteClass)).isAssignableFrom(allInterfaces[i]) ||
                !Modifier.isPublic(allInterfaces[i].getModifiers()) )
                numConcreteInterfaces++;
        }

        // abstract_base_values
        // allInterfaces values which are not Remote or not public
        value.abstract_base_values = new String[numConcreteInterfaces];
        for (int i=0, counter = 0; i < allInterfaces.length; ++i) {

            if ( !((remoteClass==null?(remoteClass=classForName("java.rmi.Remote")):remoteClass)).isAssignableFrom(allInterfaces[i]) ||
                !Modifier.isPublic(allInterfaces[i].getModifiers()) ) {

                value.abstract_base_values[counter++] =
                    RepositoryId.createForAnyType(allInterfaces[i], false, partnerVersion);
            }
        }

        value.is_truncatable = false;

        Class superClass = osc.forClass().getSuperclass();
        // The base value is named only when the superclass is Serializable. Otherwise it is the
        // empty string.
        if ( null !=superClass &&  ((serializableClass==null? (serializableClass=classForName("java.io.Serializable")):serializableClass)).isAssignableFrom(superClass))
            value.base_value = RepositoryId.createForJavaType( superClass, false, partnerVersion );
        else
            value.base_value = "";

        // Served from the class-to-TypeCode cache when already built.
        value.type = getTypeCode(orb, osc.forClass(), partnerVersion);
        return value;
    }

    private static ValueMember[] getMembers (   ORB orb,
                                                ObjectStreamClass osc,
                                                boolean local,
                                                PartnerVersion partnerVersion
                                            )
    {
        ObjectStreamField[] fields = null;
        // true lists only the fields declared by this class. This form is used for value TypeCodes
        // whose parent TypeCode holds the inherited fields. false lists every serializable field.
        if ( local ) {
            fields = osc.getLocalFields(  ) ;
        } else {
            fields = osc.getFields();
        }
        int len = fields.length;
        ValueMember[] members = new ValueMember[len];
        for (int i=0; i<len; ++i) {
            // This repository id is used only for defined_in. For reference types, members[i].id
            // is replaced in the default case below.
            RepositoryId rid = RepositoryId.cache.getId(RepositoryId.createForJavaType(fields[i].getClazz(), false, partnerVersion));
            members[i] = new ValueMember();
            members[i].name = fields[i].getName();
            members[i].id = RepositoryId.createForJavaType(fields[i].getClazz(), false, partnerVersion);
            members[i].defined_in = rid.getDefinedInId();
            members[i].version = "1.0";
            members[i].type_def = new _IDLTypeStub();

            // A field with no reflective Field behind it is reported as private.
            if (fields[i].getField() == null ) {
                members[i].access = PRIVATE_MEMBER ;
            } else
                    if (Modifier.isPublic(fields[i].getField().getModifiers())) {
                        members[i].access = PUBLIC_MEMBER ;
                    } else {
                        members[i].access = PRIVATE_MEMBER ;
                    }
            switch (fields[i].getTypeCode()) {  //type code of the member
            case 'B' :
                members[i].type = orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_octet); break;
            case 'C' :
                // With no partner version, char fields map to tk_wchar. Otherwise
                // PartnerVersionUtil.useWChar, given the partner's major and minor version, picks
                // the kind.
                if (partnerVersion != null &&
                    !PartnerVersionUtil.useWChar(partnerVersion.getPartnerMajor(), partnerVersion.getPartnerMinor()))
                    members[i].type = orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_char);
                else
                    members[i].type = orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_wchar);
                break;
            case 'D' :
                members[i].type = orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_double); break;
            case 'F' :
                members[i].type = orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_float); break;
            case 'I' :
                members[i].type = orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_long); break;
            case 'J' :
                members[i].type = orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_longlong); break;
            case 'S' :
                members[i].type = orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_short); break;
            case 'Z' :
                members[i].type = orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_boolean); break;
            // References, arrays and any other code get a full TypeCode. Their id is rebuilt with
            // createForAnyType from the field's type.
            case 'L' :          // references:
            case '[' :          //  String  and   TypeCode
            default  :
                members[i].type =
                    getTypeCode(orb, fields[i].getClazz(), partnerVersion);
                members[i].id =
                    RepositoryId.createForAnyType(fields[i].getType(), false, partnerVersion);
                break;
            }
        }
        return members;
    }

    /**
     * Synchronized because orbCache is a plain HashMap that is read and filled here.
     */
    private synchronized static Hashtable getCache(ORB orb) {
        Hashtable table = (Hashtable) orbCache.get(orb);
        if (table == null) {
            table = new Hashtable(16);
            orbCache.put(orb, table);
        }
        return table;
    }

    public static org.omg.CORBA.TypeCode getTypeCode(ORB orb, java.lang.Object object) {
        return getTypeCode(orb, object, null);
    }

    public static org.omg.CORBA.TypeCode getTypeCode(ORB orb, java.lang.Object object, PartnerVersion partnerVersion) {
        java.lang.Class clazz = object.getClass();
        // Instances of com.ibm.rmi.corba.ORB share one weak-keyed cache. Any other ORB gets its own
        // table, so TypeCodes made by one such ORB are never returned for another.
        Map cache = (orb instanceof com.ibm.rmi.corba.ORB)? classToTypeCodeCache : getCache(orb);
        org.omg.CORBA.TypeCode result = (org.omg.CORBA.TypeCode) cache.get( clazz );
        if (result != null) {
            return result;
        }

        if(object instanceof org.omg.CORBA.Object) {
            java.lang.String[] ids;

            // A DynamicStub answers with the ids of the stub it wraps. The first id is taken as
            // the interface repository id.
            if (object instanceof DynamicStub)
                ids = ((DynamicStub)object).getStub()._ids();
            else
                ids = ((ObjectImpl)object)._ids();

            // Stub has correct repositoryID in its type ids so use it.
            // The object name in the typecode is passed as an empty string.
            org.omg.CORBA.TypeCode temp = orb.create_interface_tc( ids[0] , "" );
            // Cached by the object's runtime class, so later lookups for any instance of that
            // class skip the stub.
            cache.put( clazz, temp );

            return temp;
        } else if (object instanceof Serializable ) {
            return createTypeCodeForClass( orb, clazz, cache ,partnerVersion);
        } else {
            // This call throws, so nothing non-Serializable is ever cached.
            Utility.throwNotSerializableForCorba(clazz.getName());
        }
        // Should never happen - throwNotSerializableForCorba always throws,
        // but the compiler can't resolve that.
        throw new INTERNAL("reached unreachable path!", 1229125047, CompletionStatus.COMPLETED_MAYBE);
    }

    public static org.omg.CORBA.TypeCode getTypeCode(ORB orb, java.lang.Class clazz) {
        return getTypeCode(orb, clazz, null);
    }

    public static org.omg.CORBA.TypeCode getTypeCode(ORB orb, java.lang.Class clazz, PartnerVersion partnerVersion) {
        Map cache = (orb instanceof com.ibm.rmi.corba.ORB)? classToTypeCodeCache : getCache(orb);
        org.omg.CORBA.TypeCode result = (org.omg.CORBA.TypeCode) cache.get( clazz );
        if (result != null ) {
            return result;
        }

        // Compute typecode for the class.
        // A CORBA object class gets an interface typecode; everything else
        // is handled by createTypeCodeForClass.

        if((corbaObjectClass==null?(corbaObjectClass=classForName("org.omg.CORBA.Object")):corbaObjectClass).isAssignableFrom(clazz)) {// INCLUDE: Object is a corba stub
            org.omg.CORBA.TypeCode temp = orb.create_interface_tc(
              RepositoryId.createForAnyType(clazz, false, partnerVersion), "");
            cache.put( clazz, temp );

            return temp;
        } else {
            return createTypeCodeForClass( orb, clazz, cache , partnerVersion);
        }
    }

    /**
     * The order of the checks matters. Remote interfaces, arrays, String, Any and IDLEntity are
     * all tested before the abstract interface and value type case.
     */
    private static org.omg.CORBA.TypeCode createTypeCodeForClass(ORB orb,
        Class clazz, Map cache, PartnerVersion partnerVersion) {

        TypeCode result = null;

        // Look up the OSC for the class
        ObjectStreamClass objectStreamClass = ObjectStreamClass.lookup(clazz);

        // Check to see if it is a nested remote interface of some sort
        if (objectStreamClass.isRemoteInterface()) {
            result = orb.create_interface_tc(
               RepositoryId.createForJavaType(clazz, false, partnerVersion),
               ""
            );
        } else if (clazz.isArray()) {
            // Create an anonymous sequence type of the base, then create
            // a Value and mark it as a box of/for that sequence.
            Class baseType = clazz.getComponentType();
            TypeCode baseTc;
            if (baseType.isPrimitive()) {
                // Primitive components map directly. Here char becomes tk_wchar whatever the
                // partner version.
                baseTc = getPrimitiveTypeCodeForClass( orb, baseType );
            } else {
                // The two-argument overload is used, so the component TypeCode is built with a
                // null partner version.
                baseTc = getTypeCode( orb, baseType );
            }
            // A bound of 0 makes the sequence unbounded. The value box and the sequence carry the
            // same repository id.
            TypeCode seqTc = orb.create_sequence_tc( 0 , baseTc);
            // WARNING: There can be multiple typecodes for
            // anonymous types - it's only the fully scoped ID that must
            // match - we don't have this info, so we're gonna use the
            // same id on both the sequence and its box.  We don't expect
            // folks to do a lookup_id on this RepositoryID.
            result = orb.create_value_box_tc(
               RepositoryId.createForJavaType(clazz, false, partnerVersion),
               "",
               seqTc
            );

        } else if (clazz == (stringClass==null?(stringClass=classForName("java.lang.String")):stringClass)) {

            // java.lang.String is a "special case" - it is mapped
            // as a value box of CORBA type "wstring".
            TypeCode baseTc = orb.create_wstring_tc( 0 );
            result = orb.create_value_box_tc(
               RepositoryId.createForJavaType(clazz, false, partnerVersion),
               "",
               baseTc
            );
        } else if( objectStreamClass.isAny( )) {
            // MAP ANY as an Alias for CORBA.Any
            result = orb.create_alias_tc(
               RepositoryId.createForJavaType(clazz, false, partnerVersion),
               "",
                orb.get_primitive_tc(TCKind.tk_any)
            );

            // Check if the class is suported by its helper
        } else if ((idlEntityClass==null?(idlEntityClass=classForName("org.omg.CORBA.portable.IDLEntity")):idlEntityClass).isAssignableFrom(clazz)) {
            result = getTypeFromHelper( orb, clazz, partnerVersion );
        } else {

            // Not a remote interface, not an array, not a String,
            // not an Any and not an IDLEntity: either an abstract
            // interface or a value type.

            String repId = RepositoryId.createForJavaType(clazz, false, partnerVersion);

            // Whether a class counts as an abstract interface depends on the partner version.
            if (objectStreamClass.isAbstractInterface(partnerVersion)) {
                result = orb.create_abstract_interface_tc(repId, "");
            } else {
                // createValueTC caches the completed typecode itself
                return ValueUtilityLock.createValueTC( orb, clazz, repId, objectStreamClass,
                    cache ,partnerVersion);
            }
        }
        // Cached here for every branch except value types, which createValueTC caches under its
        // lock.
        cache.put(clazz, result);
        return result;
    }

    /*
     * Determines the appropriate TypeCode for a given primitive class.
     * @return Returns the appropriate typecode for a given primitive class.
     */
    private static TypeCode getPrimitiveTypeCodeForClass(
            ORB orb, Class clazz) {

        if (clazz==java.lang.Integer.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_long);
        } else if(clazz==java.lang.Byte.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_octet);
        } else if(clazz==java.lang.Long.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_longlong);
        } else if(clazz==java.lang.Float.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_float);
        } else if(clazz==java.lang.Double.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_double);
        } else if(clazz==java.lang.Short.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_short);
        } else if(clazz==java.lang.Character.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_wchar);
        } else if(clazz==java.lang.Boolean.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_boolean);
        }

        // At this point we have a problem:

        throw new INTERNAL("Class is not primitive type", 1229125020, CompletionStatus.COMPLETED_NO);

    }

    /**
     * Builds a value box around the TypeCode returned by the static type() method of "<class
     * name>Helper". The helper class is loaded through the class's own loader.
     */
    private static org.omg.CORBA.TypeCode getTypeFromHelper(
        ORB orb, final Class clazz, PartnerVersion partnerVersion) {
        // Box the typecode returned by the type() method of the class's
        // IDL-generated helper; if that fails, fall back to a ValueBase typecode.
        try {
            Class classHelper = Utility.loadClassForClass(clazz.getName() + "Helper", null,clazz.getClassLoader(), clazz, clazz.getClassLoader());
            Method method = (Method) AccessController
                    .doPrivileged(new PrivilegedExceptionAction() {
                        public Object run()
                                           throws NoSuchMethodException {
                            return classHelper.getMethod("type",ValueUtility.kNoParamTypes);
                        }
                    });
            org.omg.CORBA.TypeCode result = (org.omg.CORBA.TypeCode)method.invoke(null, ValueUtility.kNoArgs);
            result = orb.create_value_box_tc( RepositoryId.createForJavaType(clazz, false, partnerVersion) , "", result );
            return result;
        } catch (ClassNotFoundException classnotfoundexception) {
            ORBRas.orbTrcLogger.exception(4104L,
                                          thisClassName,
                                          "getTypeCodeFromHelper:601",
                                          classnotfoundexception);
        } catch (PrivilegedActionException privilegedactionexception){
            ORBRas.orbTrcLogger.exception(4104L,
                                          thisClassName,
                                          "getTypeCodeFromHelper:605",
                                          privilegedactionexception.getException());
        }
        catch (InvocationTargetException invocationtargetexception) {
            Throwable throwable = invocationtargetexception.getTargetException();
            // ThreadDeath is rethrown. Any other failure inside type() is logged and leads to the
            // ValueBase fallback.
            if (throwable instanceof ThreadDeath)
                    throw (ThreadDeath)throwable;
            if (throwable instanceof Exception)
                  ORBRas.orbTrcLogger.exception(4104L,
                                              thisClassName,
                                              "getTypeCodeFromHelper:613",
                                              (Exception)throwable);
               else
               ORBRas.orbTrcLogger.trace(4104L,
                                         thisClassName,
                                         "getTypeCodeFromHelper:617",
                                         throwable.getMessage(),
                                         throwable);
        }
        catch (IllegalAccessException illegalaccessException){
            ORBRas.orbTrcLogger.exception(4104L,
                                          thisClassName,
                                          "getTypeCodeFromHelper:621",
                                          illegalaccessException);
        }
        // The fallback is a ValueBase value TypeCode with modifier 0, a tk_null base and no
        // members.
        return orb.create_value_tc("IDL:omg.org/CORBA/ValueBase:1.0", "", (short)0,
                                   orb.get_primitive_tc(TCKind.tk_null), new ValueMember[0]);
    }


    static java.lang.Class remoteClass;
    static java.lang.Class serializableClass;

    static java.lang.Class corbaObjectClass;
    static java.lang.Class stringClass;

    static Class objectClass;
    static java.lang.Class classClass;


    static Class idlEntityClass;

    // for replacement typecodes
    static java.lang.Class classDescClass;


    /*****************************************************
     * This helper class performs the coordination necessary to ensure that two threads can
     * not simulataneously try to create the same recursive value TypeCode.
     * The class of the recursive type is used as the key for the lock.
     ********************************************************/
    private static class ValueUtilityLock
    {
        // Static pool of active locks
        private static java.util.Map inProgress = new HashMap(16);
        private boolean recursive = false;
        private int count = 0;


        /**
         * Reference-counted: every caller for the same class shares one lock object while any of
         * them is active.
         */
        private static synchronized ValueUtilityLock getLock(java.lang.Class clazz) {
            ValueUtilityLock ret = (ValueUtilityLock) inProgress.get(clazz);
            if (ret == null) {
                ret = new ValueUtilityLock();
                inProgress.put(clazz, ret);
            }
            ret.count++; //ref count of threads interested in that class
            return ret;
        }


        private static synchronized void releaseLock(java.lang.Class clazz, ValueUtilityLock lock) {
            // The entry is removed only when the last interested thread leaves. A thread that
            // arrives later still finds the same lock.
            if(--lock.count == 0)
            inProgress.remove(clazz);
        }

        public static synchronized org.omg.CORBA.TypeCode createValueTC(ORB orb, java.lang.Class clazz,
            String  id, ObjectStreamClass objectStreamClass, Map cache, PartnerVersion partnerVersion)
        {
            ValueUtilityLock lock = getLock(clazz);
            try {
                return lock.createTC( orb, clazz, id, objectStreamClass, cache, partnerVersion );
            } finally {
                releaseLock(clazz, lock);
            }
        }

        /**
         * Synchronized on this per-class lock, so threads building the same class run one at a
         * time. The monitor is reentrant, so the thread that holds it can re-enter when the class
         * refers to itself, through a field or a parent.
         */
        private synchronized org.omg.CORBA.TypeCode createTC (ORB orb, java.lang.Class clazz,
            String  id, ObjectStreamClass objectStreamClass, Map cache, PartnerVersion partnerVersion) {

            // Return typecode if created by another thread before this one got the lock
            org.omg.CORBA.TypeCode result = (TypeCode) cache.get(clazz);
            if (result != null)
                return result;

            // Only the thread already building this class can get here with recursive set. It
            // returns a recursive TypeCode for the id instead of recursing without end.
            if (recursive)
                return orb.create_recursive_tc( id );

            try {
                // Mark the fact that we've entered processing recursive part of class
                recursive = true;
                Class realClass;
                int valueModifier;

                // Special case for class handling:
                // a Java Class instance is described by the typecode
                // of javax.rmi.CORBA.ClassDesc.
                if( clazz == (classClass==null?(classClass =classForName("java.lang.Class") ):classClass) ) {
                    realClass = classDescClass==null?(classDescClass=classForName("javax.rmi.CORBA.ClassDesc")):classDescClass;
                    objectStreamClass = ObjectStreamClass.lookup( realClass );
                } else {
                    realClass = clazz;
                }

                // Serializable classes get VM_CUSTOM or VM_NONE. Any other class reaching here is
                // marked VM_ABSTRACT.
                if( ((serializableClass==null?(serializableClass=classForName("java.io.Serializable")):serializableClass)).isAssignableFrom(realClass) ) {
                    if( objectStreamClass.isCustomMarshaled() ) {
                        valueModifier = org.omg.CORBA.VM_CUSTOM.value;
                    } else valueModifier = org.omg.CORBA.VM_NONE.value;
                } else {
                    // We've reached the case in which we have an RMI value that does
                    // not implement Serializable.
                    valueModifier = org.omg.CORBA.VM_ABSTRACT.value;
                }

                org.omg.CORBA.TypeCode parentTc;
                java.lang.Class parentClass = realClass.getSuperclass();

                // A superclass of Object or null gives a tk_null base. Any other superclass is
                // resolved through getTypeCode, which may re-enter this lock for a different
                // class.
                if ( parentClass != (objectClass==null?(objectClass=classForName("java.lang.Object")):objectClass) &&
                    parentClass != null) {
                    parentTc = getTypeCode( orb, parentClass, partnerVersion );
                } else {
                    parentTc = orb.get_primitive_tc( org.omg.CORBA.TCKind.tk_null );
                }
                result = orb.create_value_tc(
                      id,
                      "",
                      (short)valueModifier,
                      parentTc,
                      getMembers( orb, objectStreamClass, true /*local */, partnerVersion)
                );
                // Cached before the finally clears the flag. Later callers therefore get the
                // finished TypeCode, never a new recursive placeholder.
                cache.put(  clazz, result );
                return result;
            } finally {
                // Always cleared, even when building throws. Otherwise the next caller for this
                // class would get only a recursive TypeCode.
                recursive = false;
            }
        }
    } // ValueUtilityLock

    /**
     * Loads a class by name, turning a ClassNotFoundException
     * into a NoClassDefFoundError.
     */
    static Class classForName( final String className ) {
        // Fills the lazily loaded Class fields above. A missing class surfaces as
        // NoClassDefFoundError, because none of the callers declare ClassNotFoundException.
        try {
            return (Class)java.lang.Class.forName( className );
        } catch( final ClassNotFoundException cnfe ) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
