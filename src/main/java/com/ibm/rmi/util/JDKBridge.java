package com.ibm.rmi.util;

import java.net.MalformedURLException;
import java.rmi.server.RMIClassLoader;

/**
 * Class loading and codebase annotation for RMI-IIOP, on top of java.rmi.server.RMIClassLoader.
 */
public class JDKBridge {

    /**
     * The codebase URLs (space separated) from which a class can be loaded remotely, or null.
     */
    public static String getCodebase(Class clz) {
        if (clz == null)
            return null;
        return RMIClassLoader.getClassAnnotation(clz);
    }

    /**
     * Loads a class through the given loader, or the thread's context loader when none is given,
     * then from the codebase.
     */
    public static Class loadClass(String className, String codebase, ClassLoader loader)
        throws ClassNotFoundException
    {
        if (loader == null)
            loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(className, false, loader);
        } catch (ClassNotFoundException e) {
            if (codebase == null)
                throw e;
        }
        try {
            return RMIClassLoader.loadClass(codebase, className, loader);
        } catch (MalformedURLException e) {
            throw new ClassNotFoundException(className + " (codebase " + codebase + ")", e);
        }
    }

    /** A new bridge that writes Java values on ORB streams. */
    public static com.ibm.rmi.io.IIOPOutputStream createOutputStream() {
        try {
            return new com.ibm.rmi.io.IIOPOutputStream();
        } catch (java.io.IOException e) {
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }

    /** A new bridge that reads Java values from ORB streams. */
    public static com.ibm.rmi.io.IIOPInputStream createInputStream() {
        try {
            return new com.ibm.rmi.io.IIOPInputStream();
        } catch (java.io.IOException e) {
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }
}
