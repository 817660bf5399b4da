package com.ibm.dtfj.sov.data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds a name-to-descriptor map from the XML layout file. Open DataObjects,
 * Members and Enumerations are kept on a stack, so each child is added to the element that
 * encloses it.
 */
public class DescriptorManager extends DefaultHandler {
		
	/**
	 * Keyed by DataObject name, case sensitive. A later DataObject with the same name replaces the
	 * earlier one.
	 */
	private Hashtable doDescriptors = new Hashtable();

	/** Turn this on to see the loaded descriptors printed.  Turn it on via the
	 * 'main' method param.  Default is false.
	 */
	public boolean trace = false;
	
	/**
	 * Non-null only while a load is running. Everything pushed is later cast to DescriptorMember,
	 * so it must be one.
	 */
	private Stack dodStack = null;
	/**
	 * Depth inside a DataObject with an empty name, counting that element itself. While it is
	 * non-zero, start and end tags only move this counter.
	 */
	private int skipElement = 0;
	
	/**
	 * Searches the loaded map for the given descriptor.
	 * @param name The name of the dataObject to look up. The name is case sensitive.
	 * @return the named descriptor or null if not found.
	 */
	public DataObjectDescriptor getDescriptor(String name) {
		DataObjectDescriptor dod = (DataObjectDescriptor)doDescriptors.get(name);
		return dod;
	}
	
	/**
	 * This loads the translation map.  Defaults to nativeStructure.xml in current directory.
	 */
	public void loadConfiguration() throws IOException {
		loadConfiguration(new File("nativeStructure.xml"));
	}

	/**
	 * Loads the translation map.
	 * @param nativemap This is a File object that represents the map.
	 */
	public void loadConfiguration(File nativemap) throws IOException {

		SAXParserFactory factory = SAXParserFactory.newInstance();

		// A fresh stack for each load, so nothing left from an earlier parse can become a parent.
		dodStack = new Stack();
		skipElement = 0;
		try {
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(nativemap, this);
		} catch (Throwable t) {
			// A file that cannot be parsed is reported to the caller, not taken as an empty map.
			// Descriptors completed before the error stay in the map.
			dodStack = null;
			throw new IOException("DescriptorManager: cannot load " + nativemap + ": " + t, t);
		}		
		dodStack = null;
		
	}

	/**
	 * Loads the translation map.
	 * @param nativemapIS This is a InputStream that represents the map.
	 */
	public void loadConfiguration(InputStream nativemapIS) throws IOException {

		SAXParserFactory factory = SAXParserFactory.newInstance();

		dodStack = new Stack();
		skipElement = 0;
		try {
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(nativemapIS, this);
		} catch (ParserConfigurationException e) {
			// Only the message is kept, so callers see a single IOException type.
			throw new IOException("DescriptorManager: ParserConfigurationException "+e.getMessage());
		} catch (SAXException e) {
			throw new IOException("DescriptorManager: SAXException "+e.getMessage());
		}
		dodStack = null;
	}

	// supported primitive types
	final static String[] primitiveTypes = {
		"int", "uint", "long", "ulong", "char", "uchar", "short", "ushort", "float", "double", "void"
	};
	/**
	 * Order matters: the switch in startElement uses indices 0 to 5 of this list. Primitive names
	 * and any unlisted type, including void, take the default branch.
	 */
	final static String[] memberTypes = {
		"Array", "Structure", "Union",
		"ReferenceTo", "Enumeration", "FunctionPointer",
		"int", "uint", "long", "ulong", "char", "uchar", "short", "ushort", "float", "double"
	};

	// the attributes recognised on the Member element
	final static String[] memberMemberAttrs = {
		"name", "type", "offset", "indirectionCount", "ReferencedType", "indexFirst", "indexLast",
		"dimensions", "elementType", "returnType", "size"
	};

