package com.ibm.dtfj.sov.utils;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Used as a general way to filter trace information. Set the writeTrace switch to enable output.  
 */
public class Trace {
	
	private Trace(){
		
	}
	/**
	 * Tracing is off until setWriteTrace(true) is called.
	 */
	private static boolean writeTrace = false;
	private static boolean traceTime = false; 
	/**
	 * One shared formatter and calendar serve every getTime call.
	 */
	private static DateFormat df = DateFormat.getTimeInstance();
	private final static Calendar myCalendar = Calendar.getInstance();

	/**
	 * write string to StdErr.
	 * will only write if "writeTrace" is true.
	 * 
	 * @param traceEntry string to be written to stderr.
	 */
	public static void writeToTrace(String traceEntry){
		if (isWriteTrace()){
			if(isTraceTime()){
				// The time is prepended with no separator.
				System.err.println(getTime() + traceEntry);
			} else {
				System.err.println(traceEntry);
			}
		}
	}

	/**
	 * Get the current time, formatted as a time of day.
	 * @return
	 */
	public final static String getTime() {
		// Reuses the shared calendar, setting it to the current instant before formatting.
		myCalendar.setTimeInMillis(System.currentTimeMillis());
		return df.format(myCalendar.getTime());
	}
	/** 
	 * Set whether to reporting the system time, together with the supplied writeToTrace string.
	 * 
	 * @param traceTime - true: report the system time, false: don't report the system time
	 */
	public static void setTraceTime(boolean traceTime) {
		Trace.traceTime = traceTime;
	}
	private static boolean isTraceTime() {
		return traceTime;
	}
	/**
	 * Set whether writeToTrace executes, or not.
	 *  
	 * @param writeTrace - true: execute writeToTrace, false: don't execute writeToTrace
	 */
	public static void setWriteTrace(boolean writeTrace) {
		Trace.writeTrace = writeTrace;
	}
	private static boolean isWriteTrace() {
		return writeTrace;
	}

}
