package com.ibm.dtfj.image;

import java.io.File;
import java.io.IOException;

/**
 * Opens a dump as an {@link Image}. A dump viewer loads an implementation of this interface by
 * its class name.
 */
public interface ImageFactory {
    /**
     * @param imageFile the dump
     * @throws IOException when the file cannot be read or is not a dump of a known format
     */
    public Image getImage(File imageFile) throws IOException;

    /**
     * @param imageFile the dump
     * @param metaData a structure description (XML) of the dump's native structures
     * @throws IOException when the file cannot be read or is not a dump of a known format
     */
    public Image getImage(File imageFile, File metaData) throws IOException;

    public int getDTFJMajorVersion();
    public int getDTFJMinorVersion();
    public int getDTFJModificationLevel();
}