	public void startElement(String namespaceURI,
			     String sName, // simple name (localName)
			     String qName, // qualified name			
		             Attributes attrs) throws SAXException {

		String[] values = null;

		// skip everything nested inside a DataObject that has no name
		if (skipElement != 0) {
			// For example, an unnamed DataObject holding two Members moves this counter 1, 2, 1,
			// 2, 1, 0.
			skipElement++;
			return;
		}
		
	    // The local name is empty unless the parser is namespace aware, so the qualified name is
	    // used instead.
	    String elementName = sName; // element name
	    if (elementName.length() == 0) {
	    	elementName = qName;
	    }
		
		if (elementName.equals("Map")) {
			// nothing to do here...
		} else if (elementName.equals("DataObject")) {
			values = getAttrValues(attrs, new String[] {"name","type","size"});
			if (values[0].length() > 0) {
				// Size is optional and defaults to 0. A non-numeric size aborts the parse.
				int dosize = 0;
				if ((values[2]!=null) && (values[2].length()!=0)) {
					try {
						dosize = Integer.parseInt(values[2]);
					} catch (NumberFormatException nfe) {
						throw new SAXException(
							"DataObject '"+values[0]+"' has invalid 'size' integer attribute."
						);
					}
				}
				dodStack.push(new DataObjectDescriptor(values[0], values[1], dosize));
			} else {
				skipElement++;				
			}
		} else {
			// Any other element must sit inside a DataObject, since it attaches to the top of the
			// stack.
			if (dodStack.empty()) {
				throw new SAXException("<"+elementName+"> tag must be inside a <DataObject> tag.");
			}
			DescriptorMember currentMember = null;
			currentMember = (DescriptorMember)dodStack.peek();

		    if (elementName.equals("Member")) {
		    	DescriptorMember member = null;
                // Values come back by position in memberMemberAttrs, so reordering that list
                // breaks the indices below.
                values = getAttrValues(attrs, memberMemberAttrs);

				String type = values[1];
				switch(indexOf(memberTypes, type)) {
				  case 0: // array
					member = new ArrayDescriptor();
					((ArrayDescriptor)member).setIndexFirst(Integer.parseInt(values[5]));
					((ArrayDescriptor)member).setIndexLast(Integer.parseInt(values[6]));
					((ArrayDescriptor)member).setDimensions(Integer.parseInt(values[7]));
					// For an array, the recorded type is the element type, not "Array".
					// indexFirst, indexLast and dimensions are required; a missing or non-numeric
					// one throws NumberFormatException.
					type = values[8];
					if (trace) System.out.println("   -- ArrayDescriptor "+values[0]);
					break;
				  case 1: // struct
				  case 2: // union
					member = new StructUnionDescriptor();
					if (trace) System.out.println("   -- StructUnionDescriptor "+values[0]);
					break;
				  case 3: // ref
					member = new DescriptorMember();
					// For a ReferenceTo, the referenced type is recorded, and indirectionCount is
					// required.
					type = values[4];
					member.setIndirection(Integer.parseInt(values[3]));
					if (trace) System.out.println("   -- DescriptorMember "+values[0]);
					break;
				  case 4: // enum
					member = new EnumerationDescriptor();
					if (trace) System.out.println("   -- EnumerationDescriptor "+values[0]);
					break;
				  case 5: // function ptr
					member = new FunctionPtrDescriptor();
					type = values[9];
					if (trace) System.out.println("   -- FunctionPtrDescriptor "+values[0]);
					break;
				  default:
					member = new DescriptorMember();
					if (trace) System.out.println("   -- DescriptorMember "+values[0]);
					break;				  				  				  				  
				} // switch
				member.setName(values[0]);
				member.setType(type);
				// offset is required on every Member.
				member.setByteOffset(Integer.parseInt(values[2]));
				String size = values[10];
				if ((size!=null)&&(size.length()!=0)) {
					member.setByteSize(Integer.parseInt(size));
				}
				// The parent decides whether to keep the child. The base DescriptorMember.add does
				// nothing.
				currentMember.add(member);
				// Every Member is pushed, even a leaf, because endElement pops exactly once per
				// </Member>.
				dodStack.push(member);
			} else 
			
			if (elementName.equals("Enumeration")) {
				EnumerationDescriptor member = new EnumerationDescriptor();
				member.setName("");
				member.setType("Enumeration");
				// the enumeration of a typedef'd enum belongs to its DataObject
				currentMember.add(member);
				// Pushed so that nested EnumerationValue elements attach here and not to the
				// enclosing member.
				dodStack.push(member);
				if (trace) System.out.println("   -- EnumerationDescriptor ");
			} else
		    if (elementName.equals("EnumerationValue")) {
				if (dodStack.empty()) {
					throw new SAXException("<"+elementName+"> tag must be inside <Enumeration> or <Member type=\"Enumeration\"> tag.");
				}
		    	// The top of the stack must be an EnumerationDescriptor, or this cast fails.
		    	EnumerationDescriptor theEnum = (EnumerationDescriptor)dodStack.peek();
                values = getAttrValues(attrs, new String[] {"name","value"});
                // A repeated name overwrites the earlier value. A missing name or value makes
                // Hashtable.put throw.
                theEnum.add(values[0], values[1]);
                if (trace) System.out.println("      -- "+values[0]);
			} else
			if (elementName.equals("Reference")) {
				// do nothing for reference
			} else if (elementName.equals("Primitive")) {
				// do nothing for this
			} else {
				// Unknown elements are reported but not pushed, and endElement ignores their close
				// tags.
				System.err.println("ERROR: Unrecognized element: "+elementName);
				for(int i=0; i<attrs.getLength(); i++) {
					System.err.println("\t"+attrs.getQName(i)+" - "+attrs.getValue(i));
				}
			}
		}
	}
	
