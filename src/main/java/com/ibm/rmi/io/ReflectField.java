/*
 * Reads and stores one instance field of an object through sun.misc.Unsafe at the field's offset,
 * which the constructor computes once. The static block takes the Unsafe instance from its
 * theUnsafe field; if that fails, class initialization fails with ExceptionInInitializerError.
 * Unsafe itself checks nothing, so each accessor first requires that the object is an instance of
 * the declaring class, and each setter also checks the field's type. Reference values go through
 * set and get, and primitives through the typed setters; get boxes primitive values.
 */
package com.ibm.rmi.io;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reads and stores one instance field of a serializable class, private and final fields of
 * system classes included, without opening the class's module to reflection.
 */
public class ReflectField {

    private static final sun.misc.Unsafe unsafe;
    static {
        try {
            Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            unsafe = (sun.misc.Unsafe) f.get(null);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Field field;
    private final long offset;
    private final Class type;

    ReflectField(Field field) {
        // Static fields have no instance offset, so they are turned away. ObjectStreamClass never
        // passes one here, because computeFields nulls static fields and ObjectStreamField makes a
        // ReflectField only for a non-null field.
        if (Modifier.isStatic(field.getModifiers())) {
            throw new IllegalArgumentException(field.toString());
        }
        this.field = field;
        this.type = field.getType();
        this.offset = unsafe.objectFieldOffset(field);
    }

    /**
     * The type must match exactly and no widening is done: setInt on a long field throws
     * IllegalArgumentException.
     */
    private void check(Object obj, Class t) {
        if (!field.getDeclaringClass().isInstance(obj) || type != t) {
            throw new IllegalArgumentException(field + " cannot hold a " + t.getName());
        }
    }

    public void set(Object obj, Object value) throws IllegalAccessException {
        // set serves reference fields only. A null value goes into any reference field, while a
        // non-null one must be an instance of the field's type; an Integer into a String field
        // throws IllegalArgumentException.
        if (type.isPrimitive() || !field.getDeclaringClass().isInstance(obj)
                || (value != null && !type.isInstance(value))) {
            throw new IllegalArgumentException(field + " cannot hold "
                    + (value == null ? null : value.getClass().getName()));
        }
        unsafe.putObject(obj, offset, value);
    }

    public Object get(Object obj) throws IllegalAccessException {
        if (!field.getDeclaringClass().isInstance(obj)) {
            throw new IllegalArgumentException(field.toString());
        }
        // Reference fields are returned as stored; primitives are boxed according to the field's
        // type.
        if (!type.isPrimitive()) {
            return unsafe.getObject(obj, offset);
        }
        if (type == int.class) return Integer.valueOf(unsafe.getInt(obj, offset));
        if (type == long.class) return Long.valueOf(unsafe.getLong(obj, offset));
        if (type == byte.class) return Byte.valueOf(unsafe.getByte(obj, offset));
        if (type == char.class) return Character.valueOf(unsafe.getChar(obj, offset));
        if (type == short.class) return Short.valueOf(unsafe.getShort(obj, offset));
        if (type == float.class) return Float.valueOf(unsafe.getFloat(obj, offset));
        if (type == double.class) return Double.valueOf(unsafe.getDouble(obj, offset));
        // Boolean is the one primitive left after the seven tests above, so it needs no test of
        // its own.
        return Boolean.valueOf(unsafe.getBoolean(obj, offset));
    }

    public void setByte(Object obj, byte v) throws IllegalAccessException {
        check(obj, byte.class);
        unsafe.putByte(obj, offset, v);
    }

    public void setChar(Object obj, char v) throws IllegalAccessException {
        check(obj, char.class);
        unsafe.putChar(obj, offset, v);
    }

    public void setDouble(Object obj, double v) throws IllegalAccessException {
        check(obj, double.class);
        unsafe.putDouble(obj, offset, v);
    }

    public void setFloat(Object obj, float v) throws IllegalAccessException {
        check(obj, float.class);
        unsafe.putFloat(obj, offset, v);
    }

    public void setInt(Object obj, int v) throws IllegalAccessException {
        check(obj, int.class);
        unsafe.putInt(obj, offset, v);
    }

    public void setLong(Object obj, long v) throws IllegalAccessException {
        check(obj, long.class);
        unsafe.putLong(obj, offset, v);
    }

    public void setShort(Object obj, short v) throws IllegalAccessException {
        check(obj, short.class);
        unsafe.putShort(obj, offset, v);
    }

    public void setBoolean(Object obj, boolean v) throws IllegalAccessException {
        check(obj, boolean.class);
        unsafe.putBoolean(obj, offset, v);
    }
}
