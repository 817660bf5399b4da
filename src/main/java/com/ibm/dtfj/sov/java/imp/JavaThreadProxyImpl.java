/*
 * Gives the Java view of one native thread in a dump, reading its priority, state, name, thread
 * object and Java stack memory from the execenv structure at the image thread's EE address.
 * Priority, state, name and object are each read on first request and cached in a field, so later
 * calls return the stored value without reading memory. getState reads a raw state whose location
 * and meaning depend on the platform name, maps it onto one common set of values, and then applies
 * a sleeping override. Stack frames come from the image thread, and equality and hashing use the
 * execenv DataObject.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.imp.ImagePointerEffigy;
import com.ibm.dtfj.sov.imp.JavaThreadEffigy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

import java.util.Iterator;
import java.util.Vector;

/** proxy class for thread objects in the target image */
public class JavaThreadProxyImpl implements JavaThreadProxy
  {
    private ImageThreadProxy imageThread;
    private AddressSpaceProxy context;
    /**
     * The execenv structure at the EE address; every field read here goes through its reader, and
     * equals and hashCode compare it.
     */
    public DataObject dobj = null;
    private String  myThreadName = null;
    /**
     * getState compares this with "windows", "linux", "aix" and "zos"; for any other name the raw
     * state is never read and stays 0 before the sleeping check.
     */
    String platformName = null;
    private JavaObjectProxy threadObject=null;
    private JavaRuntimeProxyImpl jvm = null;

    /**
     * Proxy class for thread objects in the target image
     * @param imageThread The image thread object that is wrapped by this object
     * @param context the address space object containing the thread object
     * @param jvm the Java runtime this thread belongs to
     */
    public JavaThreadProxyImpl(ImageThreadProxy imageThread, AddressSpaceProxy context, JavaRuntimeProxyImpl jvm) throws CorruptDataException
    {
        this.imageThread=imageThread;
        this.context=context;
        this.jvm = jvm;
        dobj = new DataObject( null, "execenv", context );
        dobj.setAddress(imageThread.getEEAddress());
        this.platformName = context.getPlatformName();
   }
    
    /**
     * Uses the same EE address as dobj, so this pointer and the execenv structure start at one
     * place.
     */
    public ImagePointerProxy getJNIEnv()
    {
        return new ImagePointerProxy( imageThread.getEEAddress(), context );
    }
    
    /**
     * -1 means not yet read, so a priority stored as -1 is read again on every call.
     */
    private int   myThreadPriority = -1;
    
    /**
     * Raw platform state codes matched in getState; LINUX_SUSPENDED_CONVAR, 4112, is
     * LINUX_CONDVAR_WAIT plus LINUX_SUSPENDED, and the LINUX131 codes are matched alongside the
     * newer Linux ones.
     */
    public static final int AIX_RUNNABLE = 0;
    public static final int AIX_SUSPENDED = 1;
    public static final int AIX_CONDVAR_WAIT = 2;
    public static final int AIX_STARTING = 3;

    public static final int LINUX_RUNNABLE = 0;
    public static final int LINUX_SUSPENDED = 16;
    public static final int LINUX131_SUSPENDED = 1;
    public static final int LINUX_CONDVAR_WAIT = 4096;
    public static final int LINUX131_CONDVAR_WAIT = 2;
    public static final int LINUX_SUSPENDED_CONVAR = 4112;
    
    public static final int WIN_RUNNABLE = 0;
    public static final int WIN_SUSPENDED = 1;
    public static final int WIN_SUSPENDED_CONDVAR = 2;
    public static final int WIN_CONDVAR_WAIT = 3;

    public static final int ZOS_STARTING = 1;
    public static final int ZOS_READY = 2;
    public static final int ZOS_EXITING = 3;
    public static final int ZOS_STOPPED = 11;
    public static final int ZOS_RUNNING = 21;
    public static final int ZOS_WAITING = 22;
    public static final int ZOS_SLEEPING = 23;
    public static final int ZOS_CONDVAR_WAIT = 24;
    public static final int ZOS_BLOCKING = 25;
    
    private int   myThreadState ;

    public int getPriority() throws CorruptDataException
    {
        if (myThreadPriority == -1) {
            try { 
                myThreadPriority = dobj.getReader().getInteger("thread_priority|(sys_thread)sys_thr.java_priority|\"5\"");                
            } catch (MemoryAccessException e) {
                throw new CorruptDataException( new com.ibm.dtfj.sov.image.CorruptDataImpl( e.getPointer(), e.getMessage() ) );
            }
        }
        return myThreadPriority;
    }

    public JavaObjectProxy getObject() throws CorruptDataException {
    	if (threadObject == null) {
    		try {
    			// The thread field is read as an address and passed to
    			// JavaObjectProxyImpl.getInstance; a failed read leaves threadObject null, so the
    			// next call tries again.
    			long objectAddress = dobj.getReader().getLong("(Long)thread");
    			threadObject = JavaObjectProxyImpl.getInstance(objectAddress, context);
    		} catch (MemoryAccessException e) {
    			throw new CorruptDataException( new com.ibm.dtfj.sov.image.CorruptDataImpl( e.getPointer(), e.getMessage() ) );    			
    		}
    	}
    	return threadObject;
    }
    
    boolean myThreadStateSet = false;
    public int getState() throws CorruptDataException
    {
        if (!myThreadStateSet) {
            // The flag is set before any read, so when a read throws, later calls skip reading and
            // return whatever myThreadState then holds: 0, the raw value or the mapped value.
            myThreadStateSet= true;
            try {
            	if (platformName.equals("windows") || platformName.equals("linux")){
            		myThreadState = dobj.getReader().getint( "(sys_thread)sys_thr.state.value|(sys_thread)sys_thr.state" );
            	} else if (platformName.equals("aix") ||platformName.equals("zos")){
            		myThreadState = dobj.getReader().getint("(sys_thread)sys_thr.state");
            	}
                                
                // map the platform thread state onto a Java thread state value
                if (platformName.equals("aix")){
                    // A raw AIX value outside the four constants is returned unmapped; the z/OS
                    // and Windows switches pass unknown values through the same way.
                    switch (myThreadState) {
                        case AIX_RUNNABLE:   { myThreadState = 5;      break; }
                        case AIX_SUSPENDED:  { myThreadState = 1048577;  break; }
                        case AIX_CONDVAR_WAIT:	{ myThreadState = 129;    break; }
                        case AIX_STARTING:	{ myThreadState = 0;  break; }
                    }
                }else if (platformName.equals("zos")) {                   
                    switch (myThreadState) {
                        case ZOS_STARTING: { myThreadState = 0;  break; }
                        case ZOS_READY:   { myThreadState = 4;      break; }
                        case ZOS_RUNNING: { myThreadState = 5;      break; }
                        case ZOS_WAITING:	{ myThreadState = 129;    break; }
                        case ZOS_SLEEPING:	{ myThreadState = 65;  break; }
                        case ZOS_CONDVAR_WAIT: { myThreadState = 129;  break; }
                        case ZOS_BLOCKING: { myThreadState = 1025;  break; }
                        case ZOS_EXITING:	{ myThreadState = 2;  break; }
                        case ZOS_STOPPED:	{ myThreadState = 2;  break; }
                    }                      
                } else if (platformName.equals("linux")) {

                	// Unlike the other platforms, Linux replaces any unlisted raw value with the
                	// fixed default below.
                	switch (myThreadState) {
                    case LINUX_RUNNABLE:   { myThreadState = 5;      break; }
                    case LINUX_CONDVAR_WAIT:
                    case LINUX131_CONDVAR_WAIT: 	{ myThreadState = 129;      break; }
                    case LINUX_SUSPENDED:	
                    case LINUX131_SUSPENDED:
                    case LINUX_SUSPENDED_CONVAR: { myThreadState = 1048577; break; }
                    default : { myThreadState = -1160716161; }
                    }
        
                }else if(platformName.equals("windows")){
                    switch (myThreadState) {
                        case WIN_SUSPENDED: // suspended and on condvar
                        case WIN_SUSPENDED_CONDVAR: 	{ myThreadState = 1048577;   break;}
                        case WIN_CONDVAR_WAIT:	{ myThreadState = 129;    break; }
                        case WIN_RUNNABLE:   { myThreadState = 5;      break; }
                    }
                
                } 
                //a sleeping live thread overrides the state set above
                if(((dobj.getReader().getint("isSleeping")) != 0)&& ((myThreadState & 1) != 0 )) {  
                    // Example: AIX raw 2 maps to 129, whose low bit is set, so a nonzero
                    // isSleeping gives 193; AIX_STARTING maps to 0 with the low bit clear and is
                    // never overridden. The Linux default is odd, so it can be overridden too.
                    myThreadState = 193;
                }
            } catch (MemoryAccessException e) {
                throw new CorruptDataException( new com.ibm.dtfj.sov.image.CorruptDataImpl( e.getPointer(), e.getMessage() ) );
            }
        }
        return myThreadState;
    }

    public ImageThreadProxy getImageThread(){
         return imageThread;
    }
    
    /**
     * Walks a chain of JavaStack structures from initial_stack, following next until it reads 0;
     * each structure becomes one section from its own address up to its end_data.
     */
    public Iterator getStackSections()
    {
        Vector javaStackSections = new Vector();
        long currentAddress = -1;
        long endOfSection = -1;
        int size=0;
        
        try { 
            currentAddress = this.dobj.getReader().getlong( "(long)"+"initial_stack" );
            DataObject stackDO = new DataObject( null, "JavaStack", this.context );
            while(currentAddress != 0){
                stackDO.setAddress(currentAddress);
                endOfSection = stackDO.getReader().getlong("(long)"+"end_data");
                // Example: a stack at 0x2000 with end_data 0x3000 gives a 0x1000-byte section; the
                // difference is cast to int.
                size = (int)(endOfSection - currentAddress);
                
                ImagePointerProxy base = new ImagePointerProxy(currentAddress, this.context);
                ImagePointer myBasePointer = (ImagePointerEffigy)Effigy.create("ImagePointerEffigy", base, this.context, this.context.getPlatformName());	
                javaStackSections.add(new ImageSectionImpl(myBasePointer, size, "JavaStackSection", false, false, false, false)); 
                currentAddress = stackDO.getReader().getlong( "(long)"+"next" );
            }            
        }catch (CorruptDataException e) {	
            // A read failure appends one corrupt-data entry and ends the walk, keeping the
            // sections collected before it.
            javaStackSections.add( e.getCorruptData() );
        } catch (MemoryAccessException e) {
            javaStackSections.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
        }
        return javaStackSections.iterator();
    }
    
    public Iterator getStackFrames()
    {
        return imageThread.getJavaFrames();
    }

    public String getName() throws CorruptDataException
    {
        if(myThreadName==null)
        {
            try {
                // Read through the thread object's name field and cached; on failure the pointer
                // is kept but the message is replaced with a fixed text.
                myThreadName = dobj.getReader().getString("(Hjava_lang_Thread*)thread.obj.name");
            } catch (MemoryAccessException e) {
                throw new CorruptDataException( new com.ibm.dtfj.sov.image.CorruptDataImpl( e.getPointer(), "Thread name corrupt" ) );
            }
        }
        return myThreadName;
    }
    
    /**
     * A JavaThreadEffigy is unwrapped to its proxy, so both compare by their execenv DataObject,
     * matching hashCode.
     */
    public boolean equals(Object obj)
    {
        JavaThreadProxyImpl objProxy = null;
        if (obj instanceof JavaThreadEffigy) {
            objProxy = (JavaThreadProxyImpl)((JavaThreadEffigy)obj).getProxy();
        } else if (obj instanceof JavaThreadProxyImpl) {
            objProxy = (JavaThreadProxyImpl) obj;
        } else {
            return false;
        }
        return this.dobj.equals(objProxy.dobj);
    }
    
    public int hashCode()
    {
        return dobj.hashCode();	
    }


  }
