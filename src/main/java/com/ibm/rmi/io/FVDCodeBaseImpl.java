package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.org.omg.CORBA.Repository;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext._CodeBaseImplBase;
import com.ibm.rmi.util.RepositoryId;

import java.io.Serializable;
import java.util.ArrayList;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/**
 * The local codebase (SendingContext::CodeBase) that this side offers to its partners: for a
 * repository id it answers where the class can be loaded from, the full description of the
 * class as this side has it and the ids of its bases.
 */
public class FVDCodeBaseImpl extends _CodeBaseImplBase {

    public FVDCodeBaseImpl() {
    }

    private static Class classFor(String repId) {
        try {
            return RepositoryId.cache.getId(repId).getClassFromType();
        } catch (ClassNotFoundException e) {
            MARSHAL m = new MARSHAL("No class for " + repId, 0, CompletionStatus.COMPLETED_NO);
            m.initCause(e);
            throw m;
        }
    }

    /** No interface repository is offered. */
    public Repository get_ir() {
        return null;
    }

    public String implementation(String x) {
        return Util.getCodebase(classFor(x));
    }

    public String implementationx(String x) {
        return implementation(x);
    }

    public String[] implementations(String[] x) {
        String[] result = new String[x.length];
        for (int i = 0; i < x.length; i++) {
            result[i] = implementation(x[i]);
        }
        return result;
    }

    public FullValueDescription meta(String x) {
        PartnerVersion pv = (PartnerVersion) ValueHandlerImpl.THREAD_LOCAL_PV.get();
        return ValueUtility.translate(ObjectStreamClass.lookup(classFor(x)),
                pv == null ? PartnerVersion.UNKNOWN : pv);
    }

    public FullValueDescription[] metas(String[] x) {
        FullValueDescription[] result = new FullValueDescription[x.length];
        for (int i = 0; i < x.length; i++) {
            result[i] = meta(x[i]);
        }
        return result;
    }

    /** The ids of the serializable superclasses of the class, the nearest first. */
    public String[] bases(String x) {
        ArrayList ids = new ArrayList();
        for (Class c = classFor(x).getSuperclass(); c != null && Serializable.class.isAssignableFrom(c);
                c = c.getSuperclass()) {
            ids.add(RepositoryId.createForJavaType(c));
        }
        return (String[]) ids.toArray(new String[ids.size()]);
    }
}
