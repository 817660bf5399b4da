/*
 * Converts Java Serializable values to and from CORBA streams by handing the work to two bridge
 * streams from JDKBridge, which are created on first use and kept for the life of the handler.
 * writeValue and readValue point a bridge at the caller's ORB stream and then run the bridge's own
 * write or read. A depth counter lets nested calls reuse the bridges, and only the outermost call
 * clears them. Repository IDs depend on a PartnerVersion that callers place in THREAD_LOCAL_PV for
 * the current thread.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.org.omg.SendingContext.CodeBaseHelper;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.RepositoryId;

import java.io.Serializable;

import javax.rmi.CORBA.ValueHandlerMultiFormat;

/**
 * Value Handler Implementation.
 */

public class ValueHandlerImpl
        implements ValueHandlerMultiFormat
{

    /**
     * The two-argument writeValue always writes format 1, while getMaximumStreamFormatVersion
     * reports format 2.
     */
    static final byte kFormatVersion1 = 1;
    static final byte kFormatVersion2 = 2;
    public static final byte kMaxFormatVersion = ValueHandlerImpl.kFormatVersion2;

    /**
     * Per-thread PartnerVersion read by getRMIRepositoryID; this class never sets it, so a value
     * stays for the thread until a caller changes it.
     */
    public static ThreadLocal THREAD_LOCAL_PV =
        new ThreadLocal();

    /**
     * Made lazily and reused across calls; reset only clears their streams and keeps the objects.
     */
    private IIOPOutputStream outputStreamBridge = null;
    private IIOPInputStream inputStreamBridge = null;

    // Reads and writes in progress on this handler; the bridges are reset when the outermost ends.
    private int depth = 0;

    public ValueHandlerImpl(){
    }

    public String getRMIRepositoryID(Class clazz)
    {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "getRMIRepositoryID:77", clazz );
        }
        PartnerVersion pv = (PartnerVersion)THREAD_LOCAL_PV.get();
        if (null == pv) {
            // With no partner version set for the thread, the ID is built for an unknown partner.
            pv = PartnerVersion.UNKNOWN;
        }
        String result = RepositoryId.createForJavaType(clazz, false, pv);
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this,"getRMIRepositoryID:91", result );
        }
        return result;
    }

    public boolean isCustomMarshaled(Class clazz)
    {
        // Taken from the class descriptor's isCustomIDL flag; only a true result is traced.
        boolean result = ObjectStreamClass.lookup(clazz).isCustomIDL();

        if(ORBRas.isTrcLogging && result)
            ORBRas.orbTrcLogger.trace(4112L, this,"isCustomMarshaled:108", clazz + " is custom marshaled");
        
        return result;
    }

    public org.omg.SendingContext.RunTime getRunTimeCodeBase()
    {
        // A new FVDCodeBaseImpl is made on every call.
        return (org.omg.SendingContext.RunTime)new FVDCodeBaseImpl();
    }

    public Serializable writeReplace(Serializable value)
    {
        // value must be non-null because its class is looked up before the descriptor's
        // writeReplace runs.
        return ObjectStreamClass.lookup(value.getClass()).writeReplace(value);
    }


    public byte getMaximumStreamFormatVersion() {
        return kMaxFormatVersion;
    }
    
    public void writeValue(org.omg.CORBA.portable.OutputStream out, Serializable value) 
    {
        writeValue( out, value, kFormatVersion1 );
    }
    
    public void writeValue(org.omg.CORBA.portable.OutputStream out, Serializable value, byte streamFormatVersion) 
    {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "writeValue:154",
                                  value == null ? value : value.getClass(),
                                  Byte.toString(streamFormatVersion));
        }
        
        // Casting requires a CORBA_2_3 stream; any other stream type fails with
        // ClassCastException.
        org.omg.CORBA_2_3.portable.OutputStream s = (org.omg.CORBA_2_3.portable.OutputStream)out;
        
        if(outputStreamBridge == null)
            outputStreamBridge = JDKBridge.createOutputStream();
        
        // Incremented before the try and decremented in finally, so the count stays balanced even
        // on an exception. A nested write raises depth from 1 to 2 and drops it back to 1 without
        // resetting, and the outer call then reaches 0 and resets.
        depth++;
        try {
            outputStreamBridge.setOrbStream(s);
            outputStreamBridge.setFormatVersion( streamFormatVersion );
            outputStreamBridge.simpleWriteObject(value);
        } finally {
            if (--depth == 0) reset();
        }

        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "writeValue:169");
        }
    }

    public Serializable readValue(org.omg.CORBA.portable.InputStream in,
                                  int offset,
                                  Class clazz,
                                  String idString,
                                  org.omg.SendingContext.RunTime sender)
    {
        Serializable s = null;

        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "readValue:193", clazz);
        }

        CodeBase cb = null;

        // The sender's code base goes to the bridge so that it can look up class descriptions from
        // the sending side.
        cb = CodeBaseHelper.narrow(sender);

        org.omg.CORBA_2_3.portable.InputStream is = (org.omg.CORBA_2_3.portable.InputStream)in;

        if(inputStreamBridge == null)
            inputStreamBridge = JDKBridge.createInputStream();

        depth++;
        try {
            inputStreamBridge.setOrbStream(is);
            inputStreamBridge.setSender(cb);
            s = (Serializable)inputStreamBridge.simpleReadObject(clazz, idString, offset);
        } finally {
            if (--depth == 0) reset();
        }

        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "readValue:212",
                                  s == null ? null : s.getClass());
        }

        return s;
    }

    /**
     * Public, so a call made during a nested read or write also clears the stream the outer call
     * is still using.
     */
    public void reset() {
	if (outputStreamBridge != null) {
	    outputStreamBridge.clearStream();
	}
	if (inputStreamBridge != null) {
	    inputStreamBridge.clearStream();
	}
    }
}
