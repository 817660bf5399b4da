package com.ibm.dtfj.sov.svcReader;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.EnvVarProxy;
import com.ibm.dtfj.sov.image.ImageModuleProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.imp.JavaRuntimeEffigy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;
import com.ibm.dtfj.sov.java.imp.JavaThreadProxyImpl;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.svcdump.AddressSpace;
import com.ibm.jvm.svcdump.Caa;
import com.ibm.jvm.svcdump.Cp1047;
import com.ibm.jvm.svcdump.Dll;
import com.ibm.jvm.svcdump.Tcb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * One process per address space. Threads and the sample CAA are gathered once, in the constructor.
 */
public class SvcProcessImpl implements ImageProcessProxy {
	SvcImageImpl image;
	AddressSpace space;
	AddressSpaceProxy context;
	JavaRuntimeEffigy javaVM = null;
	ArrayList threads;
	Tcb[] theTcbs;
	int samplecaa = 0;

	SvcProcessImpl(SvcImageImpl image, AddressSpace space, AddressSpaceProxy context) {
	    this.image = image;
	    this.space = space;
	    this.context = context ;
	    // space.tcbs() must be non-null here, since its length is read unguarded.
	    theTcbs = space.tcbs();
	    threads = new ArrayList();
	    for (int i = 0; i < theTcbs.length; i++) {
	    	SvcThreadImpl threadImpl = new SvcThreadImpl(image,theTcbs[i],context)  ;
	    	threads.add(threadImpl);
	    	
	    	// Get CAA.
	    	if ((samplecaa == 0) && threadImpl.getIsJava()) {
	    		Caa theCaa = Caa.create(space, theTcbs[i].caa());
	    		if ((theCaa!=null) && space.isValid(new DvAddress(theCaa.caa()))) {
	    			samplecaa = theCaa.caa();
	    			
	    		}
	    	}
	    }
    }


	/*-------------------------- ImageProcess methods -------------*/
    public String javaHomeDir() { return "Not Available" ; }
	public String javaDllDir() {	return "Not Available" ; }
	public String javaVersion() {	return "Not Available" ; }
	public String classPath() { return "" ; }
	
	/**
	 * @return an integer uniquely identifying this process
	 */
	public String getID() {  
		return Integer.toHexString(space.getId());
	}

	/**
	 * @return iterator of ImageThread
	 */
	public Iterator getThreads() {
		return threads.iterator();
	}

	public boolean getIsJava() {
		boolean theReturn = false ;
		if (null == theTcbs) {
			return theReturn;  // false
		}
		for (int i = 0; i < theTcbs.length; i++) {
			if (theTcbs[i].isJava()) {
				theReturn = true ;
			}
		}
		return theReturn;
	}
	/**
	 * If a imageSpace is inferior, get the thread that died.
	 * Otherwise return null.
	 * @return Inferior thread
	 */
	public ImageThreadProxy getCurrentThread(){
		return null;
	}
	
	/**
	 * Get process environment.  A views that alters the value of a
	 * returned property must not cause this functions later return
	 * values to change.
	 * 
	 * @return a set of key/value pairs
	 */
	Properties envVars = null;
	public Properties getEnvironment() 
	      throws DataUnavailable, CorruptDataException
    {
	    
	    // envVars is filled as the list is read. A read that fails drops it, so the next call
	    // reads, and reports, again.
	    if (envVars == null) {
		    try{    
				envVars = new Properties();
				
				// Follows a chain of pointers: CAA+0x2f0, then +0x58, then a list of 4-byte string
				// pointers ending in a 0 pointer. Each string is zero-terminated Cp1047 text.
				int ceeedb = space.readInt(samplecaa+0x2f0);
				int envar = space.readInt(ceeedb+0x58);
				int env = 0;
				for(;
		            (env = space.readInt(envar)) != 0;
		            envar += 4)
				{
				    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				    int c;
				    while ((c = space.readUnsignedByte(env++)) != 0) {
				        bytes.write(c);
				    }
		            String name = Cp1047.getString(bytes.toByteArray());
		            int eq = name.indexOf('=');
		            // Splits at the first '=' only, so "A=B=C" gives key "A" and value "B=C".
		            // Entries with no '=' are dropped, and a repeated key keeps its last value.
		            if (eq >= 0) {
		                String key = name.substring(0, eq);
		                String value = name.substring(eq + 1);
		                envVars.setProperty(key, value);
		            }
				}


		    } catch(IOException e) {
				envVars = null;
				CorruptData corruptData = new CorruptDataImpl(
				"Error getting environment. CAA=0x" +
				  Integer.toHexString(samplecaa));
				CorruptDataException cde = new CorruptDataException(corruptData);
				cde.initCause(e);
				throw cde;    		
				
		    	}
	    	}
 
    	return (Properties) envVars.clone();

		}
			
	
	/**
	 * @return An String describing the signal name. If this 
	 * information is unavailable (i.e. not relevant to 
	 * the current thread) then <code>DataUnavailable</code> 
	 * is thrown.
	 */
	public String getSignalName()
	      throws DataUnavailable
    {
		// getSignalNumber always throws DataUnavailable, so the switch is never reached. Numbers
		// outside 0 to 34 would map to "".
		switch (getSignalNumber()) { 
            case 0 : return "NULL";
            case 1 : return "HUP";
            case 2 : return "INT";
            case 3 : return "ABRT";
            case 4 : return "ILL";
            case 5 : return "POLL";
            case 6 : return "URG";
            case 7 : return "STOP";
            case 8 : return "FPE";
            case 9 : return "KILL";
            case 10: return "BUS";
            case 11: return "SEGV";
            case 12: return "SYS";
            case 13: return "PIPE";
            case 14: return "ALRM";
            case 15: return "TERM";
            case 16: return "USR1";
            case 17: return "USR2";
            case 18: return "ABND";
            case 19: return "CONT";
            case 20: return "CHLD";
            case 21: return "TTIN";
            case 22: return "TTOU";
            case 23: return "IO";
            case 24: return "QUIT";
            case 25: return "TSTP";
            case 26: return "TRAP";
            case 27: return "IOERR";
            case 28: return "WINCH";
            case 29: return "XCPU";
            case 30: return "XFSZ";
            case 31: return "VTALRM";
            case 32: return "PROF";
            case 33: return "DCE";
            case 34: return "DUMP";
        }     
        return "";
    }
	
