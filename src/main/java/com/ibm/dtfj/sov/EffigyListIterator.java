package com.ibm.dtfj.sov;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;

/**
 * This Effigy Iterator walks a linked list: it starts at the address held in
 * the owner's first mapto field and follows the next mapto field of each entry
 * until it reaches a zero address or wraps back to the first entry.
 */
public class EffigyListIterator extends EffigyIterator {
	
	/** field name for the first entry to be iterated over */
	private String firstMapto;
	/** field name for repositioning from one entry to the next */
	private String nextMapto;
	/** address of the first entry used for end of list test */
	private long firstAddress;

	public EffigyListIterator(Effigy owner, String effigyName, AddressSpaceProxy context, String mapto, String nextmapto) {
		super(owner, effigyName, context);
		firstMapto = mapto;
		nextMapto = nextmapto;
		firstAddress = 0;
	}

	/**
	 * Clone constructor
	 * @param parent the iterator from which we copy attributes.
	 */
	private EffigyListIterator(EffigyListIterator parent) {
		super(parent);
		firstMapto = parent.firstMapto;
		nextMapto = parent.nextMapto;
		// firstAddress is reset here and set again by the first createNext.
		firstAddress = 0;
	}
	public EffigyIterator getIterator() {
		return new EffigyListIterator(this);
	}

	/**
	 * A CorruptDataException is returned as the element instead of being thrown; the next call
	 * then sees it in previousEffigy and ends, so a corrupt entry is the last one delivered.
	 */
	Object createNext() {
		Effigy effigy = null;
		long nativeAddr = 0;
		try {
			if(this.previousEffigy instanceof CorruptDataImpl) {
				return null;
			}
			
			if(previousEffigy == null) {
				nativeAddr = owner.getDataObject().getMemberAddress(firstMapto);
				// The first address is kept so a circular list stops when it wraps, e.g. entries
				// at 100 -> 200 -> 100 yield two entries.
				firstAddress = nativeAddr;
			} else {
				nativeAddr = ((Effigy) previousEffigy).getDataObject().getMemberAddress(nextMapto);
				if(nativeAddr == firstAddress) {
					return null;
				}
			}
			if(nativeAddr == 0) return(null);
			// Each entry is created against the owner's data object and then pointed at the
			// entry's own address.
			effigy = Effigy.create(effigyClassName, owner.getDataObject(), context, null, context.getPlatformName());
			if(effigy != null) {
				effigy.getDataObject().setAddress(nativeAddr);
				return (effigy);				
			}
			return(null);
		} catch (CorruptDataException e) {
			return(e.getCorruptData());
		}
	}

}