	/**
	 * Exact, case-sensitive match. Returns -1 when the value is absent or null.
	 */
	private int indexOf(String list[], String value) {
	  for(int j=0; j<list.length; j++) {
		  if (list[j].equals(value)) return j;
	  }
	  return -1;
	}

	public void endElement(String namespaceURI,
	    		     String sName, // simple name
	    		     String qName  // qualified name
	    ) throws SAXException {
		String elementName = sName; // element name
		if (elementName.length() == 0) {
			elementName = qName;
		}
		// Checked before the element name, so the closing tag of the skipped DataObject itself is
		// consumed too.
		if (skipElement!=0) {
			skipElement--;
			return;
		}
		if (elementName.equals("DataObject")) {
			// pop the object off the stack; it is fully parsed
			if (dodStack.empty()) {
				throw new SAXException("Internal Error: No DataObject for </DataObject>");
			}
			// Every Member and Enumeration opened inside this DataObject has already been popped,
			// so the top is the DataObject.
			DataObjectDescriptor currentDOD = (DataObjectDescriptor)dodStack.pop();
			doDescriptors.put(currentDOD.getName(), currentDOD);
		} else if (elementName.equals("Member")) {
			dodStack.pop(); // get rid of our local Member or Struct/Union/Enum
		} else if (elementName.equals("Enumeration")) {
			dodStack.pop(); 
		}
	}
	
	/**
	 * The result is aligned with attrNames, with null for each absent attribute. Attributes not
	 * listed are ignored.
	 */
	private String[] getAttrValues(Attributes attrs, String[] attrNames) {
		
		String[] values = new String[attrNames.length];
		
		for(int i=0;i<attrs.getLength(); i++) {
			String aValue = attrs.getValue(i); // Attribute value
			String aName = attrs.getLocalName(i); // Attr name
			if ( aName.length() == 0 )
				aName = attrs.getQName(i);
			for(int j=0; j<attrNames.length; j++) {
				if (attrNames[j].equals(aName)) {
					values[j] = aValue;
					break;
				}
			}
		}
		
		return values;
	}

	/**
	 * Loads the given map file and prints the number of descriptors found.
	 * 
	 * @param args The xml file to load, optionally followed by -trace.
	 */
	public static void main(String args[]) {

		if (args.length == 0) {
			System.out.println("Usage: java com.ibm.dtfj.sov.data.DescriptorManager <xmlfile> [-trace]");
			System.exit(1);
		}
		DescriptorManager docm = new DescriptorManager();
		// -trace is recognised only as the second argument.
		if ((args.length == 2) && (args[1].equals("-trace"))) {
			docm.trace = true;
		}
		File xmlfile = new File(args[0]);
		try {
			docm.loadConfiguration(xmlfile);
		} catch (IOException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
		System.out.println("Total Descriptor count: "+docm.doDescriptors.size());
	}
	
}
