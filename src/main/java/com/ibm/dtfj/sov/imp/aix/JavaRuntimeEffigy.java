/*
 * Java runtime effigy for this platform package; unlike its siblings, it is built from a
 * DataObject rather than a proxy, and it passes that and the context to the shared base class.
 */
package com.ibm.dtfj.sov.imp.aix;

import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;

public class JavaRuntimeEffigy extends com.ibm.dtfj.sov.imp.JavaRuntimeEffigy implements JavaRuntime
{
	public static String MaptoLocator = "Jvm";
	
	public JavaRuntimeEffigy(DataObject dobj, AddressSpaceProxy context) 
	{
		super(dobj, context);
	}
}
