package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImageModuleProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.image.ImageSymbolProxy;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.imp.JavaRuntimeEffigy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;
import com.ibm.dtfj.sov.java.imp.JavaThreadProxyImpl;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * A PROCESS record of an ADDRSPC entry of an SDFF file; everything but the Java runtime is read
 * in the constructor. All numbers are big-endian longs, strings are ASCII without a terminator:
 * <pre>
 *  0  long length of the record, with its subsections
 *  8  char[8] "PROCESS "
 * 16  long process id
 * 24  long signal number (0 = none)
 * 32  long index, among the THREAD subsections, of the current (failing) thread (-1 = none)
 * 40  long n, the length of the command line
 * 48  n bytes command line
 *     then subsections back to back up to the end of the record, each starting with
 *     {long length (from its start) | char[8] eye}:
 *     "THREAD  "  a thread (see SDFFThread)
 *     "ENVDATA "  long count | count x {long n | n bytes "name=value"}
 *     "LOADED  "  long count | count x module {long n | n bytes name | long base address |
 *                 long size | long symbolCount | symbolCount x {long n | n bytes name | long address}}
 *                 The first module is the executable, the others are the libraries.
 * </pre>
 * Unknown subsections are skipped.
 */
public class SDFFProcess implements ImageProcessProxy {

	private static final String[] SIGNAL_NAMES = {null, "SIGHUP", "SIGINT", "SIGQUIT", "SIGILL",
		"SIGTRAP", "SIGABRT", "SIGBUS", "SIGFPE", "SIGKILL", "SIGUSR1", "SIGSEGV", "SIGUSR2",
		"SIGPIPE", "SIGALRM", "SIGTERM"};

	private SDFFAddressSpace context;
	private long processID;
	private long signalNumber;
	private int currentThreadIndex;
	private String commandLine;
	private Vector threads = new Vector();
	private Properties environment = new Properties();
	private List modules = new ArrayList();

	private ArrayList runtimes;
	private ArrayList javaThreads;
	private HashMap javaThreadsByEE;

	/**
	 * @param offset file offset of the record
	 * @param length length of the record
	 * @param raf the SDFF file
	 * @param addressSpace the address space of the process
	 * @param dump the dump
	 */
	public SDFFProcess(long offset, long length, RandomAccessFile raf, SDFFAddressSpace addressSpace, SDFFDump dump) throws IOException {
		this.context = addressSpace;
		long end = offset + length;
		raf.seek(offset + 16);
		processID = raf.readLong();
		signalNumber = raf.readLong();
		currentThreadIndex = (int) raf.readLong();
		commandLine = readString(raf, end);
		long sub = raf.getFilePointer();
		byte[] eye = new byte[8];
		while (sub + 16 <= end) {
			raf.seek(sub);
			long subLength = raf.readLong();
			raf.readFully(eye);
			String name = new String(eye, "ASCII");
			if (subLength < 16 || sub + subLength > end) {
				throw new IOException("invalid " + name + " subsection length " + subLength + " at file offset " + sub);
			}
			Trace.writeToTrace("SDFFProcess: " + name + " at " + sub);
			if (name.equals(SdffConstants.SEGMENT_Eye_SdffThread)) {
				try {
					threads.add(new SDFFThread(sub, raf, context, dump));
				} catch (IOException e) {
					threads.add(new CorruptDataImpl("Corrupt THREAD at file offset " + sub + ": " + e));
				}
			} else if (name.equals(SdffConstants.SEGMENT_Eye_SdffEnvData)) {
				long count = raf.readLong();
				for (long i = 0; i < count; i++) {
					String var = readString(raf, end);
					int eq = var.indexOf('=');
					if (eq >= 0) {
						environment.setProperty(var.substring(0, eq), var.substring(eq + 1));
					}
				}
			} else if (name.equals(SdffConstants.SEGMENT_Eye_SdffLoaded)) {
				long count = raf.readLong();
				for (long i = 0; i < count; i++) {
					modules.add(readModule(raf, end));
				}
			}
			sub += subLength;
		}
	}

	private static String readString(RandomAccessFile raf, long end) throws IOException {
		long n = raf.readLong();
		if (n < 0 || raf.getFilePointer() + n > end) {
			throw new IOException("invalid string length " + n + " at file offset " + (raf.getFilePointer() - 8));
		}
		byte[] b = new byte[(int) n];
		raf.readFully(b);
		return new String(b, "ASCII");
	}

