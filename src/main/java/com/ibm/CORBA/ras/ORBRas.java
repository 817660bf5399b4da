package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ORB trace facility. Trace goes to the java.util.logging logger "com.ibm.CORBA" and is off
 * unless that logger is set to FINER or finer (for example through java.util.logging.config.file)
 * when this class loads. The first argument of each call is the trace type, the second is the
 * calling object or its class name, the third the method and place.
 */
public class ORBRas {

    private static final Logger logger = Logger.getLogger("com.ibm.CORBA");

    /** True when entry, exit and trace points are written. */
    public static boolean isTrcLogging = logger.isLoggable(Level.FINER);

    /** The logger that every ORB file calls. */
    public static final TrcLogger orbTrcLogger = new TrcLogger();

    public static class TrcLogger {

        public void entry(long type, Object obj, String method, Object... parms) {
            log(Level.FINER, obj, method, "ENTRY", parms, null);
        }

        public void exit(long type, Object obj, String method, Object... parms) {
            log(Level.FINER, obj, method, "RETURN", parms, null);
        }

        public void trace(long type, Object obj, String method, Object... parms) {
            Throwable thrown = null;
            if (parms.length > 0 && parms[parms.length - 1] instanceof Throwable)
                thrown = (Throwable) parms[parms.length - 1];
            log(Level.FINEST, obj, method, "", parms, thrown);
        }

        public void exception(long type, Object obj, String method, Throwable t) {
            log(Level.FINER, obj, method, "THROW", new Object[0], t);
        }

        private void log(Level level, Object obj, String method, String what, Object[] parms, Throwable t) {
            if (!isTrcLogging || !logger.isLoggable(level))
                return;
            String cls = obj instanceof String ? (String) obj : obj == null ? "" : obj.getClass().getName();
            StringBuilder sb = new StringBuilder(what);
            for (Object p : parms)
                sb.append(' ').append(p);
            logger.logp(level, cls, method, sb.toString().trim(), t);
        }
    }
}
