/*
 * A command-line tool that opens a dump through an image factory loaded by reflection and prints
 * the native and Java contents of the dump. It then handles any -at and -struct requests against
 * the first address space. main delegates to run, which reads the arguments, opens the image and
 * calls print. print walks address spaces into processes, and printProcess fans out to
 * printModule, printThread and printRuntime, which in turn uses printObject, printClass and
 * printJavaThread. Most queries go through value with a Getter lambda, so a DTFJException on one
 * item becomes inline text and does not stop the listing. Iterator elements that are not the
 * expected type are printed as corrupt and skipped.
 */
package examples;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageFactory;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageRegister;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.ImageStackFrame;
import com.ibm.dtfj.image.ImageSymbol;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.java.JavaVMInitArgs;
import com.ibm.dtfj.java.JavaVMOption;
import com.ibm.dtfj.java.sov.SovJavaObject;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.imp.ImageAddressSpaceEffigy;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Does the part of a dump viewer: loads the image factory by its class name, opens the dump (and
 * structure XML) named on the command line and prints the native model and, for each Java runtime
 * of a process, its init args, heaps and objects, class loaders and classes, threads, monitors and
 * trace buffers.
 *
 * <pre>
 * DumpViewer &lt;dump&gt; [&lt;structures.xml&gt;] [-at &lt;hexaddr&gt;]... [-struct &lt;name&gt; &lt;hexaddr&gt; &lt;member&gt;[,&lt;member&gt;...]]...
 * </pre>
 * -at prints the memory at an address through an ImagePointer; -struct prints named members of a
 * structure of the structure XML, read through a DataObject.
 */
public class DumpViewer {

	/**
	 * The image factory class, loaded in run through its no-argument constructor, so it only has
	 * to be present at run time.
	 */
	static final String FACTORY = "com.ibm.dtfj.image.sov.ImageFactory";
	static final String USAGE = "Usage: DumpViewer <dump> [<structures.xml>] [-at <hexaddr>]... [-struct <name> <hexaddr> <member>[,<member>...]]...";

	public static void main(String[] args) throws Exception {
		// System.exit is called only for a nonzero code, so a successful run simply returns from
		// main.
		int rc = run(args);
		if (rc != 0) {
			System.exit(rc);
		}
	}

	/**
	 * @return the exit code: 0, 1 for a wrong command line, 2 for a file that cannot be opened
	 */
	static int run(String[] args) throws Exception {
		// With no dump argument there is nothing to open, so the usage line is printed and 1 is
		// returned.
		if (args.length == 0) {
			System.err.println(USAGE);
			return 1;
		}
		// first is the index of the first option. The second argument counts as the structure XML
		// only when it does not start with a dash. For example, 'dump -at 10' leaves first at 1,
		// while 'dump s.xml -at 10' moves it to 2.
		int first = 1;
		File structures = null;
		if (args.length > 1 && !args[1].startsWith("-")) {
			structures = new File(args[1]);
			first = 2;
		}
		// A missing class or a failing constructor throws out of run through its throws clause
		// instead of returning an exit code.
		ImageFactory factory = (ImageFactory) Class.forName(FACTORY).getDeclaredConstructor().newInstance();
		Image image;
		try {
			// The two-argument getImage is used only when a structure file was given. An
			// IOException from either form becomes exit code 2.
			image = structures == null ? factory.getImage(new File(args[0])) : factory.getImage(new File(args[0]), structures);
		} catch (IOException e) {
			System.err.println("Cannot open " + args[0] + ": " + e.getMessage());
			return 2;
		}
		// The full listing prints before any option is handled, so -at and -struct output always
		// comes after it.
		print(image);
		for (int i = first; i < args.length; i++) {
			// Each option works against the first address space the image reports, which is
			// fetched again for every option.
			ImageAddressSpace space = (ImageAddressSpace) image.getAddressSpaces().next();
			// Checks that enough arguments follow: -at needs one more and -struct needs three
			// more. For 'dump -struct T 10', the length is 4 and i is 1, so i + 3 is 4, usage is
			// printed and 1 is returned. && binds tighter than ||, so each length test applies
			// only to its own option.
			if (args[i].equals("-at") && i + 1 >= args.length || args[i].equals("-struct") && i + 3 >= args.length) {
				System.err.println(USAGE);
				return 1;
			}
			// An argument that is neither -at nor -struct matches no branch and is passed over
			// without output.
			if (args[i].equals("-at")) {
				// The address is parsed as hex without a 0x prefix. ++i consumes it, so the loop's
				// own increment moves past it.
				printMemory(space.getPointer(Long.parseLong(args[++i], 16)));
			} else if (args[i].equals("-struct")) {
				// Members are given comma-separated, so 'a,b' becomes two reads. Adding 3 to i
				// skips the three consumed arguments before the loop adds one more.
				printStructure(space, args[i + 1], Long.parseLong(args[i + 2], 16), args[i + 3].split(","));
				i += 3;
			}
		}
		return 0;
	}

