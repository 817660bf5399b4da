package com.ibm.dtfj.sov;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class EffigyGeneratorTest {

	@Test
	public void mainWritesCommonAndPlatformSources() throws Exception {
		File dir = Files.createTempDirectory("effigies").toFile();
		File map = new File(dir, "map.xml");
		Files.write(map.toPath(), ("<Map><Effigy name=\"JavaVMOption\" proxy=\"JavaVMOptionProxy\" category=\"java\">"
				+ "<Javadoc>An option of the VM.</Javadoc>"
				+ "<Attr name=\"OptionString\" type=\"String\" method=\"getOptionString\"/></Effigy></Map>").getBytes("UTF-8"));
		File out = new File(dir, "src");
		EffigyGenerator.main(new String[] {map.getPath(), out.getPath()});

		String common = new String(Files.readAllBytes(new File(out, "com/ibm/dtfj/sov/imp/JavaVMOptionEffigy.java").toPath()));
		assertTrue(common, common.contains("public abstract class JavaVMOptionEffigy"));
		assertTrue(common, common.contains("myOptionString = (String) myproxy.getOptionString();"));
		assertTrue(common, common.contains("An option of the VM."));
		String zos = new String(Files.readAllBytes(new File(out, "com/ibm/dtfj/sov/imp/zos/JavaVMOptionEffigy.java").toPath()));
		assertTrue(zos, zos.contains("package com.ibm.dtfj.sov.imp.zos;"));
		assertTrue(zos, zos.contains("extends com.ibm.dtfj.sov.imp.JavaVMOptionEffigy"));
	}
}
