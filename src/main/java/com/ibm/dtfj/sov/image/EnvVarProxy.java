/*
 * Splits one environment entry into a name and a value.
 */
package com.ibm.dtfj.sov.image;

/**
 * An environment variable, given as "name=value".
 */
public class EnvVarProxy {

	private String name;
	private String value;

	public EnvVarProxy(String nameEqualsValue) {
		// Splits at the first '=': "A=B=C" gives name "A" and value "B=C"; with no '=' the value
		// is empty.
		int eq = nameEqualsValue.indexOf('=');
		if (eq == -1) {
			name = nameEqualsValue;
			value = "";
		} else {
			name = nameEqualsValue.substring(0, eq);
			value = nameEqualsValue.substring(eq + 1);
		}
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