	static String value(Getter g) {
		// String.valueOf turns a null result into the text null. Only DTFJException is caught, and
		// it becomes text of the form <SimpleClassName: message>, so one unreadable value does not
		// end the line around it.
		try {
			return String.valueOf(g.get());
		} catch (DTFJException e) {
			return "<" + e.getClass().getSimpleName() + ": " + e.getMessage() + ">";
		}
	}

	/**
	 * A single-method callback, so that lambdas can call methods that throw the checked
	 * DTFJException.
	 */
	interface Getter {
		Object get() throws DTFJException;
	}

	static String hex(ImagePointer p) {
		// For example, address 4096 gives 0x1000, and a null pointer gives the text null.
		return p == null ? "null" : "0x" + Long.toHexString(p.getAddress());
	}

	static void print(final Image image) {
		System.out.println("System: " + value(() -> image.getSystemType()) + " (" + value(() -> image.getSystemSubType()) + ")");
		System.out.println("Processor: " + value(() -> image.getProcessorType()) + " (" + value(() -> image.getProcessorSubType())
				+ "), count " + value(() -> image.getProcessorCount()));
		System.out.println("Created: " + value(() -> image.getCreationTime()));
		// The elements may be CorruptData rather than the expected type, so each one is
		// type-tested before the cast.
		for (Iterator spaces = image.getAddressSpaces(); spaces.hasNext();) {
			Object o = spaces.next();
			if (o instanceof CorruptData) {
				System.out.println("Address space: corrupt: " + o);
				continue;
			}
			ImageAddressSpace space = (ImageAddressSpace) o;
			System.out.println("Address space " + space);
			for (Iterator i = space.getImageSections(); i.hasNext();) {
				printSection("  Section ", i.next());
			}
			for (Iterator i = space.getProcesses(); i.hasNext();) {
				printProcess(i.next());
			}
		}
	}

	static void printSection(String prefix, Object o) {
		if (o instanceof ImageSection) {
			ImageSection s = (ImageSection) o;
			System.out.println(prefix + s.getName() + " at " + hex(s.getBaseAddress()) + " size 0x" + Long.toHexString(s.getSize()));
		} else {
			System.out.println(prefix + "corrupt: " + o);
		}
	}

