package com.ibm.dtfj.sov.nativeXML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.dtfj.image.sov.ImageFactory;
import com.ibm.dtfj.sov.data.ArrayDescriptor;
import com.ibm.dtfj.sov.data.DataObjectDescriptor;
import com.ibm.dtfj.sov.data.DescriptorManager;
import com.ibm.dtfj.sov.data.EnumerationDescriptor;
import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.imp.ImageEffigy;
import com.ibm.dtfj.sov.sdffReader.SdffDumpBuilder;
import examples.DumpViewer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Generator on a JVMSYMS symbol file made by symbols(), and on the same file held in a dump.
 */
public class GeneratorTest {

	/**
	 * The types of the tests, for 8-byte pointers: {type number, size, name, stab}. Primitives have
	 * negative numbers and no stab. execenv is laid so that over the builder's node_t its jvmP is
	 * node_t's next pointer.
	 */
	public static final Object[][] TYPES = {
			{-1, 4, "int", null}, {-2, 1, "char", null}, {-3, 8, "long", null},
			{10, 16, "node_t", "s16val:-1,0,32;next:11,64,64;;"}, {11, 8, "", "*10"},
			{12, 8, "value_u", "u8i:-1,0,32;l:-3,0,64;;"}, {13, 16, "name_t", "ar1;0;15;-2"},
			{14, 8, "node_p", "*10"}, {15, 4, "color_e", "ered:0,green:1,;"},
			{16, 16, "execenv", "s16id:-1,0,32;jvmP:19,64,64;;"}, {17, 8, "Jvm", "s8count:-3,0,64;;"},
			{18, 48, "holder_t", "s48name:21,0,128;color:22,128,32;v:12,192,64;head:11,256,64;tab:20,320,64;;"},
			{19, 8, "", "*17"}, {20, 8, "", "ar1;0;1;-1"}, {21, 16, "", "ar1;0;15;-2"}, {22, 4, "", "eon:1,;"},
			{23, 4, "", "s4a:-1,0,32;;"}, {24, 0, "anon_t", "23"}, {25, 8, "pair_t", "s8x:24,0,32;y:24,32,32;;"}};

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

	/** the symbol file as a dump holds it: a zip whose entry jvmdcf.X is the file */
	public static byte[] typedefs() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(b);
		zip.putNextEntry(new ZipEntry("jvmdcf.X"));
		zip.write(symbols(TYPES));
		zip.close();
		return b.toByteArray();
	}

	static String generate(String file) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Generator.main(new String[] {file});
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	static File dir() throws IOException {
		File d = Files.createTempDirectory("dump").toFile();
		d.deleteOnExit();
		return d;
	}

	static File write(File f, byte[] data) throws IOException {
		f.deleteOnExit();
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void symbolFileGivesXmlThatDescriptorManagerLoads() throws Exception {
		String xml = generate(write(File.createTempFile("syms", ".jvmsyms"), symbols(TYPES)).getPath());
		assertTrue(xml, xml.startsWith("<?xml") && xml.trim().endsWith("</Map>"));
		DescriptorManager dm = new DescriptorManager();
		PrintStream old = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try {
			dm.loadConfiguration(write(File.createTempFile("structures", ".xml"), xml.getBytes("UTF-8")));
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
	}

	@Test
	public void dumpGivesTheXmlOfItsTypedefs() throws Exception {
		SdffDumpBuilder b = new SdffDumpBuilder(8, true);
		b.typedefs = typedefs();
		File dump = write(new File(dir(), "core.sdff"), b.header(true));
		String expected = generate(write(File.createTempFile("syms", ".jvmsyms"), symbols(TYPES)).getPath());
		assertEquals(expected, generate(dump.getPath()));
		// the symbol file it returns is there to be read
		ImageProxy proxy = ((ImageEffigy) new ImageFactory().getImage(dump)).getProxy();
		File symbolFile = new File(Generator.extractFromDump(proxy, new StringWriter()));
		assertTrue(Arrays.equals(symbols(TYPES), Files.readAllBytes(symbolFile.toPath())));
	}

	@Test
	public void dumpOpensWithItsOwnTypedefs() throws Exception {
		SdffDumpBuilder b = new SdffDumpBuilder(8, true);
		b.typedefs = typedefs();
		b.execEnv = SdffDumpBuilder.NODE;
		File dump = write(new File(dir(), "core.sdff"), b.header(true));
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			DumpViewer.main(new String[] {dump.getPath(), "-struct", "node_t", "10080", "val,next.val", "-struct", "execenv", "10080", "(Long)jvmP"});
		} finally {
			System.setOut(old);
		}
		// the structures and the Java runtime of the process are reached through the dump's typedefs:
		// execenv.jvmP of Java thread 7 locates the runtime (no typedefs, no runtime)
		String text = out.toString();
		assertTrue(text, text.contains("Structure node_t at 0x10080: val=5 next.val=6\n"));
		assertTrue(text, text.contains("Structure execenv at 0x10080: (Long)jvmP=65680\n"));
		assertTrue(text, text.contains("\n    Runtime "));
	}
}
