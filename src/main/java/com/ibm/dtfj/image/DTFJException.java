package com.ibm.dtfj.image;

/**
 * Base of the checked exceptions that the image model throws.
 */
public class DTFJException extends Exception {
    private static final long serialVersionUID = 1L;

    public DTFJException() {
        super();
    }

    public DTFJException(String message) {
        super(message);
    }
}
