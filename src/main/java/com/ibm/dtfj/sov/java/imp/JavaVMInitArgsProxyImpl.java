/*
 * Reads a JavaVMInitArgs structure in the dump by fixed offsets from its address: the version at
 * 0, the option count at 4, the options pointer at 8, and the ignore-unrecognized flag one word
 * after that pointer. Nothing is read at construction, and each getter reads memory when called.
 * getOptions passes the options pointer and count to OptionIterator, which yields one
 * JavaVMOptionProxyImpl per option.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.java.JavaVMInitArgsProxy;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * JavaVMInitArgs Proxy Implementation class
 *
 */
public class JavaVMInitArgsProxyImpl implements JavaVMInitArgsProxy {

	/** address of the JavaVMInitArgs structure referenced by this proxy*/
	private long address;
	/** address space out of which this proxy has been constructed*/
	private AddressSpaceProxy context;

	public JavaVMInitArgsProxyImpl(long address, AddressSpaceProxy context) throws CorruptDataException, MemoryAccessException {
		this.context = context;
		this.address = address;
	}

	public int getVersion() throws DataUnavailable ,CorruptDataException {
		try{
			return (int)context.readInt(address);
		}catch (MemoryAccessException e) {
			CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(e.getPointer() ,e.toString()));
			cde.initCause(e);
			throw cde;
		}
	}

	public boolean getIgnoreUnrecognized() throws DataUnavailable, CorruptDataException {
		try{
			// Example: with an 8-byte word the flag is read at address + 16, with a 4-byte word at
			// address + 12; any nonzero int counts as true.
			return (context.readInt(address + 4 + 4 + context.getWordLength().size)) != 0;
		}catch (MemoryAccessException e) {
			CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(e.getPointer() ,e.toString()));
			cde.initCause(e);
			throw cde;
		}
	}

	public int getNOptions() throws MemoryAccessException {
		return (int)context.readInt(address + 4);
	}

	public Iterator getOptions() throws DataUnavailable {
		try{
			long options = 0;
			// The options pointer is word-sized, so with a 4-byte word it is read with readInt.
			if(context.getWordLength().size == 8){
				options = context.readLong(address + 4 + 4);
			}else{
				options = context.readInt(address + 4 + 4);
			}
			// The count is read once here; a read failure in either step gives an iterator holding
			// one CorruptDataImpl.
			return (new OptionIterator(getNOptions(), options, context));
		}catch (MemoryAccessException e) {
			Vector badVector = new Vector(1);
			badVector.add(new CorruptDataImpl(e.getPointer() ,e.toString()));
			return badVector.iterator();
		}
	}

	/**
	 * OptionIterator class to make it easier to retrieve JavaVMOption objects from the Init Args object
	 */
	class OptionIterator implements Iterator{

		private long address;
		private AddressSpaceProxy context;
		private int nOptions;

		OptionIterator(int nOptions, long firstAddress,
							AddressSpaceProxy context) {
			this.address = firstAddress;
			this.context = context;
			this.nOptions = nOptions;
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			// nOptions counts the options still to return, so a count of 0 or below yields
			// nothing.
			if(nOptions > 0){
				return true;
			} else {
				return false;
			}
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		public Object next() throws NoSuchElementException {
			if(hasNext()){
				try{
					JavaVMOptionProxyImpl jvopi = new JavaVMOptionProxyImpl(address, context);
					// Each option takes two words, so with an 8-byte word the next option lies 16
					// bytes further on.
					address += (2 * context.getWordLength().size);
					nOptions--;
					return jvopi;
				}catch (CorruptDataException e) {
					// A failing option is returned as its CorruptData, and zeroing nOptions makes
					// it the last element.
					nOptions = 0;
					return e.getCorruptData();
				}
			}else{
				throw new NoSuchElementException();
			}
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		public void remove() throws UnsupportedOperationException {
			throw new UnsupportedOperationException();
		}
	}
}
