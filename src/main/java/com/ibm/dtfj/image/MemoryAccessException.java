package com.ibm.dtfj.image;

/**
 * Thrown when memory of the image cannot be read at the given address.
 */
public class MemoryAccessException extends DTFJException {
    private static final long serialVersionUID = 1L;
    private ImagePointer pointer;

    public MemoryAccessException(ImagePointer pointer, String description) {
        super(description);
        this.pointer = pointer;
    }

    /**
     * @return the address that could not be read (may be null)
     */
    public ImagePointer getPointer() {
        return pointer;
    }
}
