/*
 * Wraps a CorruptData value in a checked DTFJ exception whose message is that value's string form,
 * and rejects a null value with IllegalArgumentException.
 */
package com.ibm.dtfj.image;

public class CorruptDataException extends DTFJException {
    private static final long serialVersionUID = 1824138624307972457L;
    private CorruptData corruptData;
    public CorruptDataException(CorruptData data) {
        super(data == null ? null : data.toString());
        if(data == null) { throw new IllegalArgumentException("data must not be null"); }
        this.corruptData = data;
    }
    public CorruptData getCorruptData() {
        return this.corruptData;
    }
}
