/*
 * Always-empty iterator, which JavaClassProxyImpl returns for the constant pool references and
 * references of a class.
 */
package com.ibm.dtfj.sov.java.imp;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over nothing.
 */
public class NullIterator implements Iterator {

	public boolean hasNext() {
		return false;
	}

	public Object next() {
		throw new NoSuchElementException();
	}

	/**
	 * Nothing can be removed, because next never returns an element.
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
