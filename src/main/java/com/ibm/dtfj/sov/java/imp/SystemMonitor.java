/*
 * Reads a JVM system monitor out of a dump address space and reports its owning thread, its entry
 * count and the threads queued on it. Platform subclasses assign the field-path strings before any
 * read uses them, and getInstance picks the subclass by loading packageName.platform.SystemMonitor
 * through reflection. The waiter queue is walked once, lazily, on the first call to
 * getNotifyWaiters or getEnterWaiters. Each thread found there is sorted by its top stack frame
 * into notifyWaiters or enterWaiters. Equality, hash and ID all come from the DataObject at the
 * monitor address.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.java.JavaStackFrameProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public abstract class SystemMonitor {
	
	/**
	 * Holds every thread already passed to addWaiter, so the same thread never lands in a list
	 * twice; duplicates are found through the proxies' equals and hashCode.
	 */
	private HashSet waiterExecenvs = new HashSet();

	/**
	 * Set before the walk starts, so a walk that throws partway is not retried and the lists keep
	 * whatever was added before the failure.
	 */
	protected boolean waitersParsed = false;
	protected Vector enterWaiters = new Vector();
	protected Vector notifyWaiters = new Vector();

	protected DataObject systemMonitorDO;
	protected JavaRuntimeProxyImpl jvm;
	protected AddressSpaceProxy context;
	protected String ownerSpec;
	protected String entryCountSpec;
	protected String monitorWaiterSpec;
	protected String queueHeadSpec;
	protected String waitingThreadSpec;
	protected String nextWaiterSpec;
	protected String waiterNodeSpec;
	/**
	 * Prefix of the top frame's location text that marks a thread as waiting for notify; the zos
	 * subclass replaces it.
	 */
	protected String waitMethodSpec = "java.lang.Object.wait(";
	

	protected SystemMonitor(long systemMonitorAddress, JavaRuntimeProxyImpl jvm, AddressSpaceProxy context) throws CorruptDataException {
		super();

		this.jvm = jvm;
		this.context = context;
		
        // Typed as sys_mon and placed at the monitor address; every later read goes through its
        // reader using the spec strings, which subclasses assign after this constructor returns.
        systemMonitorDO = new DataObject(null, "sys_mon", context);
        systemMonitorDO.setAddress(systemMonitorAddress);
	}

	
	public JavaThreadProxy getOwner() throws CorruptDataException {
		try {
			// The owner field yields a native thread pointer, which is mapped to its execenv and
			// then to the Java thread proxy.
			Long sysThread = systemMonitorDO.getReader().getLong(ownerSpec);
			Long execenv = jvm.getExecenvForThread(sysThread);
			return jvm.getJavaThread(execenv);		
		} catch (MemoryAccessException e) {
			// A failed memory read is rethrown as CorruptDataException carrying the failing
			// pointer, with the original kept as cause.
			CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(e.getPointer(), "Memory access exception: " + e.getMessage()));
			cde.initCause(e);
			throw cde;
		}
	}
	
	public int getEntryCount() throws MemoryAccessException, CorruptDataException {
		return systemMonitorDO.getReader().getInteger(entryCountSpec);
	}
	
	protected synchronized void parseWaiters() throws  CorruptDataException, MemoryAccessException {
		
		if (waitersParsed) {
			return;
		}
		waitersParsed = true;
    	
    	Long thisWaiterExecenv;
    	// One DataObject is reused for every queue node by moving its address.
    	DataObject monitorWaiterDO = new DataObject(null, waiterNodeSpec, context);
    	
    	long thisWaiterNode = systemMonitorDO.getReader().getLong(queueHeadSpec);
    	// The head is saved so that a circular queue stops when it comes back to its first node.
    	long firstWaiterNode = thisWaiterNode;

    	while(thisWaiterNode != 0) {
    		Long sysThread = null;
    		
    		monitorWaiterDO.setAddress(thisWaiterNode);
    		// A reference comparison: when both specs are the same String object, as in the
    		// windows subclass, each node is the thread itself and its address is the thread
    		// pointer.
    		if (waiterNodeSpec == waitingThreadSpec) {
    			sysThread = new Long(thisWaiterNode);
    		}
    		else {
    			sysThread = monitorWaiterDO.getReader().getLong(waitingThreadSpec);
    		}
    		thisWaiterExecenv = jvm.getExecenvForThread(sysThread);
    		// The walk ends at the first node whose thread has no known execenv; waiters already
    		// added stay in the lists.
    		if (thisWaiterExecenv == null) {
    			// invalid waiter
    			break;
    		}
    		addWaiter(jvm.getJavaThread(thisWaiterExecenv));
    		thisWaiterNode = monitorWaiterDO.getReader().getLong(nextWaiterSpec);
    		// Example: a ring A to B to C to A stops after C, because C's next pointer equals A,
    		// the saved head.
    		if (thisWaiterNode == firstWaiterNode) {
    			// the queue wrapped around to its head
    			thisWaiterNode = 0;
    		}
    	}
	}

	
	public Iterator getNotifyWaiters() {		
		try {
			// Parse failures are printed, not thrown, so the iterator may cover only the waiters
			// found before the failure.
			parseWaiters();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return notifyWaiters.iterator();
	}

	public Iterator getEnterWaiters() {		
		try {
			parseWaiters();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return enterWaiters.iterator();		
	}
	
	/**
	 * A thread whose top frame starts with waitMethodSpec is waiting for notify; any other, or one
	 * with no Java frames, is waiting to enter. An exception reading the top frame drops the
	 * thread from both lists.
	 */
	public void addWaiter(JavaThreadProxy javaThread) {
		// A thread found again when the waiters are gathered once more is not added twice.
		if (!waiterExecenvs.add(javaThread)) {
			return;
		}
		Iterator frames = javaThread.getStackFrames();
		try {
			if (frames.hasNext() && ((JavaStackFrameProxy)frames.next()).getLocation().toString().startsWith(waitMethodSpec)) {
				notifyWaiters.add(javaThread);
			}
			else {
				enterWaiters.add(javaThread);
			}
		} catch (Exception ex) { }
	}
		
	public static SystemMonitor getInstance(long systemMonitorAddress, JavaRuntimeProxyImpl jvm, AddressSpaceProxy context) {
		
		// Example: with the runtime in com.ibm.dtfj.sov.java.imp and a platform name of aix, the
		// class loaded is com.ibm.dtfj.sov.java.imp.aix.SystemMonitor.
		String packageName = jvm.getClass().getPackage().getName();
		String platform = context.getPlatformName();
		String className = packageName + "." + platform + ".SystemMonitor";

		RuntimeException re;
		try {
			Class platformClass = Class.forName(className);
			// The constructor is found by the exact parameter types long, JavaRuntimeProxyImpl and
			// AddressSpaceProxy, matching the public constructor each platform subclass declares.
			Class[] constructorDef = {long.class, Class.forName("com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl"), Class.forName("com.ibm.dtfj.sov.image.AddressSpaceProxy")};
			Constructor platformClassConstructor = platformClass.getConstructor(constructorDef) ;
			Object[] constructorArgs = {new Long(systemMonitorAddress), jvm, context};
			SystemMonitor systemMonitor = (SystemMonitor)platformClassConstructor.newInstance(constructorArgs);
			
			return systemMonitor;
		} catch (Exception e) {
			// Runtime exceptions pass through unchanged; checked ones, such as a missing class for
			// an unknown platform, are wrapped, and for a failing constructor the target's stack
			// trace is printed first.
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			}
			re = new RuntimeException("Exception " + e);
			re.initCause(e);
			if (e instanceof InvocationTargetException) {
				((InvocationTargetException)e).getTargetException().printStackTrace(System.err);
			}
			throw re;
		}
	}
	

	public int hashCode() {
		// Hash and equality both delegate to the DataObject, so they stay consistent with each
		// other.
		return systemMonitorDO.hashCode();
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof SystemMonitor) {
			return ((SystemMonitor)obj).systemMonitorDO.equals(this.systemMonitorDO);
		}
		return false;
	}

	public long getID() {
		// The ID is the monitor's address in the dump.
		return systemMonitorDO.getAddress();
	}
}
