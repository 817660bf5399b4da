/*
 * Records how a sequence of objects is walked: a type code plus the data that code needs, such as
 * next and previous map names for linked lists, a program name, or an offset map.
 */
package com.ibm.dtfj.sov.data;

public class IterationMethod {
    public static final int IM_TERM_LINKED_LIST = 0;
    public static final int IM_CIRC_LINKED_LIST = 1;
    public static final int IM_PROGRAM          = 2;
    public static final int IM_ARRAY            = 3;
    public static final int IM_TABLE            = 4;
    public static final int IM_OFFSET           = 5;
    
    private int Type;
    
    private String NextMap;
    private String PrevMap;

    private String ProgramName; // name of program that will implement iteration
    
    private String OffsetMap;
    
    /**
     * Picks the circular or terminated list code from the flag; the program name and offset map
     * keep whatever they held before.
     */
    public void setLinkedMethod(String next, String prev, boolean circular) {
        Type = (circular?IM_CIRC_LINKED_LIST:IM_TERM_LINKED_LIST);
        NextMap = next;
        PrevMap = prev;
    }
    
    
    public void setProgramMethod(String proc) {
        Type = IM_PROGRAM;
        ProgramName = proc;
    }
    
    /**
     * Stays 0, the terminated-list code, until setLinkedMethod or setProgramMethod is called;
     * setOffsetMap does not change it.
     */
    public int getType() {
        return Type;
    }
    
    public String getNextMap() {
        return NextMap;
    }
    
    public void setNextMap(String newNextMap) {
    	NextMap = newNextMap;
    }
    
    public String getPreviousMap() {
        return PrevMap;
    }
    
    public String getProgramName() {
        return ProgramName;
    }
    
	public void setOffsetMap(String offsetMap) {
		OffsetMap = offsetMap;
	}
    
	public String getOffsetMap() {
		return OffsetMap;
	}
}
