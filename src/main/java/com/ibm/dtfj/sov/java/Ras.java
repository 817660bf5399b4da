package com.ibm.dtfj.sov.java;

/**
 * The RAS data of a dump: where the structure descriptions (typedefs) and the RAS structures of
 * the host porting layer and of the Java VM lie in the dump's memory.
 */
public class Ras {
	/** address of the zip of structure descriptions */
	public long typedefs;
	/** length in bytes of that zip */
	public long typedefsLen;
	/** address of the hpi_ras_t structure */
	public long hpiRas;
	/** address of the Java VM's RAS structure */
	public long jvmRas;

	public String toString() {
		return "RAS: typedefs 0x" + Long.toHexString(typedefs) + " (" + typedefsLen + " bytes), hpiRas 0x"
				+ Long.toHexString(hpiRas) + ", jvmRas 0x" + Long.toHexString(jvmRas) + "\n";
	}
}
