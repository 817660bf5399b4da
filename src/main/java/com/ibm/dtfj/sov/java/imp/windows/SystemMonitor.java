/*
 * Supplies the field paths for this platform, where waiting threads are chained directly. The
 * monitor's monitor_waiter field points to the first sys_thread, and each thread links onward
 * through next_waiter.
 */
package com.ibm.dtfj.sov.java.imp.windows;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;

public class SystemMonitor extends com.ibm.dtfj.sov.java.imp.SystemMonitor {

	public SystemMonitor(long systemMonitorAddress, JavaRuntimeProxyImpl jvm, AddressSpaceProxy context) throws CorruptDataException {
		super(systemMonitorAddress,  jvm,  context);

		ownerSpec = "(Long)monitor_owner";
        entryCountSpec = "entry_count";
        nextWaiterSpec = "(Long)next_waiter";
        waiterNodeSpec = "sys_thread";
        // Sharing one String object makes the superclass's reference comparison true, so node
        // addresses serve as thread pointers.
        waitingThreadSpec = waiterNodeSpec;
        monitorWaiterSpec = waiterNodeSpec;
        queueHeadSpec = "(Long)monitor_waiter";
	}

}
