package com.ibm.dtfj.sov;

/**
 * Constants that define iterator behaviour.
 */
public interface EffigyIteratorConstants {

	/**
	 * Don't allow access from iterator
	 */
	static final int ITER_NONE   = 0;
	
	/**
	 * Use a Proxy class to access potential 
	 * members of a proxy list or table.
	 */
	static final int ITER_PROXY = 1;

	/**
	 * Use the native code routines for indexed access 
	 * to the array of effigies in the list.
	 */
	static final int ITER_LIST = 2;

	/**
	 * We are to iterate all members coded in an effigy that
	 * are accesible from the context of the effigy. e.g. 
	 * the effigy refers to a proxy class or to a list class 
	 * or to an intermediate proxy class as in the case of 
	 * maptos which refer to sdff headers.
	 */
	static final int ITER_TABLE   = 3;
}
