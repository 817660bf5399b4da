/*
 * Models the monitor of one Java object, built empty and filled in later through setLockedObject
 * and setSystemMonitor. The lock is flat when the object's header holds a non-zero flat thread id.
 * A flat lock's owner comes from mapping that id through the runtime to an execution environment
 * and then to a thread. An inflated lock takes its owner, waiters and id from the system monitor.
 * The flat/inflated answer and the owner are each computed once and cached, so both setters must
 * be called before the first query.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.imp.JavaMonitorEffigy;
import com.ibm.dtfj.sov.java.JavaMonitorProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

import java.util.Iterator;
import java.util.Vector;

/**
 * Represents the lock of an object.  Acts as a proxy,
 * holding just enough information to discover everything else lazily.
 */
public class ObjectLock implements JavaMonitorProxy {
	
	private JavaRuntimeProxyImpl jvm;
	/**
	 * Cached on the first getOwner call and not recomputed.
	 */
	private JavaThreadProxy owner = null;
	private Iterator allThreads = null;
	private JavaObjectProxyImpl lockedObject = null;
	private SystemMonitor systemMonitor;
	private AddressSpaceProxy context;

	/**
	 * Only the first non-zero address takes effect; a failed read leaves the lock unassigned, so
	 * later calls may try again.
	 */
	public void setLockedObject(Long objectAddress, AddressSpaceProxy context) {
		if (lockedObject == null && objectAddress.longValue() != 0l) {
			try {
				lockedObject = JavaObjectProxyImpl.getInstance(objectAddress.longValue(), context);
			} catch (MemoryAccessException e) {
				/* IGNORE */
			} catch (CorruptDataException e) {
				/* IGNORE */
			}
		}
	}
	
	public void setSystemMonitor(SystemMonitor systemMonitor) {
		this.systemMonitor = systemMonitor;
	}
	
	ObjectLock(JavaRuntimeProxyImpl jvm, AddressSpaceProxy context) {
		this.jvm = jvm;
		this.context = context;
	}
	
	/**
	 * Computed once; if this runs before setLockedObject, the lock stays classed as inflated even
	 * after an object is set.
	 */
	private Boolean flatLockedFlag = null;
	private boolean isFlatLocked() {
		if (flatLockedFlag == null) {
			if (lockedObject == null) {
				flatLockedFlag = Boolean.FALSE;
			} else {
				flatLockedFlag = new Boolean(lockedObject.getFlatThread() != 0);
			}
		}
		return flatLockedFlag.booleanValue();
	}

	public String getLockType() {
		if (isFlatLocked()) {
			return "Flat Lock";
		}
		return "Inflated Lock";
	}


	public String getName() throws CorruptDataException {
		if (lockedObject == null) {
			return "unassigned";
		} else {
			String className = lockedObject.getClassName();
			return className + "@0x"+Long.toHexString(lockedObject.getAddress());
		}
	}

	public Long getObjectAddress() {
		if (lockedObject == null) {
			return new Long(0l);
		}
		return new Long(lockedObject.getAddress());
	}

	public JavaObjectProxy getObject() {
		return lockedObject;
	}
	
	public JavaThreadProxy getOwner() throws CorruptDataException {
		if (owner == null) {
			// The flat thread id is not a thread address, so it is translated to an execenv before
			// looking up the Java thread.
			if (isFlatLocked()) {
				Long flatThread = new Long(lockedObject.getFlatThread());
				Long execenv = jvm.getExecenvForLockId(flatThread);
				owner = jvm.getJavaThread(execenv);
	
			} else {
				owner = systemMonitor.getOwner();
			}
			
		}
		return owner;
	}

	/**
	 * With no system monitor set, an empty iterator is returned rather than null.
	 */
	public Iterator getNotifyWaiters() {
		if (systemMonitor != null) {
			return systemMonitor.getNotifyWaiters();
		} else {
			return new Vector().iterator();
		}
	}
	
	public Iterator getEnterWaiters() {
		if (systemMonitor != null) {
			return systemMonitor.getEnterWaiters();
		} else {
			return new Vector().iterator();
		}
	}

	/**
	 * Two locks on the same object in the same runtime hash alike, matching equals.
	 */
	public int hashCode() {
		return jvm.hashCode() ^ (lockedObject == null ? 0 : lockedObject.hashCode());
	}


	public boolean equals(Object obj) {
		boolean isEqual = false;
		// Only a JavaMonitorEffigy that wraps an ObjectLock can compare equal; an unassigned lock
		// equals only an effigy wrapping this same instance.
		if (obj instanceof JavaMonitorEffigy) {
			JavaMonitorEffigy effigy = (JavaMonitorEffigy)obj;
			JavaMonitorProxy proxy = effigy.getProxy();
			if (proxy instanceof ObjectLock) {
				isEqual = jvm.equals(((ObjectLock)proxy).jvm)
				&& (lockedObject == null ? proxy == this : lockedObject.equals(((ObjectLock)proxy).lockedObject));
			}
		}
		return isEqual;
	}



	public ImagePointerProxy getID() {
		if (isFlatLocked()) {
			// A flat lock's id is the word after the object's start, for example 0x1000 + 8 =
			// 0x1008 on a 64-bit image.
			return new ImagePointerProxy(lockedObject.getAddress() + context.getWordLength().size, context);
		} else {
			return new ImagePointerProxy(systemMonitor.getID(), context);
		}
	}
	
	
}
