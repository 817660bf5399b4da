package com.ibm.dtfj.sov.svcReader;

import com.ibm.jvm.dump.format.DvRas;
import com.ibm.dtfj.sov.java.Ras;

/**
 * The RAS data of an SVC dump, as the SVC dump format reader gives it.
 */
public class SvcRas extends Ras {

	public SvcRas(SvcImageImpl image, DvRas dvRas) {
		typedefs = dvRas.getTypedefs();
		typedefsLen = dvRas.getTypedefsLength();
		hpiRas = dvRas.getHpiRas();
		jvmRas = dvRas.getJvmRas();
	}
}
