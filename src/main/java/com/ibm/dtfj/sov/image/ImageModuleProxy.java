package com.ibm.dtfj.sov.image;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An executable or a library loaded into a process: its name, the sections it occupies and its
 * symbols.
 */
public class ImageModuleProxy {

	private String name;
	private List sections;
	private List symbols;

	/**
	 * @param sections the ImageSections of the module
	 */
	public ImageModuleProxy(String name, List sections) {
		this(name, sections, new ArrayList());
	}

	/**
	 * @param sections the ImageSections of the module
	 * @param symbols the ImageSymbolProxys of the module
	 */
	public ImageModuleProxy(String name, List sections, List symbols) {
		this.name = name;
		this.sections = sections;
		this.symbols = symbols;
	}

	public String getName() {
		return name;
	}

	public Iterator getSections() {
		return sections.iterator();
	}

	public Iterator getSymbols() {
		return symbols.iterator();
	}
}
