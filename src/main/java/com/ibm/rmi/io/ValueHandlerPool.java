package com.ibm.rmi.io;

import javax.rmi.CORBA.ValueHandler;

/**
 * Hands out value handlers. Each thread gets its own handler, so a handler's stream bridges are
 * never used by two threads at once, and values nested in a value being read or written on a
 * thread come back to the handler that began it.
 */
public class ValueHandlerPool {

    private static final ThreadLocal handlers = new ThreadLocal() {
        protected Object initialValue() {
            return new ValueHandlerImpl();
        }
    };

    public static ValueHandler createValueHandler() {
        return (ValueHandler) handlers.get();
    }
}
