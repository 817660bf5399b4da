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
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.imp.ImageAddressSpaceEffigy;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Does the part of a dump viewer: loads the image factory by its class name, opens the dump (and
 * structure XML) named on the command line and prints the native model.
 *
 * <pre>
 * DumpViewer &lt;dump&gt; [&lt;structures.xml&gt;] [-at &lt;hexaddr&gt;]... [-struct &lt;name&gt; &lt;hexaddr&gt; &lt;member&gt;[,&lt;member&gt;...]]...
 * </pre>
 * -at prints the memory at an address through an ImagePointer; -struct prints named members of a
 * structure of the structure XML, read through a DataObject.
 */
public class DumpViewer {

	static final String FACTORY = "com.ibm.dtfj.image.sov.ImageFactory";

	public static void main(String[] args) throws Exception {
		int rc = run(args);
		if (rc != 0) {
			System.exit(rc);
		}
	}

	/**
	 * @return the exit code: 0, 1 for a wrong command line, 2 for a file that cannot be opened
	 */
	static int run(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("Usage: DumpViewer <dump> [<structures.xml>] [-at <hexaddr>]... [-struct <name> <hexaddr> <member>[,<member>...]]...");
			return 1;
		}
		int first = 1;
		File structures = null;
		if (args.length > 1 && !args[1].startsWith("-")) {
			structures = new File(args[1]);
			first = 2;
		}
		ImageFactory factory = (ImageFactory) Class.forName(FACTORY).getDeclaredConstructor().newInstance();
		Image image;
		try {
			image = structures == null ? factory.getImage(new File(args[0])) : factory.getImage(new File(args[0]), structures);
		} catch (IOException e) {
			System.err.println("Cannot open " + args[0] + ": " + e.getMessage());
			return 2;
		}
		print(image);
		for (int i = first; i < args.length; i++) {
			ImageAddressSpace space = (ImageAddressSpace) image.getAddressSpaces().next();
			if (args[i].equals("-at")) {
				printMemory(space.getPointer(Long.parseLong(args[++i], 16)));
			} else if (args[i].equals("-struct")) {
				printStructure(space, args[i + 1], Long.parseLong(args[i + 2], 16), args[i + 3].split(","));
				i += 3;
			}
		}
		return 0;
	}

	static String value(Getter g) {
		try {
			return String.valueOf(g.get());
		} catch (DTFJException e) {
			return "<" + e.getClass().getSimpleName() + ": " + e.getMessage() + ">";
		}
	}

	interface Getter {
		Object get() throws DTFJException;
	}

	static String hex(ImagePointer p) {
		return p == null ? "null" : "0x" + Long.toHexString(p.getAddress());
	}

	static void print(final Image image) {
		System.out.println("System: " + value(() -> image.getSystemType()) + " (" + value(() -> image.getSystemSubType()) + ")");
		System.out.println("Processor: " + value(() -> image.getProcessorType()) + " (" + value(() -> image.getProcessorSubType())
				+ "), count " + value(() -> image.getProcessorCount()));
		System.out.println("Created: " + value(() -> image.getCreationTime()));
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
		final ImageProcess p = (ImageProcess) o;
		System.out.println("  Process " + value(() -> p.getID()) + ": " + value(() -> p.getCommandLine()));
		System.out.println("    Signal: " + value(() -> p.getSignalNumber()) + " " + value(() -> p.getSignalName()));
		System.out.println("    Pointer size: " + p.getPointerSize());
		System.out.println("    Executable: " + value(() -> p.getExecutable().getName()));
		try {
			Map env = new TreeMap(p.getEnvironment());
			for (Iterator i = env.entrySet().iterator(); i.hasNext();) {
				System.out.println("    Environment " + i.next());
			}
			for (Iterator i = p.getLibraries(); i.hasNext();) {
				printModule(i.next());
			}
		} catch (DTFJException e) {
			System.out.println("    " + e);
		}
		String current = value(() -> p.getCurrentThread() == null ? null : p.getCurrentThread().getID());
		for (Iterator i = p.getThreads(); i.hasNext();) {
			printThread(i.next(), current);
		}
		for (Iterator i = p.getRuntimes(); i.hasNext();) {
			System.out.println("    Runtime " + i.next());
		}
	}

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
		System.out.println("    Thread " + id + (id.equals(current) ? " (current)" : ""));
		for (Iterator i = t.getRegisters(); i.hasNext();) {
			final Object r = i.next();
			System.out.println("      Register " + (r instanceof ImageRegister
					? value(() -> ((ImageRegister) r).getName()) + "=0x" + value(() -> Long.toHexString(((ImageRegister) r).getValue().longValue()))
					: "corrupt: " + r));
		}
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
		System.out.println("Memory at " + hex(p) + ": byte " + value(() -> p.getByteAt(0)) + ", short " + value(() -> p.getShortAt(0))
				+ ", int " + value(() -> p.getIntAt(0)) + ", long " + value(() -> p.getLongAt(0))
				+ ", pointer " + value(() -> hex(p.getPointerAt(0))) + ", string \"" + value(() -> p.getStringAt(0)) + "\"");
	}

	static void printStructure(ImageAddressSpace space, String name, long address, String[] members) {
		StringBuffer sb = new StringBuffer("Structure " + name + " at 0x" + Long.toHexString(address) + ":");
		try {
			DataObject dobj = new DataObject(null, name, ((ImageAddressSpaceEffigy) space).getProxy());
			dobj.setAddress(address);
			for (int i = 0; i < members.length; i++) {
				final String member = members[i];
				sb.append(" " + member + "=" + value(() -> dobj.getReader().getLong(member)));
			}
		} catch (DTFJException e) {
			sb.append(" " + e);
		}
		System.out.println(sb);
	}
}
