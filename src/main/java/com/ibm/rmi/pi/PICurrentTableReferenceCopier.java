package com.ibm.rmi.pi;

import org.omg.CORBA.Any;

public class PICurrentTableReferenceCopier extends
        PICurrentTableCopierStrategy {

    /*
     * Singleton instance;
     */
    public static final PICurrentTableCopierStrategy INSTANCE =
        new PICurrentTableReferenceCopier();

    /*
     * Make the constructor private for singleton property.
     */ 
    private PICurrentTableReferenceCopier() {
        // This strategy passes false to the superclass and shares the caller's array instead of
        // copying it.
        super(false);
    }


    /*
     * @see com.ibm.rmi.pi.PICurrentTableCopierStrategy#makeCopy(Any[])
     */
    Any[] makeCopy(Any[] source) {
        // Returns the same array, so a change made through either reference is seen by both.
        return source;
    }
}
