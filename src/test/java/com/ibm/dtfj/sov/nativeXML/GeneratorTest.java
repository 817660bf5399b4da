package com.ibm.dtfj.sov.nativeXML;

import static com.ibm.dtfj.sov.sdffReader.SdffDumpBuilder.write;
import static examples.DumpViewerTest.dir;
import static examples.DumpViewerTest.image;
import static examples.DumpViewerTest.out;
import static examples.DumpViewerTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.dtfj.sov.data.ArrayDescriptor;
import com.ibm.dtfj.sov.data.DataObjectDescriptor;
import com.ibm.dtfj.sov.data.DescriptorManager;
import com.ibm.dtfj.sov.data.EnumerationDescriptor;
import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.java.JavaRuntimeDumpBuilder;
import com.ibm.dtfj.sov.imp.ImageEffigy;
import com.ibm.dtfj.sov.sdffReader.SdffDumpBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Generator on a JVMSYMS symbol file made by symbols() and on the same file held in a dump, and a
 * dump opened with no structure XML, whose typedefs give the structure layouts.
 */
public class GeneratorTest {

	/**
	 * The types of the tests, for 8-byte pointers: {type number, size, name, stab}. Primitives have
	 * negative numbers and no stab.
	 */
	public static final Object[][] TYPES = {
			{-1, 4, "int", null}, {-2, 1, "char", null}, {-3, 8, "long", null},
			{10, 16, "node_t", "s16val:-1,0,32;next:11,64,64;;"}, {11, 8, "", "*10"},
			{12, 8, "value_u", "u8i:-1,0,32;l:-3,0,64;;"}, {13, 16, "name_t", "ar1;0;15;-2"},
			{14, 8, "node_p", "*10"}, {15, 4, "color_e", "ered:0,green:1,;"},
			{18, 48, "holder_t", "s48name:21,0,128;color:22,128,32;v:12,192,64;head:11,256,64;tab:20,320,64;;"},
			{20, 8, "", "ar1;0;1;-1"}, {21, 16, "", "ar1;0;15;-2"}, {22, 4, "", "eon:1,;"},
			{23, 4, "", "s4a:-1,0,32;;"}, {24, 0, "anon_t", "23"}, {25, 8, "pair_t", "s8x:24,0,32;y:24,32,32;;"},
			{26, 8, "flags_t", "s8:-1,0,4;:-1,4,4;x:-1,32,32;;"}, {27, 4, "mask_e", "elo:0,all:4294967295,;"}};

	/** writes a JVMSYMS file of the given types in ASCII */
	public static byte[] symbols(Object[][] types) throws IOException {
		ByteArrayOutputStream strings = new ByteArrayOutputStream();
		strings.write(0); // offset 0 means no string
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.writeBytes("JVMSYMS\0");
		out.writeInt(0);
		out.writeInt(0); // ASCII
		out.writeInt(types.length);
		out.writeInt(0);
		out.writeInt(0);
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		DataOutputStream r = new DataOutputStream(records);
		for (int i = 0; i < types.length; i++) {
			r.writeInt(((Integer) types[i][0]).intValue());
			r.writeInt(0);
			r.writeInt(((Integer) types[i][1]).intValue());
			for (int s = 2; s < 4; s++) {
				String text = (String) types[i][s];
				r.writeInt(text == null || text.length() == 0 ? 0 : strings.size());
				if (text != null && text.length() > 0) {
					strings.write((text + "\0").getBytes("US-ASCII"));
				}
			}
		}
		out.writeInt(36 + records.size());
		out.writeInt(strings.size());
		records.writeTo(out);
		strings.writeTo(out);
		return file.toByteArray();
	}

