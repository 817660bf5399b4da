/*
 * Binds a descriptor to a movable address, giving member addresses by field name and a reader for
 * field values.
 */
package com.ibm.dtfj.sov.data;

import com.ibm.dtfj.image.CorruptDataException;

public interface StructuredObject {
	
    public StructuredObjectDescriptor getDescriptor();
    public long getAddress();
    public long getMemberAddress(String fieldName) throws CorruptDataException;
    public StructuredDataLocator getReader();

    public void setAddress(long address);

}