	static void printProcess(Object o) {
		if (o instanceof CorruptData) {
			System.out.println("  Process: corrupt: " + o);
			return;
		}
		// Each optional part has its own try or value wrapper, so a failure in the environment or
		// the libraries still lets the threads and runtimes print.
		final ImageProcess p = (ImageProcess) o;
		System.out.println("  Process " + value(() -> p.getID()) + ": " + value(() -> p.getCommandLine()));
		System.out.println("    Signal: " + value(() -> p.getSignalNumber()) + " " + value(() -> p.getSignalName()));
		System.out.println("    Pointer size: " + p.getPointerSize());
		System.out.println("    Executable: " + value(() -> p.getExecutable().getName()));
		try {
			// Copying into a TreeMap prints the environment sorted by key, whatever order the dump
			// returns it in.
			Map env = new TreeMap(p.getEnvironment());
			for (Iterator i = env.entrySet().iterator(); i.hasNext();) {
				System.out.println("    Environment " + i.next());
			}
		} catch (DTFJException e) {
			System.out.println("    " + e);
		}
		try {
			for (Iterator i = p.getLibraries(); i.hasNext();) {
				Object lib = i.next();
				// The inner try catches a failure in one library, so the remaining libraries are
				// still listed. The outer try covers getLibraries itself.
				try {
					printModule(lib);
				} catch (DTFJException e) {
					System.out.println("    " + e);
				}
			}
		} catch (DTFJException e) {
			System.out.println("    " + e);
		}
		// The current thread's ID is read once as text and compared by string with each thread's
		// ID in printThread. With no current thread it is the string null.
		String current = value(() -> p.getCurrentThread() == null ? null : p.getCurrentThread().getID());
		for (Iterator i = p.getThreads(); i.hasNext();) {
			printThread(i.next(), current);
		}
		for (Iterator i = p.getRuntimes(); i.hasNext();) {
			Object rt = i.next();
			if (!(rt instanceof JavaRuntime)) {
				System.out.println("    Runtime: corrupt: " + rt);
				continue;
			}
			printRuntime((JavaRuntime) rt);
		}
	}

	static void printRuntime(final JavaRuntime r) {
		// hex is called inside the lambda because getJavaVM can itself throw.
		System.out.println("    Runtime " + value(() -> r.getVersion()) + " at " + value(() -> hex(r.getJavaVM())));
		// An exception from getJavaVMInitArgs or its version skips the option list and is printed
		// once after Init args.
		try {
			JavaVMInitArgs args = r.getJavaVMInitArgs();
			System.out.println("      Init args version 0x" + Integer.toHexString(args.getVersion()) + ", ignore unrecognized " + args.getIgnoreUnrecognized());
			for (Iterator i = args.getOptions(); i.hasNext();) {
				final Object op = i.next();
				System.out.println("      Option " + (op instanceof JavaVMOption ? value(() -> ((JavaVMOption) op).getOptionString())
						+ " extra " + value(() -> hex(((JavaVMOption) op).getExtraInfo())) : "corrupt: " + op));
			}
		} catch (DTFJException e) {
			System.out.println("      Init args: " + e);
		}
		for (Iterator i = r.getHeaps(); i.hasNext();) {
			JavaHeap heap = (JavaHeap) i.next();
			System.out.println("      Heap " + heap.getName());
			for (Iterator j = heap.getSections(); j.hasNext();) {
				printSection("        Section ", j.next());
			}
			for (Iterator j = heap.getObjects(); j.hasNext();) {
				printObject(j.next());
			}
		}
		for (Iterator i = r.getJavaClassLoaders(); i.hasNext();) {
			final Object l = i.next();
			if (!(l instanceof JavaClassLoader)) {
				System.out.println("      Loader: corrupt: " + l);
				continue;
			}
			// The loader is named by the class and ID of its own object, through name.
			System.out.println("      Loader " + value(() -> name(((JavaClassLoader) l).getObject())));
			for (Iterator j = ((JavaClassLoader) l).getDefinedClasses(); j.hasNext();) {
				printClass(j.next());
			}
		}
		for (Iterator i = r.getThreads(); i.hasNext();) {
			printJavaThread(i.next());
		}
		for (Iterator i = r.getMonitors(); i.hasNext();) {
			final Object m = i.next();
			if (!(m instanceof JavaMonitor)) {
				System.out.println("      Monitor: corrupt: " + m);
				continue;
			}
			final JavaMonitor monitor = (JavaMonitor) m;
			JavaObject locked = monitor.getObject();
			// Lock attributes are added only when the locked object is a SovJavaObject. Other
			// objects print the monitor without them.
			System.out.println("      Monitor " + value(() -> monitor.getName()) + " id " + hex(monitor.getID()) + " owner "
					+ value(() -> monitor.getOwner() == null ? "none" : monitor.getOwner().getName())
					+ (locked instanceof SovJavaObject ? ", lock " + ((SovJavaObject) locked).getLockAttributes() : ""));
			// Enter waiters print before notify waiters, each by thread name.
			for (Iterator j = monitor.getEnterWaiters(); j.hasNext();) {
				final JavaThread t = (JavaThread) j.next();
				System.out.println("        Entering " + value(() -> t.getName()));
			}
			for (Iterator j = monitor.getNotifyWaiters(); j.hasNext();) {
				final JavaThread t = (JavaThread) j.next();
				System.out.println("        Waiting " + value(() -> t.getName()));
			}
		}
		try {
			byte[] header = r.getTraceHeader();
			// A null header prints as none. Header and buffer bytes are rendered with text.
			System.out.println("      Trace header " + (header == null ? "none" : text(header)));
			// The getTraceBuffer result for the name trace is cast to an Iterator. Each element
			// that is not a byte array is printed as corrupt.
			for (Iterator i = (Iterator) r.getTraceBuffer("trace", false); i.hasNext();) {
				Object b = i.next();
				System.out.println("      Trace buffer " + (b instanceof byte[] ? text((byte[]) b) : "corrupt: " + b));
			}
		} catch (DTFJException e) {
			System.out.println("      Trace: " + e);
		}
		// Whatever object is returned for VerboseGcBuffer prints through its string form.
		System.out.println("      Verbose GC " + value(() -> r.getTraceBuffer("VerboseGcBuffer", false)));
	}

