/*
 * Decodes each element inside the given value's contents as a GeneralName, in order. The outer tag
 * is not checked, so both a SEQUENCE and an implicitly tagged field are read.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

/**
 * A SEQUENCE OF GeneralName, under its own tag or an implicit one.
 */
public class GeneralNames {

	private final List<GeneralName> names = new ArrayList<GeneralName>();

	public GeneralNames(DerValue value) throws IOException,
			GeneralNamesException {
		DerInputStream in = new DerInputStream(value.getValue());
		while (in.available() > 0)
			names.add(new GeneralName(in.getDerValue()));
		// A value with empty contents is rejected, so size() is at least one.
		if (names.isEmpty())
			throw new GeneralNamesException("empty GeneralNames");
	}

	public int size() {
		return names.size();
	}

	public GeneralName get(int index) {
		return names.get(index);
	}

	public String toString() {
		return names.toString();
	}
}
