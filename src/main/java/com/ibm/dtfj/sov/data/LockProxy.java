/*
 * Exposes a lock's kind, name, object address, owner, and its notify and enter waiter lists.
 */
package com.ibm.dtfj.sov.data;

import java.util.Iterator;

public interface LockProxy {

	public String getLockType();
	public String getName();
	public Long getObjectAddress();
	public Long getOwner();
	public Iterator getNotifyWaiters();
	public Iterator getEnterWaiters();

}