	/** a symbol file as a dump holds it: a zip whose entry jvmdcf.X is the file */
	public static byte[] typedefs(byte[] symbols) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(b);
		zip.putNextEntry(new ZipEntry("jvmdcf.X"));
		zip.write(symbols);
		zip.close();
		return b.toByteArray();
	}

	/**
	 * The records of symbols() for the DataObjects of a structure XML: a struct for each, and for its
	 * Members a primitive (named by its type), a pointer, an array or an anonymous struct. A type the
	 * XML names but does not describe becomes a primitive.
	 */
	static class Stabs extends DefaultHandler {
		final List types = new ArrayList();
		final Map numbers = new HashMap();
		final LinkedList open = new LinkedList(); // per open element: {name, offset, size, fields} or null for a leaf
		int primitives = -100, anonymous = 5000;

		Stabs(String xml) throws Exception {
			Matcher m = Pattern.compile("<DataObject name=\"(\\w+)\"").matcher(xml);
			for (int i = 1000; m.find(); i++) {
				numbers.put(m.group(1), Integer.valueOf(i));
			}
			SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), this);
		}

		int named(String name, int size) {
			if (!numbers.containsKey(name)) {
				numbers.put(name, Integer.valueOf(--primitives));
				types.add(new Object[] {Integer.valueOf(primitives), Integer.valueOf(size), name, null});
			}
			return ((Integer) numbers.get(name)).intValue();
		}

		int anonymous(int size, String stab) {
			types.add(new Object[] {Integer.valueOf(++anonymous), Integer.valueOf(size), "", stab});
			return anonymous;
		}

		void field(String name, int type, int offset, int size) {
			Object[] parent = (Object[]) open.getFirst();
			((StringBuffer) parent[3]).append(name + ":" + type + "," + offset * 8 + "," + size * 8 + ";");
			parent[2] = Integer.valueOf(Math.max(((Integer) parent[2]).intValue(), offset + size));
		}

		public void startElement(String uri, String local, String q, Attributes a) {
			String type = a.getValue("type");
			int offset = a.getValue("offset") == null ? 0 : Integer.parseInt(a.getValue("offset"));
			int size = a.getValue("size") == null ? 0 : Integer.parseInt(a.getValue("size"));
			if (q.equals("DataObject") || "Structure".equals(type)) {
				open.addFirst(new Object[] {a.getValue("name"), Integer.valueOf(offset), Integer.valueOf(size), new StringBuffer()});
				return;
			}
			if (q.equals("Member")) {
				int t = type.equals("ReferenceTo") ? anonymous(8, "*" + named(a.getValue("ReferencedType"), 1))
						: type.equals("Array") ? anonymous(size, "ar1;" + a.getValue("indexFirst") + ";" + a.getValue("indexLast") + ";"
								+ named(a.getValue("elementType"), 8)) : named(type, size);
				field(a.getValue("name"), t, offset, size);
			}
			open.addFirst(null);
		}

		public void endElement(String uri, String local, String q) {
			Object[] s = (Object[]) open.removeFirst();
			if (s != null) {
				String stab = "s" + s[2] + s[3] + ";";
				if (q.equals("DataObject")) {
					types.add(new Object[] {numbers.get(s[0]), s[2], s[0], stab});
				} else {
					field((String) s[0], anonymous(((Integer) s[2]).intValue(), stab), ((Integer) s[1]).intValue(), ((Integer) s[2]).intValue());
				}
			}
		}
	}

	@Test
	public void symbolFileGivesXmlThatDescriptorManagerLoads() throws Exception {
		String xml = out(Generator::main, write(new File(dir(), "syms.jvmsyms"), symbols(TYPES)).getPath());
		assertTrue(xml, xml.startsWith("<?xml") && xml.trim().endsWith("</Map>"));
		DescriptorManager dm = new DescriptorManager();
		PrintStream old = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try {
			dm.loadConfiguration(write(new File(dir(), "structures.xml"), xml.getBytes("UTF-8")));
		} finally {
			System.setErr(old);
		}
		assertEquals("", err.toString());
		// structs and unions, with their members
		DataObjectDescriptor node = dm.getDescriptor("node_t");
		assertEquals(16, node.getByteSize());
		assertEquals("int", node.getMember("val").getType());
		assertEquals("node_t", node.getMember("next").getType());
		assertEquals(1, node.getMember("next").getIndirection());
		assertEquals(0, dm.getDescriptor("value_u").getMember("l").getByteOffset());
		DataObjectDescriptor holder = dm.getDescriptor("holder_t");
		assertEquals("value_u", holder.getMember("v").getType());
		assertEquals("uint", holder.getMember("color").getType());
		assertEquals(1, ((ArrayDescriptor) holder.getMember("tab")).getIndexLast());
		// a typedef names the anonymous struct it stands for
		assertEquals("anon_t", dm.getDescriptor("pair_t").getMember("y").getType());
		assertEquals(4, dm.getDescriptor("anon_t").getMember("a").getByteSize());
		// typedef'd arrays, pointers and enumerations
		ArrayDescriptor name = (ArrayDescriptor) dm.getDescriptor("name_t").getMember("name_t");
		assertEquals("char", name.getType());
		assertEquals(15, name.getIndexLast());
		assertEquals("node_t", dm.getDescriptor("node_p").getMember("node_p").getType());
		assertEquals(1, dm.getDescriptor("node_p").getMember("node_p").getIndirection());
		assertEquals("1", ((EnumerationDescriptor) dm.getDescriptor("color_e").getMember("")).get("green"));
		assertEquals(null, dm.getDescriptor("char"));
		// two unnamed bit-field paddings, and an unsigned enumeration value above the int maximum
		assertEquals(4, dm.getDescriptor("flags_t").getMember("x").getByteOffset());
		assertEquals("-1", ((EnumerationDescriptor) dm.getDescriptor("mask_e").getMember("")).get("all"));
	}

	@Test
	public void dumpGivesTheXmlOfItsTypedefs() throws Exception {
		SdffDumpBuilder b = new SdffDumpBuilder(8, true);
		b.typedefs = typedefs(symbols(TYPES));
		File dump = write(new File(dir(), "core.sdff"), b.header(true));
		String expected = out(Generator::main, write(new File(dir(), "syms.jvmsyms"), symbols(TYPES)).getPath());
		// and nothing else: the metadata of a native stack goes to the trace
		assertEquals(expected, out(Generator::main, dump.getPath()));
		// the symbol file it returns is there to be read
		ImageProxy proxy = ((ImageEffigy) image(dump)).getProxy();
		File symbolFile = new File(Generator.extractFromDump(proxy, new StringWriter()));
		assertTrue(Arrays.equals(symbols(TYPES), Files.readAllBytes(symbolFile.toPath())));
	}

	@Test
	public void dumpOpensWithItsOwnTypedefs() throws Exception {
		// the Java runtime dump of the Java model's tests, with its structure XML made typedefs
		JavaRuntimeDumpBuilder java = new JavaRuntimeDumpBuilder();
		SdffDumpBuilder b = java.sdff();
		String xml = JavaRuntimeDumpBuilder.structures();
		b.typedefs = typedefs(symbols((Object[][]) new Stabs(xml).types.toArray(new Object[0][])));
		File dump = write(new File(dir(), "java.sdff"), b.header(true));
		File structures = write(new File(dump.getParentFile(), "structures.xml"), xml.getBytes("UTF-8"));
		String[] struct = {"-struct", "execenv", Long.toHexString(java.ees[0]), "(Long)jvmP,thread_priority"};
		String text = view(dump.getPath(), struct[0], struct[1], struct[2], struct[3]);
		assertTrue(text, text.contains("    Runtime demo-vm 1.0 (build 42) at 0x" + Long.toHexString(java.jvm) + "\n"));
		assertTrue(text, text.contains(": (Long)jvmP=" + java.jvm + " thread_priority=5\n"));
		// the same model as from the structure XML
		assertEquals(view(dump.getPath(), structures.getPath(), struct[0], struct[1], struct[2], struct[3]), text);
	}
}
