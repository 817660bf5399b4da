package com.ibm.dtfj.sov;

import com.ibm.dtfj.sov.image.AddressSpaceProxy;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This abstract base class is constructed for a given owner effigy,
 * the name of the desired constructed object, and an address space.
 * Subclasses decide how the next effigy is produced.
 */
public abstract class EffigyIterator implements Iterator, EffigyIteratorConstants {

	/**
	 * What is the Effigy whose embedded Proxy/List we are to iterate?
	 */
	Effigy owner;
	
	/**
	 * What is the name of the Effigy (or proxy for a Effigy) we 
	 * wish to deliver during the iteration? 
	 */
	String effigyClassName;

	
	
	/**
	 * What is the index of the next effigy we will attempt
	 * to construct (if it is non-null) from the list?
	 */
	int nextIndex;
	
	/**
	 * The object most recently returned by next(), or null.
	 */
	Object previousEffigy;
	
	/**
	 * Are we finished?
	 */
	boolean done;
	
	AddressSpaceProxy context;
	
	/**
	 * Public constructor; internal clone constructor also available (see subclasses).
	 * @param owner 	
	 * @param effigyName
	 * @param context
	 */
	public EffigyIterator(Effigy owner, String effigyName, AddressSpaceProxy context) {
		// All three arguments are required and a null one is rejected at construction, not on
		// first use.
		if(owner == null) {
			throw new NullPointerException("EffigyIterator Constructor: owner is null");
		}
		if(effigyName == null) {
			throw new NullPointerException("EffigyIterator Constructor: effigy name is null");
		}
		if(context == null) {
			throw new NullPointerException("EffigyIterator Constructor: context is null");
		}
		this.owner = owner;
		this.effigyClassName = effigyName;
		this.nextIndex = 0;
		this.previousEffigy = null;
		this.done = false;
		this.context = context;
		
	}
	
	/**
	 * Clone constructor
	 * 
	 * @param parent
	 */
	EffigyIterator(EffigyIterator parent) {
		// The clone shares owner, name and context but starts over at index 0, with no previous
		// effigy and not done.
		this.owner = parent.owner;
		this.effigyClassName = parent.effigyClassName;
		this.nextIndex = 0;
		this.previousEffigy = null;
		this.done = false;
		this.context = parent.context;
	}
	/**
	 * Get a clone of this iterator that is set back to the initial iteration state.
	 */
	public abstract EffigyIterator getIterator();

	/**
	 * Are there any more objects in the list?
	 */
	public boolean hasNext() {
		// This does not advance: it builds the candidate and discards it, so next() builds the
		// same element again. A creation failure reads as no more elements.
		if(done) {
			return false;
		}
		Object obj = null;
		try {
			obj = getOrCreateNext();
			if(obj == null) {
				return (false);
			}
			else {
				return (true);
			}
		}
		catch(InstantiationException e) {
			return false;
		}
	}
	
	/**
	 * Get the next effigy that this iterator produces.
	 * @throws NoSuchElementException if there is no further effigy or it cannot be instantiated.
	 */
	public Object next() {
		if(done) {
			throw new NoSuchElementException("Attempt to exceed object set size.");
		}
		Object effigy = null;
		try {
			effigy = getOrCreateNext();
		}
		catch(InstantiationException e) {
			throw new NoSuchElementException("Attempt to instantiate object failed "+e);
		}
		if(effigy == null) {
			throw new NoSuchElementException("Attempt to exceed object set size.");
		}
		// State advances only after a non-null effigy; subclasses such as the list iterator derive
		// the following element from previousEffigy.
		previousEffigy = effigy;
		nextIndex++;
		return (effigy);
	}

	/**
	 * Removal is not supported.
	 */
	public void remove() {
		throw(new UnsupportedOperationException());
	}


	
	/**
	 * Get or create the next effigy in the sequence.
	 * @return null if there are no more objects, otherwise the effigy.
	 * @throws InstantiationException 
	 */
	Object getOrCreateNext() throws InstantiationException {
		Object effigy = null;
		// Null from createNext marks the end of the sequence.
		effigy = createNext();
		if(effigy == null) {
			return null;
		}
		return (effigy);
	}
	/**
	 * Create the next effigy if it is safe to do so, 
	 * using the current strategy for the iterator.
	 * @return null if there are no more objects, otherwise the effigy.
	 * @throws InstantiationException 
	 */
	abstract Object createNext() throws InstantiationException;
}
