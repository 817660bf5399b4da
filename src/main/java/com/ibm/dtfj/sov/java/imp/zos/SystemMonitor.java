/*
 * Supplies the field paths for this platform. The queue starts at enter_waitq.queue, each condq
 * node holds its thread in thread and the next node in Next, and the entry count comes from
 * monitor_usecount.
 */
package com.ibm.dtfj.sov.java.imp.zos;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;

public class SystemMonitor extends com.ibm.dtfj.sov.java.imp.SystemMonitor {

	public SystemMonitor(long systemMonitorAddress, JavaRuntimeProxyImpl jvm, AddressSpaceProxy context) throws CorruptDataException {
		super(systemMonitorAddress,  jvm,  context);

		ownerSpec = "(Long)monitor_owner";
        entryCountSpec = "monitor_usecount";
        monitorWaiterSpec = "condq";
        queueHeadSpec = "enter_waitq.(Long)queue";
        waitingThreadSpec = "(Long)thread";
        nextWaiterSpec = "(Long)Next";
        waiterNodeSpec = "condq";
        // Frame locations on this platform write the class name with slashes, so the notify prefix
        // is matched in that form.
        waitMethodSpec = "java/lang/Object.wait(";
	}

}