	/**
	 * @return An integer describing the signal number. If this 
	 * information is unavailable (i.e. not relevant to 
	 * the current thread) then <code>DataUnavailable</code> 
	 * is thrown.
	 */
	public int getSignalNumber()
	      throws DataUnavailable
    {
        // The signal number is not read from the svc dump.
        throw new DataUnavailable();
    }

	/**
	 * @return iterator of ImageModule
	 */
	public Iterator getLibraries() {
		// If the DLL list cannot be read, an empty iterator is returned. Each module gets one
		// section at its WSA address, with size -1 and name "unknown".
		ArrayList libs = new ArrayList();
		Dll[] dlls;
		try {
		   dlls = space.dlls();
		} catch (Exception e) {
		    return new ArrayList().iterator();
		}
		int libCount = dlls.length;
		for (int i = 0; i < libCount; i++)
		{
			ArrayList sectionVec = new ArrayList();
			sectionVec.add(new ImageSectionImpl(context,dlls[i].getWsa(),-1,"unknown",false,false,false,false));
			libs.add(new ImageModuleProxy(dlls[i].getName(),sectionVec));
		}
		
		return libs.iterator();
	}
	
	/**
	 * @return iterator of ImageLock objects
	 */ 
	public Iterator getLocks() {
		return new ArrayList().iterator();
	}


	private long jvm = -1  ;
	ArrayList runtimes = null ;
	/**
	 * @return an iterator of JavaRuntime objects
	 */
	public Iterator getRuntimes() {
		// Only the first Java thread whose execenv and jvmP read succeed yields a runtime. Threads
		// with corrupt or unreadable data are skipped.
		if (runtimes!=null) { 
			return runtimes.iterator() ;
		}
		runtimes = new ArrayList() ;
		Iterator threadsIterator = getThreads() ;
		ImageThreadProxy t = null ;
		OUTER: while(threadsIterator.hasNext()) {
			t= (ImageThreadProxy) threadsIterator.next() ;
			if (!t.getIsJava()) {
				continue;
			} else {
				try {
					DataObject execEnvDO = new DataObject(null,"execenv",context);
					execEnvDO.setAddress(t.getEEAddress());
					jvm = execEnvDO.getReader().getLong("(Long)jvmP") ;
					// Also sets javaVM, which populateArrayListOfJavaThreads needs, so a runtime
					// must have been found first.
					javaVM = (JavaRuntimeEffigy) Effigy.create("JavaRuntimeEffigy", context.getPointer(jvm).getAddress(), context, context.getPlatformName());
					javaVM.setProcessAndJVM(this,jvm) ;
					runtimes.add(javaVM);
					break OUTER ;
				} catch (CorruptDataException e) {
					System.err.println("SvcProcessImpl.getRuntimes() CorruptDataException") ;
					continue OUTER ; 
				} catch (MemoryAccessException e) {
					System.err.println("SvcProcessImpl.getRuntimes() MemoryAccessException") ;
					continue OUTER ; 
				} 
			}
		}
		return  runtimes.iterator();  // note that we return a new iterator every time
	}

	
	
