package com.ibm.dtfj.sov.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Class which represent a number of iterators of the same type as one iterator.
 */
public class JoinedIterator implements Iterator {
	/** list of iterators. */
	private Iterator[] iterators;	
	/** reference to the current iterator */
	private Iterator currentIterator;
	/** index of the current iterator */
	private int currentIteratorIndex;
	/** number of iterators to use */
	private int length;	
	
	/**
	 * Creates a new joined iterator from multiple iterators.
	 * The iterator delivers the values from multiple iterations one after the other.
	 * 
	 * @param iterators list of iterators
	 * @throws IllegalArgumentException if the iterator.length or length is 0, length exceeds the array size
	 * or any of the iterators are null.
	 */
	public JoinedIterator(Iterator[] iterators, int length) throws IllegalArgumentException {
		// Only the first length entries are used and null-checked; later entries may be null.
		if(iterators.length == 0 || length == 0 ) {
			throw new IllegalArgumentException("Need at least one iterator.");
		}
		if (length > iterators.length) {
			throw new IllegalArgumentException("Parameter length (" + length + " is > array size(" + iterators.length + ")");
		}
		for(int i = 0; i < length; i++){
			Iterator it = iterators[i];
			if (it == null){
				throw new IllegalArgumentException("Encountered null iterators at index " + i);
			}
		}
		this.currentIterator  = iterators[0];
		this.currentIteratorIndex = 0;
		this.iterators = iterators;
		this.length = length;
	}	
	
	public boolean hasNext(){
		if(this.currentIterator.hasNext()){
			return true;
		}
		// The iterator at index length - 1 is the last one consulted.
		if(this.currentIteratorIndex == this.length - 1){
			return false;
		}
		this.currentIteratorIndex++;
		this.currentIterator = this.iterators[this.currentIteratorIndex];		
		// Recurses past empty iterators, up to length levels deep.
		return hasNext();		
	}
	public Object next(){
		// hasNext moves on to the next iterator when the current one is exhausted
		if(hasNext())
			return this.currentIterator.next();
		else
			throw new NoSuchElementException("All iterators exhausted.");			
	}

	/**
	 * remove is not supported on this iterator
	 */
	public void remove() {
		// Always throws; elements cannot be removed.
		throw new UnsupportedOperationException();
	}
}
