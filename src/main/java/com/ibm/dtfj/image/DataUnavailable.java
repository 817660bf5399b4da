package com.ibm.dtfj.image;

/**
 * Thrown when the image does not hold the data asked for.
 */
public class DataUnavailable extends DTFJException {
    private static final long serialVersionUID = 1L;

    public DataUnavailable() {
        super();
    }

    public DataUnavailable(String description) {
        super(description);
    }
}