	/** @return the bytes as text, with '.' for those that are not printable */
	static String text(byte[] b) {
		// Only byte values 32 to 126 print as characters, so {72, 105, 10} gives '3 bytes: Hi.'.
		// Java bytes are signed, so values above 127 are negative and print as '.'.
		StringBuffer sb = new StringBuffer(b.length + " bytes: ");
		for (int i = 0; i < b.length; i++) {
			sb.append(b[i] >= 32 && b[i] < 127 ? (char) b[i] : '.');
		}
		return sb.toString();
	}

	static String name(JavaObject o) throws DTFJException {
		// For example, an object of class Foo with ID 4096 gives Foo@0x1000.
		return o == null ? "null" : o.getJavaClass().getName() + "@" + hex(o.getID());
	}

	static void printObject(Object o) {
		if (!(o instanceof JavaObject)) {
			System.out.println("        Object: corrupt: " + o);
			return;
		}
		final JavaObject obj = (JavaObject) o;
		try {
			JavaClass c = obj.getJavaClass();
			// Heap attributes are appended, trimmed, only for SovJavaObject instances.
			System.out.println("        Object " + name(obj) + " size 0x" + Long.toHexString(obj.getSize()) + " hash 0x"
					+ value(() -> Long.toHexString(obj.getHashcode())) + (obj instanceof SovJavaObject ? " (" + ((SovJavaObject) obj).getHeapAttributes().trim() + ")" : ""));
			if (obj.isArray()) {
				int n = obj.getArraySize();
				char type = c.getName().charAt(1);
				Object a = java.lang.reflect.Array.newInstance(type == 'Z' ? boolean.class : type == 'B' ? byte.class : type == 'C' ? char.class
						: type == 'S' ? short.class : type == 'I' ? int.class : type == 'J' ? long.class : type == 'F' ? float.class
						: type == 'D' ? double.class : JavaObject.class, n);
				// All n elements are copied out of the dump into the local array, so Array.get can
				// read them, boxing primitives.
				obj.arraycopy(0, a, 0, n);
				StringBuffer sb = new StringBuffer("          Length " + n + ":");
				for (int i = 0; i < n; i++) {
					Object e = java.lang.reflect.Array.get(a, i);
					// Object elements are shown through name, and other values through their
					// string form. A null element prints as null either way.
					sb.append(" " + (e instanceof JavaObject || e == null && type == 'L' ? name((JavaObject) e) : e));
				}
				System.out.println(sb);
				return;
			}
			// Walks from the object's class up through its superclasses, subclass fields first, so
			// inherited instance fields print too. Static fields are left to printClass.
			for (; c != null; c = c.getSuperclass()) {
				for (Iterator i = c.getDeclaredFields(); i.hasNext();) {
					Object f = i.next();
					if (f instanceof JavaField && !Modifier.isStatic(((JavaField) f).getModifiers())) {
						System.out.println("          " + ((JavaField) f).getName() + " = " + fieldValue((JavaField) f, obj));
					}
				}
			}
		} catch (DTFJException e) {
			System.out.println("          " + e);
		}
	}

