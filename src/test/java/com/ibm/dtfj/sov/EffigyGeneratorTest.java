/*
 * Runs the effigy generator on a one-entry map XML written to a scratch directory and checks that
 * it writes a common abstract class and a zos subclass of it. The common class must carry the
 * accessor call and the Javadoc text. Every generated source is then compiled with the system Java
 * compiler against the classes the generator was loaded from.
 */
package com.ibm.dtfj.sov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import examples.DumpViewerTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.junit.Test;

public class EffigyGeneratorTest {

	@Test
	public void mainWritesCommonAndPlatformSourcesThatCompile() throws Exception {
		File dir = DumpViewerTest.dir();
		File map = new File(dir, "map.xml");
		// This shared tail closes each Attr element, so both attributes declare the same two
		// exceptions.
		String exceptions = "exceptions=\"CorruptDataException,DataUnavailable\"/>";
		Files.write(map.toPath(), ("<Map><Effigy name=\"JavaVMOption\" proxy=\"JavaVMOptionProxy\" category=\"java\" interface=\"JavaVMOption\">"
				+ "<Javadoc>An option of the VM.</Javadoc><Attr name=\"OptionString\" type=\"String\" method=\"getOptionString\" " + exceptions
				+ "<Attr name=\"ExtraInfo\" type=\"ImagePointer\" method=\"getExtraInfo\" " + exceptions + "</Effigy></Map>").getBytes("UTF-8"));
		File out = new File(dir, "src");
		// main takes the map file, then the output root; the generated files land in package
		// directories below that root.
		EffigyGenerator.main(new String[] {map.getPath(), out.getPath()});

		String common = new String(Files.readAllBytes(new File(out, "com/ibm/dtfj/sov/imp/JavaVMOptionEffigy.java").toPath()));
		assertTrue(common, common.contains("public abstract class JavaVMOptionEffigy"));
		assertTrue(common, common.contains("myOptionString = (String) myproxy.getOptionString();"));
		assertTrue(common, common.contains("An option of the VM."));
		String zos = new String(Files.readAllBytes(new File(out, "com/ibm/dtfj/sov/imp/zos/JavaVMOptionEffigy.java").toPath()));
		assertTrue(zos, zos.contains("package com.ibm.dtfj.sov.imp.zos;"));
		assertTrue(zos, zos.contains("extends com.ibm.dtfj.sov.imp.JavaVMOptionEffigy"));
		// they compile against the project's classes
		List args = new ArrayList(List.of("-d", dir.getPath(), "-cp",
				new File(EffigyGenerator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()));
		// The classpath set just above is the directory or jar holding EffigyGenerator. All .java
		// files under the output root are compiled together, so the zos class can resolve its
		// common superclass.
		args.addAll(Files.walk(out.toPath()).filter(p -> p.toString().endsWith(".java")).map(Object::toString).collect(Collectors.toList()));
		// JavaCompiler.run returns 0 only when compilation succeeds; the null streams mean the
		// standard streams are used.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, (String[]) args.toArray(new String[0])));
	}
}
