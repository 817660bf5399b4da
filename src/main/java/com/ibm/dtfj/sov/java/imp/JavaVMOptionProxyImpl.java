/*
 * Reads one JVM option record from the dump's address space, where the first pointer-sized word
 * points to the option string and the next word holds the extra-info value. Both getters pick
 * 4-byte or 8-byte reads from the address space's word length. They wrap any MemoryAccessException
 * in a CorruptDataException that carries the failing pointer and keeps the original as its cause.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.java.JavaVMOptionProxy;

public class JavaVMOptionProxyImpl implements JavaVMOptionProxy {

    private long address;
    private AddressSpaceProxy context;
    
    public JavaVMOptionProxyImpl(long address, AddressSpaceProxy context)
    throws CorruptDataException {
        this.address = address;
        this.context = context;
    }

    public String getOptionString() throws DataUnavailable, CorruptDataException {
        try {
            // On a 32-bit image the string pointer is read as an int, otherwise as a long, and the
            // string is then read at that pointer.
            if (context.getWordLength().size == 4) {
                return context.readString(context.readInt(address));
            }
            return context.readString(context.readLong(address));
        } catch (MemoryAccessException e) {
            CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.toString()));
            cde.initCause(e);
            throw cde;
        }
    }

    public ImagePointerProxy getExtraInfo() throws DataUnavailable, CorruptDataException {
        try {
            if (context.getWordLength().size == 4) {
                // The extra-info word sits one word past the record start, for example address + 4
                // on a 32-bit image or address + 8 on a 64-bit one.
                return new ImagePointerProxy(context.readInt(address + context.getWordLength().size), context);
            }
            return new ImagePointerProxy(context.readLong(address + context.getWordLength().size), context);
        } catch (MemoryAccessException e) {
            CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.toString()));
            cde.initCause(e);
            throw cde;
        }
    }}