	private ImageModuleProxy readModule(RandomAccessFile raf, long end) throws IOException {
		String name = readString(raf, end);
		long base = raf.readLong();
		long size = raf.readLong();
		long symbolCount = raf.readLong();
		List sections = new ArrayList();
		sections.add(new ImageSectionImpl(context, base, size, name, false, false, false, false));
		List symbols = new ArrayList();
		for (long i = 0; i < symbolCount; i++) {
			String symbol = readString(raf, end);
			symbols.add(new ImageSymbolProxy(symbol, new ImagePointerProxy(raf.readLong(), context)));
		}
		return new ImageModuleProxy(name, sections, symbols);
	}

	public String getID() {
		return Long.toString(processID);
	}

	public Iterator getThreads() {
		return threads.iterator();
	}

	public ImageThreadProxy getCurrentThread() throws CorruptDataException {
		if (currentThreadIndex < 0 || currentThreadIndex >= threads.size()) {
			return null;
		}
		Object thread = threads.get(currentThreadIndex);
		if (thread instanceof CorruptDataImpl) {
			throw new CorruptDataException((CorruptDataImpl) thread);
		}
		return (ImageThreadProxy) thread;
	}

	public Properties getEnvironment() {
		return environment;
	}

	public String getCommandLine() throws DataUnavailable {
		if (commandLine.length() == 0) {
			throw new DataUnavailable("no command line recorded");
		}
		return commandLine;
	}

	public ImageModuleProxy getExecutable() throws DataUnavailable {
		if (modules.isEmpty()) {
			throw new DataUnavailable("no executable recorded");
		}
		return (ImageModuleProxy) modules.get(0);
	}

	public Iterator getLibraries() {
		return modules.isEmpty() ? modules.iterator() : modules.subList(1, modules.size()).iterator();
	}

	public int getSignalNumber() {
		return (int) signalNumber;
	}

	public String getSignalName() throws DataUnavailable {
		if (signalNumber <= 0) {
			throw new DataUnavailable("no signal recorded");
		}
		if (signalNumber < SIGNAL_NAMES.length) {
			return SIGNAL_NAMES[(int) signalNumber];
		}
		return "signal " + signalNumber;
	}

	public int getPointerSize() {
		return context.getWordLength().size * 8;
	}

	/**
	 * The Java runtime of the process, found through the execenv structure of its first Java
	 * thread whose jvmP can be read (so it needs the structure layouts of the dump).
	 */
	public Iterator getRuntimes() {
		if (runtimes == null) {
			runtimes = new ArrayList();
			for (Iterator i = threads.iterator(); i.hasNext();) {
				Object thread = i.next();
				if (!(thread instanceof ImageThreadProxy) || !((ImageThreadProxy) thread).getIsJava()) {
					continue;
				}
				try {
					DataObject execEnv = new DataObject(null, "execenv", context);
					execEnv.setAddress(((ImageThreadProxy) thread).getEEAddress());
					long jvm = execEnv.getReader().getlong("(Long)jvmP");
					JavaRuntimeEffigy runtime = (JavaRuntimeEffigy) Effigy.create("JavaRuntimeEffigy", jvm, context, context.getPlatformName());
					runtime.setProcessAndJVM(this, jvm);
					runtimes.add(runtime);
					break;
				} catch (CorruptDataException e) {
					Trace.writeToTrace("SDFFProcess.getRuntimes: " + e.getMessage());
				} catch (MemoryAccessException e) {
					Trace.writeToTrace("SDFFProcess.getRuntimes: " + e.getMessage());
				}
			}
		}
		return runtimes.iterator();
	}

	private void loadJavaThreads() {
		if (javaThreads != null) {
			return;
		}
		javaThreads = new ArrayList();
		javaThreadsByEE = new HashMap();
		Iterator r = getRuntimes();
		if (!r.hasNext()) {
			return;
		}
		JavaRuntimeProxyImpl runtime = (JavaRuntimeProxyImpl) ((JavaRuntimeEffigy) r.next()).getProxy();
		for (Iterator i = threads.iterator(); i.hasNext();) {
			Object thread = i.next();
			if (thread instanceof ImageThreadProxy && ((ImageThreadProxy) thread).getIsJava()) {
				ImageThreadProxy imageThread = (ImageThreadProxy) thread;
				imageThread.setRuntime(runtime);
				try {
					JavaThreadProxyImpl javaThread = new JavaThreadProxyImpl(imageThread, context, runtime);
					javaThreads.add(javaThread);
					javaThreadsByEE.put(new Long(imageThread.getEEAddress()), javaThread);
				} catch (CorruptDataException e) {
					javaThreads.add(e.getCorruptData());
				}
			}
		}
	}

	public Iterator getJavaThreads() {
		loadJavaThreads();
		return javaThreads.iterator();
	}

	public JavaThreadProxy getJavaThread(Long eeAddress) {
		loadJavaThreads();
		return (JavaThreadProxy) javaThreadsByEE.get(eeAddress);
	}
}