	static String fieldValue(final JavaField f, final JavaObject obj) {
		return value(() -> {
			Object v = f.get(obj);
			// A String field prints as quoted text via getString and not as a reference. The
			// signature is checked only for non-null object values.
			if (v instanceof JavaObject && f.getSignature().equals("Ljava/lang/String;")) {
				return "\"" + f.getString(obj) + "\"";
			}
			// Other references and nulls print through name. Primitive values print as the boxed
			// value that f.get returned.
			return v instanceof JavaObject || v == null ? name((JavaObject) v) : v;
		});
	}

	static void printClass(Object o) {
		if (!(o instanceof JavaClass)) {
			System.out.println("        Class: corrupt: " + o);
			return;
		}
		final JavaClass c = (JavaClass) o;
		try {
			// Modifiers print as a hex flag value. Interface, field and method elements that are
			// not the expected type are reported as corrupt and skipped.
			System.out.println("        Class " + c.getName() + " super " + (c.getSuperclass() == null ? "none" : c.getSuperclass().getName())
					+ " modifiers 0x" + Integer.toHexString(c.getModifiers())
					+ (c.isArray() ? " component " + value(() -> c.getComponentType().getName()) : ""));
			for (Iterator i = c.getInterfaces(); i.hasNext();) {
				Object in = i.next();
				System.out.println("          Interface " + (in instanceof JavaClass ? ((JavaClass) in).getName() : "corrupt: " + in));
			}
			for (Iterator i = c.getDeclaredFields(); i.hasNext();) {
				Object fo = i.next();
				if (!(fo instanceof JavaField)) {
					System.out.println("          Field: corrupt: " + fo);
					continue;
				}
				JavaField f = (JavaField) fo;
				boolean isStatic = Modifier.isStatic(f.getModifiers());
				System.out.println("          Field " + Modifier.toString(f.getModifiers()) + " " + f.getSignature() + " " + f.getName()
						+ (isStatic ? " = " + fieldValue(f, null) : ""));
			}
			for (Iterator i = c.getDeclaredMethods(); i.hasNext();) {
				Object mo = i.next();
				if (!(mo instanceof JavaMethod)) {
					System.out.println("          Method: corrupt: " + mo);
					continue;
				}
				JavaMethod m = (JavaMethod) mo;
				System.out.println("          Method " + m.getName() + m.getSignature() + " modifiers 0x" + Integer.toHexString(m.getModifiers()));
				// Bytecode and compiled sections are listed separately, each with its own label.
				for (Iterator j = m.getBytecodeSections(); j.hasNext();) {
					printSection("            Bytecode ", j.next());
				}
				for (Iterator j = m.getCompiledSections(); j.hasNext();) {
					printSection("            Compiled ", j.next());
				}
			}
		} catch (DTFJException e) {
			System.out.println("          " + e);
		}
	}

	static void printJavaThread(Object o) {
		if (!(o instanceof JavaThread)) {
			System.out.println("      Java thread: corrupt: " + o);
			return;
		}
		final JavaThread t = (JavaThread) o;
		System.out.println("      Java thread " + value(() -> t.getName()) + " state 0x" + value(() -> Integer.toHexString(t.getState()))
				+ " priority " + value(() -> t.getPriority()) + " object " + value(() -> name(t.getObject())));
		for (Iterator i = t.getStackFrames(); i.hasNext();) {
			Object f = i.next();
			if (!(f instanceof JavaStackFrame)) {
				System.out.println("        Frame: corrupt: " + f);
				continue;
			}
			final JavaStackFrame frame = (JavaStackFrame) f;
			// Each part of the location has its own value call, so a frame without a file name or
			// line number still prints its method and address.
			System.out.println("        Frame " + value(() -> frame.getLocation().getMethod().getName()) + " at "
					+ value(() -> hex(frame.getLocation().getAddress())) + " in " + value(() -> frame.getLocation().getFilename()) + ":"
					+ value(() -> frame.getLocation().getLineNumber()) + " compilation level " + value(() -> frame.getLocation().getCompilationLevel()));
		}
	}

