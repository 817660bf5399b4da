/*
 * Supplies the field paths for reading system monitors on this platform, set once the superclass
 * constructor returns. The queue head sits inside mwait_queue, and each monitor_waiter node holds
 * waiting_thread.
 */
package com.ibm.dtfj.sov.java.imp.linux;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;

public class SystemMonitor extends com.ibm.dtfj.sov.java.imp.SystemMonitor {

	public SystemMonitor(long systemMonitorAddress, JavaRuntimeProxyImpl jvm, AddressSpaceProxy context) throws CorruptDataException {
		super(systemMonitorAddress,  jvm,  context);

		ownerSpec = "(Long)monitor_owner";
        entryCountSpec = "entry_count";
        monitorWaiterSpec = "(Long)waiting_thread";
        queueHeadSpec = "mwait_queue.(Long)head";
        waitingThreadSpec = "(Long)waiting_thread";
        // Each node's next field leads to the following waiter.
        nextWaiterSpec = "(Long)next";
        waiterNodeSpec = "monitor_waiter";        
	}

}
