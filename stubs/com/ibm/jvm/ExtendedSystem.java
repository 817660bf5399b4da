/*
 * Stand-in for the host JVM's extended system API (a part of the Java runtime the ORB was written
 * for, not to be had here): only the members the ORB calls, done with the JDK's public reflection.
 */
package com.ibm.jvm;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

/**
 * Extended system services: array resizing and allocation of an object without running the
 * constructors of its class.
 */
public final class ExtendedSystem {

    private ExtendedSystem() {
    }

    /**
     * Returns a new array of the same component type as <code>array</code> and of length
     * <code>newLength</code>, holding the <code>length</code> elements of <code>array</code>
     * that start at <code>from</code>.
     */
    public static Object resizeArray(int newLength, Object array, int from, int length) {
        Object result = Array.newInstance(array.getClass().getComponentType(), newLength);
        System.arraycopy(array, from, result, 0, Math.min(length, newLength));
        return result;
    }

    /**
     * Allocates an instance of <code>clazz</code> running only the no-argument constructor of
     * Object, so none of the constructors of <code>clazz</code> run.
     */
    public static Object allocateNewObject(Class clazz) throws InstantiationException {
        try {
            Constructor ctor = sun.reflect.ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(clazz, Object.class.getDeclaredConstructor());
            return ctor.newInstance();
        } catch (Exception e) {
            InstantiationException ie = new InstantiationException(clazz.getName());
            ie.initCause(e);
            throw ie;
        }
    }
}
