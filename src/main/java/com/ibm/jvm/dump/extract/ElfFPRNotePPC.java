package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;
import java.util.Vector;

class ElfFPRNotePPC implements ElfRegister {

  @Override
public void read(DvFileReader reader, ExThread thread) throws IOException {
        Vector<Object> names;
        int i;

        names = new Vector<Object>(32);

        for (i = 0; i < 32; i ++) {
            names.add(new Long(reader.readLong()));
        }
        // Now we have a vector of all PPC FP REgisters
        /* Now add to register.fpr bank */
        thread.register.setBank("fpr     ", names, 8);

        // Consumes the fpscr slot after the 32 registers, so the reader ends past this note; the
        // value is dropped.
        reader.readLong(); /* fpscr */

  }

}
