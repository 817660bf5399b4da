package com.ibm.rmi.pi;

import org.omg.CORBA.Any;

/**
 * How the PICurrent slot table is handed on: as a copy of the array or as the same array.
 */
public abstract class PICurrentTableCopierStrategy
{
    /**
     * The strategy getRequestCurrent uses: by default a copy, so the caller cannot change the
     * request's table; the system property com.ibm.CORBA.PICurrentTableCopier=reference shares it.
     */
    public static final PICurrentTableCopierStrategy DEFAULT =
        "reference".equals(System.getProperty("com.ibm.CORBA.PICurrentTableCopier"))
            ? PICurrentTableReferenceCopier.INSTANCE : PICurrentTableValueCopier.INSTANCE;

    protected PICurrentTableCopierStrategy(boolean copies)
    {
    }

    abstract Any[] makeCopy(Any[] source);
}
