package com.ibm.rmi.io;

import java.lang.reflect.Field;

/**
 * One serializable field of a class: its name and type, and, where the class declares it, the
 * reflective field through which its value is read and stored.
 */
public class ObjectStreamField {

    private final String name;
    private final Class type;
    private final char typeCode;
    private final Field field;
    private final ReflectField reflectField;
    private ObjectStreamClass typeDesc;

    ObjectStreamField(String name, Class type, Field field) {
        this.name = name;
        this.type = type;
        this.typeCode = ObjectStreamClass.getSignature(type).charAt(0);
        this.field = field;
        this.reflectField = field == null ? null : new ReflectField(field);
    }

    public String getName() {
        return name;
    }

    public Class getType() {
        return type;
    }

    public Class getClazz() {
        return type;
    }

    /** 'B', 'C', 'D', 'F', 'I', 'J', 'S', 'Z' for primitives, 'L' for objects, '[' for arrays. */
    public char getTypeCode() {
        return typeCode;
    }

    public boolean isPrimitive() {
        return type.isPrimitive();
    }

    /** The field of the class, or null where the class does not declare it. */
    public Field getField() {
        return field;
    }

    public ReflectField getReflectField() {
        return reflectField;
    }

    /** The description of the field's type. */
    public ObjectStreamClass getObjectStreamClass() {
        if (typeDesc == null) {
            typeDesc = ObjectStreamClass.lookup(type);
        }
        return typeDesc;
    }

    public String toString() {
        return typeCode + " " + name;
    }
}
