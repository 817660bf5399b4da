/*
 * Data holder for an effigy definition: its names, proxy, category, implementation text, and
 * per-platform content buffers and mapto strings keyed by platform name.
 */
package com.ibm.dtfj.sov;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This class holds the fields describing an Effigy
 */
class EffigyDescriptor {
	
	public String name;
	public String className;
	public StringBuffer implementationContent;
	public HashMap platformContentBuffers;
	public HashMap platformMapTos;
	public String proxy;
	public String category;
	public String currentCommonVarName = null;
	/**
	 * Needs platformContentBuffers to be non-null; category is not included in the output.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("EffigyDescriptor:\n");
		
		buffer.append("\tname : ");
		buffer.append(name);
		buffer.append("\n");
		
		buffer.append("\tclassName : ");
		buffer.append(className);
		buffer.append("\n");
		
		buffer.append("\tImplementation content ");
		// Reports only whether the implementation content exists, not its text.
		buffer.append(implementationContent == null ? "is null" : "is not null");
		buffer.append("\n");
		
		// Each platform key is paired with its entry in platformMapTos, printed as "null" when
		// absent, and no newline follows these entries.
		Iterator iter = platformContentBuffers.keySet().iterator();
		while(iter.hasNext())
		{
			String platform = (String)iter.next();
			buffer.append("\tPlatform content for ");
			buffer.append(platform);
			buffer.append(" ");
			buffer.append((String)platformMapTos.get(platform));
		}
		
		buffer.append("\tproxy : ");
		buffer.append(proxy);
		buffer.append("\n");
		
		buffer.append("\tcurrentCommonVarName : ");
		buffer.append(currentCommonVarName);
		buffer.append("\n");
		
		return buffer.toString();
	}
	
}
