/*
 * Stand-in for part of the mainframe SVC dump format reader (a separate formatter library that is not
 * available here). It has only the members the svcReader package calls; no SVC dump can be
 * opened with it: Dump(String) always fails, so nothing else here is ever reached.
 */
package com.ibm.jvm.dump.format;

public class DvRas {
	private DvRas() {
	}
}
