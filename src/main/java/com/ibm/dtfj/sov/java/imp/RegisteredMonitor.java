/*
 * Exposes a named system monitor through the same monitor interface used for object locks. It has
 * no Java object, so getObject returns null and getObjectAddress returns -1. Owner, waiters and id
 * all come straight from the wrapped system monitor.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.imp.JavaMonitorEffigy;
import com.ibm.dtfj.sov.java.JavaMonitorProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

import java.util.Iterator;

/**
 * Represents a named monitor backed by a system monitor
 *
 */
public class RegisteredMonitor implements JavaMonitorProxy {
	
	private String monitorName;
	private SystemMonitor systemMonitor;
	private AddressSpaceProxy context;

	RegisteredMonitor(String monitorName, SystemMonitor systemMonitor, AddressSpaceProxy context) {
		this.monitorName = monitorName;
		this.systemMonitor = systemMonitor;
		this.context = context;
	}
	
	public String getLockType() {
		return "Registered Monitor (System Lock)";
	}


	public String getName() throws CorruptDataException {
		return monitorName;
	}

	public Long getObjectAddress() {
		// -1 separates a registered monitor from an unassigned object lock, which reports 0.
		return new Long(-1);
	}

	public JavaThreadProxy getOwner() throws CorruptDataException {
		return systemMonitor.getOwner();
	}

	public Iterator getNotifyWaiters() {
		return systemMonitor.getNotifyWaiters();
	}
	
	public Iterator getEnterWaiters() {
		return systemMonitor.getEnterWaiters();
	}

	public JavaObjectProxy getObject() {
		return null;
	}
	
	/**
	 * Accepts either a JavaMonitorEffigy wrapping a RegisteredMonitor or a bare RegisteredMonitor;
	 * both the system monitor and the name must match.
	 */
	public boolean equals(Object obj) {
		RegisteredMonitor objProxy=null;
		if (obj instanceof JavaMonitorEffigy) {
			Object proxy = ((JavaMonitorEffigy)obj).getProxy();
			if (!(proxy instanceof RegisteredMonitor)) {
				return false;
			}
			objProxy = (RegisteredMonitor)proxy;
		} else if (obj instanceof RegisteredMonitor) {
			objProxy = (RegisteredMonitor)obj;
		} else {
			return false;
		}
		return systemMonitor.equals(objProxy.systemMonitor)
		&& monitorName.equals(objProxy.monitorName);
	}


	public int hashCode() {
		// Combines the same two fields that equals compares, so equal monitors hash alike.
		return systemMonitor.hashCode() ^ monitorName.hashCode();
	}



	public ImagePointerProxy getID() {
		return new ImagePointerProxy(systemMonitor.getID(), context);
	}
}