	/**
	 * Declares DTFJException so that printProcess can catch it for one library and go on to the
	 * next.
	 */
	static void printModule(Object o) throws DTFJException {
		if (o instanceof CorruptData) {
			System.out.println("    Library: corrupt: " + o);
			return;
		}
		ImageModule m = (ImageModule) o;
		System.out.println("    Library " + m.getName());
		for (Iterator i = m.getSections(); i.hasNext();) {
			printSection("      Section ", i.next());
		}
		for (Iterator i = m.getSymbols(); i.hasNext();) {
			Object s = i.next();
			System.out.println("      Symbol " + (s instanceof ImageSymbol ? ((ImageSymbol) s).getName() + " at " + hex(((ImageSymbol) s).getAddress()) : "corrupt: " + s));
		}
	}

	static void printThread(Object o, String current) {
		if (o instanceof CorruptData) {
			System.out.println("    Thread: corrupt: " + o);
			return;
		}
		final ImageThread t = (ImageThread) o;
		String id = value(() -> t.getID());
		// Marks the thread whose ID text equals the current-thread ID read in printProcess.
		System.out.println("    Thread " + id + (id.equals(current) ? " (current)" : ""));
		for (Iterator i = t.getRegisters(); i.hasNext();) {
			final Object r = i.next();
			System.out.println("      Register " + (r instanceof ImageRegister
					? value(() -> ((ImageRegister) r).getName()) + "=0x" + value(() -> Long.toHexString(((ImageRegister) r).getValue().longValue()))
					: "corrupt: " + r));
		}
		// getStackFrames can throw, so it sits in a try. The registers before it and the stack
		// sections after it still print.
		try {
			for (Iterator i = t.getStackFrames(); i.hasNext();) {
				final Object f = i.next();
				System.out.println("      Frame " + (f instanceof ImageStackFrame
						? value(() -> ((ImageStackFrame) f).getProcedureName()) + " at " + value(() -> hex(((ImageStackFrame) f).getProcedureAddress()))
								+ " base " + value(() -> hex(((ImageStackFrame) f).getBasePointer()))
						: "corrupt: " + f));
			}
		} catch (DTFJException e) {
			System.out.println("      Frames: " + e);
		}
		for (Iterator i = t.getStackSections(); i.hasNext();) {
			printSection("      Stack ", i.next());
		}
	}

	static void printMemory(final ImagePointer p) {
		// Reads the same address as a byte, short, int, long, pointer and string, each through
		// value. An unreadable address shows error text in each slot and does not abort.
		System.out.println("Memory at " + hex(p) + ": byte " + value(() -> p.getByteAt(0)) + ", short " + value(() -> p.getShortAt(0))
				+ ", int " + value(() -> p.getIntAt(0)) + ", long " + value(() -> p.getLongAt(0))
				+ ", pointer " + value(() -> hex(p.getPointerAt(0))) + ", string \"" + value(() -> p.getStringAt(0)) + "\"");
	}

	static void printStructure(ImageAddressSpace space, String name, long address, String[] members) {
		StringBuffer sb = new StringBuffer("Structure " + name + " at 0x" + Long.toHexString(address) + ":");
		try {
			// The address space is cast to ImageAddressSpaceEffigy to get the proxy that the
			// DataObject reads through, so this works only for address spaces of that class.
			DataObject dobj = new DataObject(null, name, ((ImageAddressSpaceEffigy) space).getProxy());
			dobj.setAddress(address);
			for (int i = 0; i < members.length; i++) {
				final String member = members[i];
				// Each member is read as a long by name. A failure on one member shows inline
				// while the rest are still read. A DTFJException raised before the loop ends the
				// line with the error.
				sb.append(" " + member + "=" + value(() -> dobj.getReader().getLong(member)));
			}
		} catch (DTFJException e) {
			sb.append(" " + e);
		}
		System.out.println(sb);
	}
}