	/**
	 * This provides an interface to the soft RAS in the core file.
	 * @return A Ras object describing the soft RAS
	 */
	public Ras getRas()
	{
		return image.getRas() ;
	}
	
	/**
	 * Returns "meta data" about the process. What this data contains is
	 * platform specific. It is provided to allow software that will
	 * complement DTFJ (such as drivers for machine specific data) access to
	 * raw data. It is expected that most DTFJ systems will just return null.
	 * The byte array returned may contain binary data.
	 */
	public byte[] getMetaData() {
		return null;
	}
	
	Iterator envVarsIterator = null ;
	/**
	 * Built once. Both the list and the iterator are cached, so the first caller consumes it. If
	 * getEnvironment throws, it stays null and the next call tries again.
	 */
	private Iterator getEnvVarsIterator() {
		if (envVarsIterator ==null) {
			ArrayList envVarsArrayList = new ArrayList() ;
			try {
			Iterator envIterator = this.getEnvironment().entrySet().iterator();
			while (envIterator.hasNext()) {
				// Entry.toString gives "key=value" for each environment entry.
				envVarsArrayList.add(new EnvVarProxy(envIterator.next().toString()));
			}
			envVarsIterator = envVarsArrayList.iterator() ;
			} catch (DataUnavailable e) {
				System.err.println("SvcProcessImpl.getEnvVarsIterator() DataUnavailable"); //$NON-NLS-1$
			} catch (CorruptDataException e) {
				System.err.println("SvcProcessImpl.getEnvVarsIterator() CorruptDataException"); //$NON-NLS-1$
			}
		}
		return envVarsIterator;
	}
	
	private String commandLine= null ;
	/**
	 * @return A String containing the command line
	 */
	public String getCommandLine() {
		// The last IBM_JAVA_COMMAND_LINE entry wins. "Not Available" remains when there is none or
		// the environment cannot be read.
		if (commandLine == null){
			commandLine= "Not Available" ;
			Iterator iter = getEnvVarsIterator();
			EnvVarProxy envVar = null ;
			while (iter != null && iter.hasNext()) {
				envVar = (EnvVarProxy) iter.next() ;
				if (envVar.getName().equals("IBM_JAVA_COMMAND_LINE")) { //$NON-NLS-1$
					commandLine = envVar.getValue();
				}
			}	
		}
		return commandLine;
	}
	
	/**
	 * @return Main executable that started this process
	 * @throws DataUnavailable if executable unknown
	 * @throws CorruptDataException
	 */
	public ImageModuleProxy getExecutable() 
		throws DataUnavailable, CorruptDataException {
		// At this time we don't have the information we need to supply this information.
		throw new DataUnavailable("SvcProcessImpl.getExecutable() missing executable information.");   
	}
	
	/**
	 * @return pointer size of this process in bits
	 */
	public int getPointerSize()
	{
		return context.getWordLength().size * 8 ;
	}
	boolean populatedJavaThreads = false ;
	ArrayList javaThreads = null;
	public Iterator getJavaThreads() {
		if (! populatedJavaThreads) {
			populateArrayListOfJavaThreads();
		}
		// An empty iterator when there are no Java threads.
		if (0 == javaThreads.size() ) {
			System.err.println("There are no java threads associated with this runtime");
		}
		return javaThreads.iterator();
	}
	
	HashMap execenv_and_threads = new HashMap();
	public void populateArrayListOfJavaThreads() {
		Iterator thrs = threads.iterator() ;
		javaThreads = new ArrayList() ;
		// Throws NullPointerException unless getRuntimes has already set javaVM.
		JavaRuntimeProxyImpl runtime = (JavaRuntimeProxyImpl) javaVM.getProxy() ;
		
		while(thrs.hasNext())  {
			SvcThreadImpl t = (SvcThreadImpl)thrs.next() ;
			if (t.getIsJava()) {
				try {
					JavaThreadProxyImpl jt = new JavaThreadProxyImpl( t, context, runtime) ;
					javaThreads.add(jt);
					execenv_and_threads.put(new Long(t.getEEAddress()) , jt) ;
				} catch (CorruptDataException e) {
					// Keep the corrupt data in place of the thread
					javaThreads.add(e.getCorruptData());
				}
			}
		}
		populatedJavaThreads= true ;
	}
	
	
	/**
	 * The key must be a Long equal to the thread's EE address. Threads that failed to load are
	 * never found.
	 */
	public JavaThreadProxy getJavaThread(Long eeAddress) {
		if (! populatedJavaThreads) {
			populateArrayListOfJavaThreads();
		}
		if (0 == javaThreads.size() ) {
			System.err.println("There are no java threads associated with this runtime");
			return null ;
		}
		return (JavaThreadProxy) execenv_and_threads.get(eeAddress);
	}
}
