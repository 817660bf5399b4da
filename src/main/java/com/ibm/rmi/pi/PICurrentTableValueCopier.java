/*
 * Copies a PI current slot table into a new array, so the copy and the source can be changed slot
 * by slot without affecting each other.
 */
package com.ibm.rmi.pi;

import org.omg.CORBA.Any;

public class PICurrentTableValueCopier extends
        PICurrentTableCopierStrategy {

    /*
     * Singleton instance;
     */
    public static final PICurrentTableCopierStrategy INSTANCE =
        new PICurrentTableValueCopier();

    /*
     * Make the constructor private for singleton property.
     */ 
    private PICurrentTableValueCopier() {
        super(true);
    }


    /*
     * @see com.ibm.rmi.pi.PICurrentTableCopierStrategy#makeCopy(Any[])
     */
    Any[] makeCopy(Any[] source) {
        Any[] result = new Any[source.length];
        // Shallow copy: each slot of the new array refers to the same Any as the source, so
        // changing an Any's contents shows in both.
        System.arraycopy(source, 0, result, 0, result.length);
        return result;
    }
}
