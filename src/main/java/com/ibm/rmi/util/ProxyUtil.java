package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.UtilDelegateImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA_2_3.portable.InputStream;

/**
 * Calls on a colocated servant through a java.lang.reflect.Proxy, and the copies of arguments and
 * results that local calls make to keep RMI-IIOP pass-by-value semantics. A copy is written to and
 * read back from a stream of the ORB, so exported objects travel as references; when the two
 * sides have different class loaders the copy is read through the loader of the receiving side.
 * Nothing is copied when the Util delegate passes the object by reference.
 */
public class ProxyUtil {

    /** Invokes method on the servant with this code's privileges; the servant's exception is thrown. */
    public static Object invokeWithPrivilege(ORB orb, final Method method, final Object[] args, final Object servant)
        throws Throwable
    {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    if (!method.canAccess(servant))
                        method.setAccessible(true);
                    return method.invoke(servant, args);
                }
            });
        } catch (PrivilegedActionException e) {
            Throwable t = e.getException();
            throw t instanceof InvocationTargetException ? t.getCause() : t;
        }
    }

    /**
     * Invokes a method of the proxy's interface on a servant whose classes come from another
     * loader: the arguments are copied into the servant's loader and the result, or the exception,
     * back into the proxy's.
     */
    public static Object invokeWithClassLoaders(ORB orb, Method method, Object[] args, Object servant, Object proxy)
        throws Throwable
    {
        ClassLoader proxyLoader = proxy.getClass().getClassLoader();
        ClassLoader servantLoader = servant.getClass().getClassLoader();
        Class[] proxyTypes = method.getParameterTypes();
        Class[] servantTypes = new Class[proxyTypes.length];
        for (int i = 0; i < proxyTypes.length; i++)
            servantTypes[i] = proxyTypes[i].isPrimitive() ? proxyTypes[i]
                : Class.forName(proxyTypes[i].getName(), false, servantLoader);
        Method target = servant.getClass().getMethod(method.getName(), servantTypes);
        Object[] copiedArgs = args == null ? null
            : copyObjects(args, orb, proxyLoader, servantLoader, servantTypes);
        Object result;
        try {
            result = invokeWithPrivilege(orb, target, copiedArgs, servant);
        } catch (Throwable t) {
            throw (Throwable) copyObject(t, orb, servantLoader, proxyLoader, null);
        }
        return copyObject(result, orb, servantLoader, proxyLoader, method.getReturnType());
    }

    /**
     * Copies an object; exported objects become references. The copy is read through toLoader when
     * it is given and narrowed to type when that is given.
     */
    public static Object copyObject(Object obj, ORB orb, ClassLoader fromLoader, ClassLoader toLoader, Class type) {
        if (isImmutable(obj) || UtilDelegateImpl.doPassByReference(obj, orb))
            return obj;
        return copyObjects(new Object[] { obj }, orb, fromLoader, toLoader, new Class[] { type })[0];
    }

    /** Copies each element as copyObject does; objects shared by elements stay shared. */
    public static Object[] copyObjects(Object[] objs, ORB orb, ClassLoader fromLoader, ClassLoader toLoader, Class[] types) {
        if (UtilDelegateImpl.doPassByReference(objs, orb))
            return objs;
        OutputStream out = orb.create_output_stream();
        for (int i = 0; i < objs.length; i++)
            Util.writeAbstractObject(out, objs[i]);
        InputStream in = (InputStream) out.create_input_stream();
        Thread thread = Thread.currentThread();
        ClassLoader saved = thread.getContextClassLoader();
        Object[] copy = new Object[objs.length];
        try {
            if (toLoader != null)
                thread.setContextClassLoader(toLoader);
            for (int i = 0; i < objs.length; i++) {
                copy[i] = in.read_abstract_interface();
                Class type = types == null ? null : types[i];
                if (copy[i] instanceof org.omg.CORBA.Object && type != null && !type.isInstance(copy[i]))
                    copy[i] = PortableRemoteObject.narrow(copy[i], type);
            }
        } finally {
            thread.setContextClassLoader(saved);
        }
        return copy;
    }

    private static boolean isImmutable(Object obj) {
        return obj == null || obj instanceof String || obj instanceof Number && obj.getClass().getName().startsWith("java.lang.")
            || obj instanceof Boolean || obj instanceof Character;
    }
}
