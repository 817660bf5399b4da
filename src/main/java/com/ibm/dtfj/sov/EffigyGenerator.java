/*
 * Generates Java source files for Effigy classes from an XML mapping file by parsing it twice with
 * SAX. main first runs FirstPassHandler to obtain the platform set, creates the output
 * directories, then parses again with this class as the handler. Each Effigy element opens one
 * buffer for a common abstract class and one buffer per platform for its subclass. Each nested
 * Attr element appends accessor methods built from string templates whose %key% tokens are filled
 * from the shared static substitutionList. When the Effigy closes, collected Javadoc text is
 * spliced in at the //docs marker and every buffer is written to its own file.
 */
package com.ibm.dtfj.sov;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Generates Effigy implementation sources from an XML mapping file using SAX.
 * See main method for the command line.
 * <p>
**/
public class EffigyGenerator extends DefaultHandler
{
	/**
	 * The Effigy whose element is open; null between Effigy elements, which is how nesting and
	 * stray Attr or closing tags are detected.
	 */
	EffigyDescriptor currentEffigy;

	/**
	 * Set once by main from the command line and read by the handlers during the second parse,
	 * including for output paths and the %xmlIn% substitution.
	 */
	static String xmlIn=null;
	static String sourceDir=null;
	/**
	 * Parent package of this class's package and its slash form; both feed generated package names
	 * and output directory paths.
	 */
	static String projectPackageName=null;
	static String projectPackagePath=null;

	/**
	 * Accumulates text of every Javadoc element seen since the last Effigy closed, so several
	 * Javadoc elements in one Effigy are concatenated.
	 */
	StringBuffer javadoc=new StringBuffer();
	boolean javaDocElement=false;
	/**
	 * Must be filled by main before the second parse, because startEffigy and startAttribute size
	 * and iterate their maps from it.
	 */
	static HashSet platformList;
	/**
	 * One map shared by all Effigies and Attrs; keys are whole template tokens such as %varName%,
	 * and values stay until overwritten, so each handler must set every key its templates use.
	 */
	static HashMap substitutionList=new HashMap();
//=============================================================================
// main method of this generator
//=============================================================================
	public static void main( String[] args )
	{
		// parse args,
		if (args.length != 2) {
			// printUsageAndExit ends the process, so the argument reads below run only with
			// exactly two arguments.
			printUsageAndExit(null);
		}
		xmlIn = args[0];
		sourceDir = args[1];

		EffigyGenerator generator;
		generator= new EffigyGenerator();
		projectPackageName = generator.getClass().getPackage().getName();
		// Drops the last package segment, e.g. package a.b.sov gives a.b and then the path a/b.
		projectPackageName = projectPackageName.substring(0,projectPackageName.lastIndexOf('.'));
		projectPackagePath = projectPackageName.replace('.','/');
		// SAX setup
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser=null;
		
		FirstPassHandler firstPass = new EffigyGenerator.FirstPassHandler(generator);
		try {
			// These two features stop the parser from loading external general and parameter
			// entities while reading the mapping file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// First pass collects the platforms, second pass generates the sources.
			parser = factory.newSAXParser();
			// The first pass only reads Attr platform attributes; no files are written and the
			// generator's own state is not touched.
			parser.parse( new File(xmlIn), firstPass );
			platformList = firstPass.getPlatformList();
			// Directories are created before the second parse because endElement writes files into
			// sov/imp and sov/imp/<platform> as soon as each Effigy closes.
			checkSourceDir( sourceDir + "/" + projectPackagePath + "/sov/imp/" );
			for(Iterator platform = platformList.iterator();platform.hasNext();)
				checkSourceDir( sourceDir + "/" + projectPackagePath + "/sov/imp/" + (String)platform.next() + "/" );
			parser.parse( new File(xmlIn), generator );
		}
		catch( Throwable th ) {
            // Any failure, including a SAXException raised by the handlers for a malformed
            // mapping, is printed and ends the process with status 1.
            th.printStackTrace();
            System.exit(1);
		}
	}
//=============================================================================
	private static void checkSourceDir( String sourceDir ) {
		// Creates the directory, with parents, if absent; an existing non-directory with that name
		// stops the program with a usage message.
		File dir = new File( sourceDir );
		if ( dir.exists() ) {
			if ( !dir.isDirectory() ) {
				printUsageAndExit("<sources directory> must be a directory");
			}
		}
		else {
			dir.mkdirs();
		}
	}

//=============================================================================
	private static void printUsageAndExit(String msg) {
		// A null message prints only the usage line.
		if (msg != null) {
			System.err.println(msg);
		}
		System.err.println("Usage: java EffigyGenerator <effigynativemap.xml> <sources directory>");
		System.exit(1);
	}
//=============================================================================
	public void startDocument() throws SAXException { return; }
//=============================================================================
	public void endDocument() throws SAXException { return; }

//=============================================================================
	public void startElement(String uri, String localName, String qName,
		Attributes attributes) 	throws SAXException
	{
		// If local name is blank, use the qualified name.
		if ( localName.length() == 0 ) localName = qName;

		// Tag names are compared case-sensitively; elements other than Effigy, Attr and Javadoc
		// are ignored here.
		if (localName.equals("Effigy")) {
			startEffigy(attributes);
		}
		else if (localName.equals("Attr")) {
			startAttribute(attributes);
		}
		else if (localName.equals("Javadoc")) {
			// Turns on text capture in characters until the matching end tag.
			javaDocElement = true;
		}
	}

//=============================================================================
	/**
	* Needed to capture the javadoc.
	*/
	public void characters(char[] ch, int start, int length)
		throws SAXException
	{
		// SAX may deliver one text node in several calls, so each chunk is appended rather than
		// replacing the buffer.
		super.characters(ch, start, length);
		if ( javaDocElement == true ) {
			javadoc.append(new String(ch,start,length));
		}
	}
//=============================================================================
	public void endElement(String uri, String localName, String qName)
		throws SAXException
	{
		// If local name is blank, use the qualified name.
		if ( localName.length() == 0 ) localName = qName;

		// A closing Effigy tag writes the common file plus one file per platform buffer, then
		// clears per-Effigy state.
		if (localName.equals("Effigy")) {
		// Write out the sources of the finished Effigy.
			if ( currentEffigy == null ) {
				throw new SAXException("</Effigy> encountered but Effigy stack is empty");
			}
			else {
				String effigyName = currentEffigy.className;
				String platformName;

				// For source dir out, package path a/b and class ThreadEffigy the common file is
				// out/a/b/sov/imp/ThreadEffigy.java; platform files go to
				// out/a/b/sov/imp/<platform>/ThreadEffigy.java.
				postProcessAndWrite( currentEffigy.implementationContent, sourceDir+"/" + projectPackagePath  + "/sov/imp/" + effigyName + ".java"  );
				for( Iterator platform = currentEffigy.platformContentBuffers.keySet().iterator(); platform.hasNext(); ) {
					platformName = (String) platform.next();
					postProcessAndWrite( (StringBuffer) currentEffigy.platformContentBuffers.get( platformName ), sourceDir + "/" + projectPackagePath  + "/sov/imp/" + platformName + "/" + effigyName + ".java" );
				}
				// Reset so the next Effigy's Javadoc starts empty; every file of this Effigy
				// received the same text.
				javadoc = new StringBuffer();
				currentEffigy=null;
			}
		}
		else if (localName.equals("Javadoc")) {
			// end of a javadoc element, cancel javadoc capture
			javaDocElement = false;
		}
	}

	//=========================================================================
	private void postProcessAndWrite(StringBuffer implementationContent,
									 String outfileName )
		throws SAXException
	{
		// Appends the class's closing brace to the caller's buffer itself, so each buffer must be
		// written only once.
		implementationContent.append("}\n");
		// Requires the //docs marker that every header template carries via
		// initialContentTemplate; the six marker characters are replaced by a comment holding the
		// captured Javadoc text.
		StringBuffer content = new StringBuffer( implementationContent.substring(0,implementationContent.indexOf("//docs")) );
		content.append("\n/**");
		content.append(javadoc.toString());
		content.append("\n*/");
		content.append( implementationContent.substring(implementationContent.indexOf("//docs")+6) );
		writeFile(outfileName, content.toString());
	}
	//=========================================================================
	private void startEffigy(Attributes attributes) throws SAXException {

		String mapto = null;
		boolean iterate = false;
		String[] attrValues = null;

		// Effigy elements cannot nest; the single currentEffigy slot would otherwise be
		// overwritten.
		if (currentEffigy != null) {
			throw new SAXException("Cannot define an Effigy inside another Effigy: " + currentEffigy.className);
		}
		currentEffigy = new EffigyDescriptor();
		currentEffigy.implementationContent = new StringBuffer();
		if (attributes != null) {
			// attrValues follows effigyAttributes order: 0 name, 1 mapto, 2 proxy, 3 category, 4
			// className, 5 interface.
			attrValues = getAttrValues(attributes, effigyAttributes);
			currentEffigy.name = attrValues[0];
			if (currentEffigy.name == null || currentEffigy.name.length() == 0) {
				throw new SAXException("Missing 'name' attribute in Effigy tag within " + xmlIn);
			}
			// the effigy class name is the name attribute plus Effigy.
			currentEffigy.className = currentEffigy.name + "Effigy";

			if ((attrValues[1] != null) && (attrValues[1].length() != 0)) {
				mapto = attrValues[1];
			}
			if ((attrValues[2] != null) && (attrValues[2].length() != 0)) {
				currentEffigy.proxy = attrValues[2];
			}
			if ((attrValues[3] != null) && (attrValues[3].length() != 0)) {
				currentEffigy.category = attrValues[3];
			}
			// A non-empty className attribute selects the iterate variant, whose common class
			// extends JavaObjectEffigy.
			if ((attrValues[4] != null) && (attrValues[4].length() != 0)) {
				iterate = true;
			}
			// At least one of mapto, proxy or className must be present; empty strings count as
			// missing.
			if ( (mapto == null) && (currentEffigy.proxy == null) && (iterate==false) ) {
				throw new SAXException("Missing or empty 'mapto', 'className' or 'proxy' attribute in Effigy tag " + currentEffigy.name );
			}
		}

		if ( (mapto!=null) && (mapto.length()>0) ) {
			currentEffigy.platformMapTos = new HashMap( platformList.size() );
			// With a comma, mapto is read as platform:value pairs split on both commas and colons,
			// e.g. linux:A,zos:B maps linux to A and zos to B; an unpaired token makes nextToken
			// throw. Without a comma the whole value is used for every platform.
			if ( mapto.indexOf(",") != -1 ) {
				StringTokenizer tokenizer = new StringTokenizer(mapto, ",:");
				while( tokenizer.hasMoreTokens() ) {
					String platform = tokenizer.nextToken();
					String platformMapto = tokenizer.nextToken();
					currentEffigy.platformMapTos.put( platform, platformMapto );
				}
			}
			else {
				for( Iterator platform=platformList.iterator();platform.hasNext();) {
					currentEffigy.platformMapTos.put( (String)platform.next(), mapto );
				}
			}
		}
		// Every platform gets a buffer whether or not any Attr targets it, so a file is written
		// for each platform.
		currentEffigy.platformContentBuffers = new HashMap( platformList.size() );
		for( Iterator platform = platformList.iterator(); platform.hasNext(); ) {
			currentEffigy.platformContentBuffers.put( platform.next(), (new StringBuffer()));
		}
		// For project package a.b and category image this gives a.b.sov.image; a missing category
		// yields the text null in that position.
		String proxyPackageName = projectPackageName + "." + "sov" + "."  + currentEffigy.category;
		substitutionList.put("%effigyName%", currentEffigy.name);
		substitutionList.put("%effigyClassName%", currentEffigy.className);
		substitutionList.put("%proxyPackageName%", proxyPackageName);
		substitutionList.put("%proxy%",currentEffigy.proxy);
		substitutionList.put("%category%",currentEffigy.category);
		substitutionList.put("%projectPackageName%",projectPackageName);
		// The interface attribute names the implemented interface; when absent the Effigy name is
		// used, e.g. Thread.
		if( attrValues[5]!=null ) {
			substitutionList.put("%interfaceName%",attrValues[5]);
		}
		else {
			substitutionList.put("%interfaceName%",currentEffigy.name );
		}
		// Only the Effigy named Image takes its platform name from its proxy's system type; the
		// value is used by proxyIteratorMethodTemplate.
		if( currentEffigy.name.equals("Image") )
			substitutionList.put("%platformNameGet%","myproxy.getSystemType().toLowerCase()");
		else
			substitutionList.put("%platformNameGet%","context.getPlatformName()");

		substitutionList.put("%xmlIn%",xmlIn);
		// These three keys give the common class form: abstract, in package sov.imp, with a
		// superclass chosen by the iterate flag.
		substitutionList.put("%packageSuffix%","sov.imp");
		substitutionList.put("%classOrAbstract%","abstract class");
		if( iterate == true )
			substitutionList.put("%superClass%","JavaObjectEffigy");
		else
			substitutionList.put("%superClass%","Effigy");
		if( iterate == true )
			appendTemplateToBuffer(currentEffigy.implementationContent, javaObjectImplementationHeaderTemplate, substitutionList );
		else
			appendTemplateToBuffer(currentEffigy.implementationContent, implementationHeaderTemplate, substitutionList );

		// The platform loop overwrites the three header keys, so the common header must be
		// appended before it; each platform class extends the common class.
		for( Iterator platform = platformList.iterator(); platform.hasNext(); ) {
			String platformName= (String)platform.next();
			substitutionList.put("%packageSuffix%","sov.imp." + platformName);
			substitutionList.put("%superClass%","com.ibm.dtfj.sov.imp." + currentEffigy.className );
			substitutionList.put("%classOrAbstract%","class" );
			appendTemplateToBuffer((StringBuffer)currentEffigy.platformContentBuffers.get( platformName ), implementationHeaderTemplate, substitutionList );
		}
		if( iterate == true ) {
			appendTemplateToBuffer(currentEffigy.implementationContent, javaObjectImplementationConstructorTemplate,substitutionList);
			for( Iterator platform = platformList.iterator(); platform.hasNext(); ) {
				String platformName= (String)platform.next();
				appendTemplateToBuffer( (StringBuffer)currentEffigy.platformContentBuffers.get( platformName ), javaObjectPlatformConstructorTemplate, substitutionList );
			}
		}
		else if ( mapto == null ) {
			// Reached only when mapto is absent and no className was given, so the validation
			// above guarantees proxy is non-null here.
			if( currentEffigy.proxy.equals("AddressSpaceProxy") ) {
				substitutionList.put("%proxyOrContext%","proxy");
			}
			else {
				substitutionList.put("%proxyOrContext%","context");
			}
			appendTemplateToBuffer(currentEffigy.implementationContent, proxyImplementationConstructorTemplate, substitutionList );
			for( Iterator platform = platformList.iterator(); platform.hasNext(); ) {
				String platformName= (String)platform.next();
				appendTemplateToBuffer( (StringBuffer) currentEffigy.platformContentBuffers.get( platformName ), proxyPlatformConstructorTemplate, substitutionList );
			}
		}
		else {
			// With mapto, the common constructor wraps a DataObject, adding proxy lookup only when
			// a proxy attribute was given.
			appendTemplateToBuffer(currentEffigy.implementationContent,
								   currentEffigy.proxy == null ? dataObjectImplementationConstructorTemplate : dataObjectWithProxyImplementationConstructorTemplate,
								   substitutionList);
			for( Iterator platform = platformList.iterator(); platform.hasNext(); ) {
				String platformName = (String)platform.next();
				// Each platform constructor stores its own mapto, e.g. linux:A,zos:B puts A in the
				// linux class and B in the zos class.
				substitutionList.put("%mapto%", currentEffigy.platformMapTos.get( platformName ));
				appendTemplateToBuffer( (StringBuffer)currentEffigy.platformContentBuffers.get( platformName ), dataObjectPlatformConstructorTemplate, substitutionList );
			}
		}
	}

	//=========================================================================
	private void startAttribute(Attributes attributes) throws SAXException {
		String type = null;
		Object name=null;
		String varName = null;
		String mapto = null;
		String effigy = null;
		int iterate = 0;
		boolean isEffigy = false;
		boolean hasMethod = false;
		boolean isField = false;
		boolean hasDefaultValue = true;
		String[] attrValues = null;
		Object platformList = null;
		// Collects the platform names listed in this Attr's platform attribute; empty means the
		// method goes into the common class only.
		HashSet platforms = new HashSet(this.platformList.size());
		String parameters = "";
		String proxyparameters = "";

		// this Attr must be inside an Effigy.
		if (currentEffigy == null) {
			throw new SAXException("Attr tag must be inside an Effigy tag");
		}
		// Local reference so the common buffer can be skipped by setting it to null further down.
		StringBuffer implementationContent = currentEffigy.implementationContent;
		// the platform-specific buffers this Attr writes to
		HashMap platformBuffers = new HashMap( this.platformList.size() );
		if (attributes != null) {
			// attrValues follows attrAttributes order; for example index 5 is method, 11 is
			// platform, 12 is field and 13 is parameters.
			attrValues = getAttrValues(attributes, attrAttributes);
			varName = attrValues[0];
			type = attrValues[1];
			// mapto is escaped for use inside generated string literals; an empty value becomes
			// null and counts as missing.
			mapto = quoteQuotes(attrValues[2]);
			effigy = attrValues[3];
			if ( attrValues[4] != null ) {

				if ( attrValues[4].equals("proxy") ) {
					iterate = 1;
				}
				else if ( attrValues[4].equals("list") ) {
					iterate = 2;
				}
				else if ( attrValues[4].equals("table") ) {
					iterate = 3;
				}
				else {
					throw new SAXException( "Attribute 'iterate' is not valid for " + currentEffigy.className + ". It must be 'proxy', 'list' or 'table'." );
				}
			}
			// A method attribute replaces mapto with a method name called on the proxy; a field
			// attribute is read later and wins if both are present.
			if ( attrValues[5] != null ) {
				hasMethod = true;
				mapto = attrValues[5];
			}
			if ( attrValues[12] != null ) {
				isField = true;
				mapto = attrValues[12];
			}
			if ( attrValues[13] != null ) {
				parameters = attrValues[13];
				// proxyparameters keeps only argument names, e.g. int a, long b becomes a, b, for
				// forwarding the call.
				proxyparameters = removeTypes(attrValues[13]);
			}
			String methodtype = attrValues[6];
			// Comma-separated platform list, e.g. linux,zos; each name must be one of the fixed
			// platform set, because the buffer lookup below returns null for any other name and
			// the append then throws.
			if (attrValues[11] != null) {
				if(attrValues[11].length()>0) {
					StringTokenizer tokenizer = new StringTokenizer(attrValues[11], ",");
					while( tokenizer.hasMoreTokens() ) {
						platforms.add( tokenizer.nextToken() );
					}
				}
			}
		}
		// Proxy-method accessors call myproxy, which only proxy Effigies declare.
		if( currentEffigy.proxy==null && hasMethod==true )
			throw new SAXException( "Attribute 'method' is not allowed in an Attr tag in non-class and non-proxy Effigy " + currentEffigy.className );

		// check the name is valid.
		if ((varName == null) || (varName.length() == 0)) {
			throw new SAXException("Missing 'name' attribute in Attr tag in " + currentEffigy.className);
		}
		// and that there is a type
		if ((type == null) || (type.length() == 0)) {
			throw new SAXException("Missing 'type' attribute in Attr tag in " + currentEffigy.className);
		}
		else {
			String returnType;
			// Type Effigy (any case) makes the accessor return the Effigy named by the effigy
			// attribute.
			if (type.equalsIgnoreCase("Effigy")) {
				if ((effigy == null) || (effigy.length() == 0)) {
					throw new SAXException("Missing 'effigy' attribute in Attr tag with type=\"Effigy\" in " + currentEffigy.className);
				}
				isEffigy = true;
				returnType = effigy;
			}
			else {
				returnType = type;
			}
			boolean isPrimitive = isPrimitive(returnType);
			if(platforms.size()!=0) {
				for( Iterator platform = platforms.iterator(); platform.hasNext(); ) {
					name = platform.next();
					platformBuffers.put( name, currentEffigy.platformContentBuffers.get( name ) );
				}
				// When the previous Attr had the same name and this one is platform-specific, the
				// common buffer is set to null so the common class gets only one placeholder;
				// appendTemplateToBuffer ignores a null buffer. Only the immediately preceding
				// Attr is compared.
				if( currentEffigy.currentCommonVarName!=null && currentEffigy.currentCommonVarName.equals( varName ) )
					implementationContent = null;
			}

			currentEffigy.currentCommonVarName=varName;

			// The blank line separates methods; a nulled common buffer gets none.
			if(implementationContent!=null)
				implementationContent.append("\n");
			if(platformBuffers.size() !=0) {
				for( Iterator platform = platforms.iterator(); platform.hasNext(); ) {
					name = platform.next();
					StringBuffer buffer = (StringBuffer)platformBuffers.get( name );
					buffer.append("\n");
				}
			}
			String dummyTemplate = null;
			String abstractTemplate = null;
			String bodyTemplate = null;
			// These keys are reset for every Attr because templates from earlier Attrs used the
			// same names.
			substitutionList.put("%returnType%",returnType);
			substitutionList.put("%varName%",varName);
			substitutionList.put("%mapto%",mapto);
			substitutionList.put("%parameters%",parameters);
			substitutionList.put("%proxyparameters%",proxyparameters);
			// Default accessor name is get plus the Attr name, e.g. Size gives getSize.
			if( attrValues[14] == null ) {
				substitutionList.put("%methodName%","get" + varName);
			}
			else {
				substitutionList.put("%methodName%",attrValues[14]);
			}
			if( attrValues[15] == null ) {
				substitutionList.put("%exceptions%","");
			}
			else {
				substitutionList.put("%exceptions%","throws " + attrValues[15]);
			}
			// Template selection: with mapto (or method or field) a real body is built; otherwise
			// every buffer gets a placeholder returning null or 0.
			if ( mapto!=null && mapto.length() != 0 ) {
				// A field attribute reads a named field through the proxy's reader, cached in a
				// generated member.
				if(isField==true) {
					abstractTemplate = abstractMethodTemplate;
					dummyTemplate = isPrimitive ? primitiveDummyMethodTemplate : dummyMethodTemplate;
					bodyTemplate = isPrimitive ? primitiveFieldMethodTemplate : fieldMethodTemplate;
				}
				else if (isEffigy == true) {
					// iterate proxy, list or table picks an iterator body; the placeholder for the
					// common class returns a null Iterator.
					if( iterate != 0 ) {

						abstractTemplate = abstractIteratorMethodTemplate;
						dummyTemplate=dummyIteratorMethodTemplate;
						if( iterate == 1 ) {

							bodyTemplate = proxyIteratorMethodTemplate;
						}
						else if( iterate == 2 ) {
							// Without nextmapto the text null is placed between the quotes of the
							// generated string literal.
							String nextMapto = attrValues[7] == null ? "null" : attrValues[7];

							substitutionList.put("%nextMapto%",nextMapto);

							bodyTemplate = listIteratorMethodTemplate;
						}
						else {
							// Table iteration needs countmapto; indirection defaults to 0 and
							// ptrsize is required only when indirection is above 0, e.g.
							// indirection 1 with ptrsize 8.
							String countMapto = attrValues[8];
							if ( (countMapto==null) || (countMapto.length()==0) )
								throw new SAXException("Missing or invalid 'countmapto' attribute in Attr tag in " + currentEffigy.className );
							long indirection=0;
							long ptrSize=0;
							String indir = attrValues[9];
							if( indir!=null && indir.length()!=0 ) {
								try {
									indirection = Long.parseLong(indir);
								}
								catch( NumberFormatException e ) {
									throw new SAXException( "Invalid 'indirection' attribute in Attr tag in " + currentEffigy.className );
								}
							}
							// A missing ptrsize reaches parseLong as null, which throws
							// NumberFormatException and is reported as a SAXException.
							if(indirection>0) {
								String pointerSize = attrValues[10];
								try {
									ptrSize = Long.parseLong(pointerSize);
								}
								catch( NumberFormatException e ) {
									throw new SAXException( "Missing or invalid 'ptrsize' attribute in Attr tag in " + currentEffigy.className );
								}
							}
							substitutionList.put("%ptrSize%",Long.toString(ptrSize));
							substitutionList.put("%indirection%",Long.toString(indirection));
							substitutionList.put("%countMapto%",countMapto);

							bodyTemplate = tableIteratorMethodTemplate;
						}
					}
					else {
						abstractTemplate = abstractEffigyMethodWithExceptionTemplate;
						dummyTemplate = isPrimitive ? primitiveDummyMethodTemplate : dummyMethodTemplate;
						// Order matters: a void method is checked before parameter count, then a
						// no-argument proxy method, then one with arguments; without a method the
						// source depends on whether the Effigy had a mapto.
						if( hasMethod == true && returnType.equals("void") ) {
							bodyTemplate = voidArgsProxyMethodTemplate;
						}
						else if( hasMethod == true && parameters.equals("") ) {
							bodyTemplate = isPrimitive ? primitiveProxyMethodTemplate : proxyMethodMethodTemplate;
						}
						else if( hasMethod == true && !parameters.equals("") ) {
							bodyTemplate = argsProxyMethodMethodTemplate;
						}
						else if ( currentEffigy.platformMapTos == null ) {
							bodyTemplate = proxyEffigyMethodTemplate;
						}
						else {
							bodyTemplate = mapToEffigyMethodTemplate;
						}
					}
				}
				else {
					abstractTemplate = abstractMethodTemplate;
					dummyTemplate = isPrimitive ? primitiveDummyMethodTemplate : dummyMethodTemplate;
					if ( hasMethod == true ) {
						if( parameters.equals("") ) {
							// Iterator results are fetched on every call instead of being cached
							// in a member.
							if ( !returnType.equals("Iterator") && !returnType.equals("java.util.Iterator") ) {
								bodyTemplate = isPrimitive ? primitiveProxyMethodTemplate : proxyMethodTemplate;
							}
							else {
								bodyTemplate = uncachedProxyMethodTemplate;
							}
						}
						else if ( returnType.equals("void") ) {
							bodyTemplate = voidArgsProxyMethodTemplate;
						}
						else {
							bodyTemplate = isPrimitive ? argsPrimitiveProxyMethodTemplate : argsProxyMethodTemplate;
						}
					}
					else if ( currentEffigy.platformMapTos == null ) {
						bodyTemplate = isPrimitive ? primitiveDataLocatorMethodTemplate : dataLocatorMethodTemplate;
					}
					else {
						bodyTemplate = isPrimitive ? primitiveMaptoMethodTemplate : maptoMethodTemplate;
					}
				}
			}
			else {
				// With no source the placeholders need a concrete return type: Iterator for
				// iterated Attrs or the fully qualified Effigy class.
				if( iterate != 0 ) {
					substitutionList.put("%returnType%","java.util.Iterator");
				}
				else if( isEffigy ) {
					substitutionList.put( "%returnType%","com.ibm.dtfj.sov.imp." + effigy );
				}
				abstractTemplate =abstractMethodTemplate;
				bodyTemplate = isPrimitive ? primitiveDummyMethodTemplate : dummyMethodTemplate;
				dummyTemplate = isPrimitive ? primitiveDummyMethodTemplate : dummyMethodTemplate;
			}

			// A common Attr gets its real body in the common class; a platform-specific Attr gets
			// a placeholder there and the body in each listed platform class.
			if(platformBuffers.size()==0)
				appendTemplateToBuffer( implementationContent, bodyTemplate, substitutionList );
			else {
				appendTemplateToBuffer( implementationContent, dummyTemplate, substitutionList );
				for( Iterator platform = platforms.iterator(); platform.hasNext(); ) {
					name = platform.next();
					appendTemplateToBuffer((StringBuffer)currentEffigy.platformContentBuffers.get( name ),bodyTemplate,substitutionList);
				}
			}
		}
	}
	//-------------------------------------------------------------------------
	private String quoteQuotes(String comment) {
		// Returns null for null or empty input so callers treat an empty mapto as absent.
		if (comment == null || comment.length() == 0) return null;

		// Each double quote gets a backslash, e.g. a"b becomes a\"b, ready for a Java string
		// literal; eight extra characters are reserved for such escapes.
		StringBuffer buf = new StringBuffer(comment.length() + 8);
		char[] c = comment.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if( c[i] != '"' ) {
				buf.append(c[i]);
			}
			else {
				buf.append("\\");
				buf.append(c[i]);
			}
		}

		return buf.toString();
	}
	//-------------------------------------------------------------------------
	private String[] getAttrValues(Attributes attrs, String[] keys) {
		// Result array parallels keys; attributes not in keys are ignored and keys with no
		// attribute stay null.
		String[] values = new String[keys.length];

		for (int a = 0; a < attrs.getLength(); a++) {
			String value = attrs.getValue(a);
			String localName = attrs.getLocalName(a);
			// A parser that is not namespace-aware reports an empty local name, so the qualified
			// name is used instead.
			if (localName.length() == 0) {
				localName = attrs.getQName(a);
			}
			for (int k = 0; k < keys.length; k++) {
				if (keys[k].equals(localName)) {
					values[k] = value;
					break;
				}
			}
		}

		return values;
	}

//-------------------------------------------------------------------------
private void writeFile(String outfileName, String content) throws SAXException {
	File outfile;
	try {
		outfile = new File(outfileName);
		// Any existing file is replaced; FileWriter uses the platform default encoding.
		if (outfile.exists()) {
			outfile.delete();
		}

		FileWriter writer = new FileWriter(outfile);
		writer.write(content);
		writer.flush();
		writer.close();
	}
	catch (IOException e) {
		// Wrapping in SAXException aborts the parse, and main then exits with status 1.
		throw new SAXException("IOException (file:" + outfileName + ")", e);
	}
}

// fields used and re-used by name of Effigies

    static final String initialContentTemplate =
"// EffigyGenerator Template Code : ict\n"+
"\n"+
"\n"+
"/*\n"+
" * ===========================================================================\n"+
" * Quillmark Confidential.\n"+
" * OCO Source Materials \n"+
" * Quillmark SDK, Java(tm) 2 Technology Edition, v1.4.2 \n"+
" * (C) Copyright Quillmark Corp. 2005.\n"+
" * The source code for this program is not published or otherwise divested of\n"+
" * its trade secrets, irrespective of what has been deposited with the U.S.\n"+
" * Copyright office.\n"+
" * ===========================================================================\n"+
" */\n\n"+
"/**\n"+
" * This file is auto-generated. DO NOT modify.\n"+
" * Updates should be made to %xmlIn%\n"+
" */\n"+
"package %projectPackageName%.%packageSuffix%;\n"+
"import %projectPackageName%.image.*;\n"+
"import %projectPackageName%.runtime.*;\n"+
"import %projectPackageName%.java.*;\n"+
"import %projectPackageName%.java.sov.*;\n"+
"import %projectPackageName%.sov.*;\n"+
"import %projectPackageName%.sov.data.*;\n"+
"import %projectPackageName%.sov.image.*;\n"+
"import %projectPackageName%.sov.java.*;\n"+
"import java.util.*;\n"+
"\n"+
"//docs\n";

	    /**
	     * Makes proxy Effigies hash and compare exactly as their proxy does.
	     */
	    static final String proxyEqualsAndHash =
"\n// EffigyGenerator Template Code : peah\n" +
"    public int hashCode() { return myproxy.hashCode(); } // Delegate hashing to our proxy\n"+
"    public boolean equals(Object obj) { return myproxy.equals(obj); } // Delegate equality checking to our proxy\n"+

"\n";

	    /**
	     * Two data-object Effigies are equal only when of the same generated class with equal
	     * DataObjects.
	     */
	    static final String dataObjectEqualsAndHash =
"// EffigyGenerator Template Code : doeah\n" +
	"\n"+
"    public int hashCode() { return MyDataObject.hashCode(); } // Delegate hashing to our DataObject\n"+
"    public boolean equals(Object obj) { \n"+
"        return (obj instanceof %effigyClassName%) &&  \n"+
"               MyDataObject.equals(((%effigyClassName%)obj).MyDataObject);  \n"+
"    } // Delegate equality checking to our DataObject\n";

    /**
     * Used for both the abstract common class and each platform class; the class body brace is
     * left open and closed by postProcessAndWrite.
     */
    static final String implementationHeaderTemplate =
   initialContentTemplate +
"// EffigyGenerator Template Code : impht\n"+
"public %classOrAbstract% %effigyClassName%\n"+
"    extends %superClass%\n"+
"    implements %projectPackageName%.%category%.%interfaceName% {\n"+
"\n";

    /**
     * Header for the iterate variant; it names a fixed superclass and no interface.
     */
    static final String javaObjectImplementationHeaderTemplate =
   initialContentTemplate +
"// EffigyGenerator Template Code : joiht\n"+
"public %classOrAbstract% %effigyClassName%\n"+
"    extends %projectPackageName%.sov.imp.JavaObjectEffigy {\n"+
"\n";

    /**
     * Each platform class records its own mapto in the static MaptoLocator.
     */
    static final String dataObjectPlatformConstructorTemplate =
"// EffigyGenerator Template Code : dopct\n"+
"    public static String MaptoLocator = \"%mapto%\";\n"+
"    public %effigyClassName%(\n"+
"        DataObject dobj,\n"+
"        %projectPackageName%.sov.image.AddressSpaceProxy context) {\n"+
"        super( dobj, context );\n"+
"    }\n";

    /**
     * Builds the proxy from the DataObject through ProxyFactory, keyed by the proxy's simple name.
     */
    static final String dataObjectWithProxyImplementationConstructorTemplate =
"// EffigyGenerator Template Code : dowpict\n"+
"    public final static String ProxyClassName = \"%proxyPackageName%.%proxy%\";\n"+
"    protected DataObject MyDataObject;\n"+
"    public %proxy% myproxy;\n"+
"    public %proxyPackageName%.%proxy% getProxy() { return myproxy; }\t// Allow proxy to be stripped from it's effigy\n"+
   dataObjectEqualsAndHash +
"\n"+
"    public %effigyClassName%(\n"+
"        DataObject dobj,\n"+
"        %projectPackageName%.sov.image.AddressSpaceProxy context) {\n"+
"        super( dobj, context);\n"+
"        MyDataObject = dobj;\n"+
"        myproxy = \n"+
"        (%proxy%) ProxyFactory.getProxy(\"%proxy%\",dobj,context);\n"+
"    }\n";

    static final String dataObjectImplementationConstructorTemplate =
"// EffigyGenerator Template Code : doict\n"+
"    protected DataObject MyDataObject;\n"+
"\n"+
"    public %effigyClassName%(\n"+
"        DataObject dobj,\n"+
"        %projectPackageName%.sov.image.AddressSpaceProxy context) {\n"+
"        super( dobj, context); \n"+
"        MyDataObject = dobj;"+
"    }\n"+
   dataObjectEqualsAndHash;

    /**
     * The proxy argument goes to the superclass only for AddressSpaceProxy Effigies, otherwise the
     * context does; a null proxy is rejected after super returns.
     */
    static final String proxyImplementationConstructorTemplate =
"// EffigyGenerator Template Code : pict\n"+
"    public final static String ProxyClassName = \"%proxyPackageName%.%proxy%\";\n"+
"    protected %proxyPackageName%.%proxy% myproxy;    // this Effigy maps directly to another class\n"+
"    public %proxyPackageName%.%proxy% getProxy() { return myproxy; }\t// Allow proxy to be stripped from it's effigy\n"+
"\n"+
"    public %effigyClassName%(\n"+
"        %proxyPackageName%.%proxy% proxy,\n"+
"        %projectPackageName%.sov.image.AddressSpaceProxy context) {\n"+
"        super(%proxyOrContext%);\n"+
"        this.myproxy = proxy;\n"+
"        if( proxy == null ) {\n"+
"            throw new java.lang.NullPointerException(\n"+
"                \"%effigyClassName% Constructor: proxy is null.\");\n"+
"        }\n"+
"    }\n"+proxyEqualsAndHash+
"    protected StructuredDataLocator MyDataLocator = null;\n";

    /**
     * Platform classes forward both arguments to the common class constructor.
     */
    static final String proxyPlatformConstructorTemplate =
"// EffigyGenerator Template Code : ppct\n"+
"    public %effigyClassName%(\n"+
"        %proxyPackageName%.%proxy% proxy,\n"+
"        %projectPackageName%.sov.image.AddressSpaceProxy context) {\n"+
"        super( proxy, context );\n"+
"    }\n";

    static final String javaObjectImplementationConstructorTemplate =
"// EffigyGenerator Template Code : joict\n"+
"\n"+
"    public %effigyClassName%(\n"+
"        %proxyPackageName%.HeapObjectProxy proxy,\n"+
"        %projectPackageName%.sov.image.AddressSpaceProxy context) {\n"+
"        super(proxy,context);\n"+
"    }\n";

    static final String javaObjectPlatformConstructorTemplate =
"// EffigyGenerator Template Code : jopct\n"+
"    public %effigyClassName%(\n"+
"        %proxyPackageName%.HeapObjectProxy proxy,\n"+
"        %projectPackageName%.sov.image.AddressSpaceProxy context) {\n"+
"        super( proxy, context );\n"+
"    }\n";

		/**
		 * Shared method tail; my#%varName% becomes my plus the Attr name, e.g. mySize, since # is
		 * dropped during substitution.
		 */
		static final String methodCloseTemplate =
"// EffigyGenerator Template Code : mct\n"+
"        return my#%varName%;\n"+
"    }\n";

		static final String iteratorMethodCloseTemplate =
"// EffigyGenerator Template Code : imct\n"+
"        return my#%varName%.getIterator();\n"+
"    }\n";

		/**
		 * Abstract declaration with a %parameter% token that no handler sets.
		 */
		static final String abstractMethodTemplate =
"// EffigyGenerator Template Code : amt\n"+
"    public abstract %returnType% %methodName%(%parameter%) %exceptions%;\n";

		static final String abstractIteratorMethodTemplate =
"// EffigyGenerator Template Code : aimt\n"+
"    public Iterator %methodName%() %exceptions%;\n";

		static final String abstractEffigyMethodTemplate =
"// EffigyGenerator Template Code : aemt\n"+
"    public %returnType% %methodName%(%parameters%) %exceptions%;\n";

		static final String abstractEffigyMethodWithExceptionTemplate =
"// EffigyGenerator Template Code : aemwet\n"+
"    public %returnType% %methodName%(%parameters%) %exceptions% \n";

		/**
		 * Placeholder bodies for the common class when the real body lives in platform classes or
		 * no source is given; the primitive form returns 0.
		 */
		static final String dummyMethodTemplate =
"// EffigyGenerator Template Code : dmt\n"+
"    public %returnType% %methodName%(%parameters%) %exceptions% {\n"+
"        return null;\n"+
"    }\n";

		static final String primitiveDummyMethodTemplate =
"// EffigyGenerator Template Code : pdmt\n"+
"    public %returnType% %methodName%(%parameters%) %exceptions% {\n"+
"        return 0;\n"+
"    }\n";

		/**
		 * Lazily reads a field through the proxy's reader and caches it; get#%returnType% becomes
		 * e.g. getString.
		 */
		static final String fieldMethodTemplate =
"// EffigyGenerator Template Code : fmt\n"+
"    private %returnType% my#%varName% = null;\n"+
"    public %returnType% %methodName%() %exceptions% {\n"+
"        if( my#%varName% == null ) {\n"+
"            my#%varName% =\n"+
"                (%returnType%) myproxy.getReader().get#%returnType%(\"%mapto%\");\n"+
"        }\n"+methodCloseTemplate;

		/**
		 * Primitives cannot be null, so a separate isSet flag marks that the value was cached.
		 */
		static final String primitiveFieldMethodTemplate =
"// EffigyGenerator Template Code : pfmt\n"+
"    private %returnType% my#%varName%;\n"+
"    private boolean isSet#%varName% = false;\n"+
"    public %returnType% %methodName%() %exceptions% {\n"+
"        if( isSet#%varName% == false ) {\n"+
"            my#%varName% =\n"+
"                myproxy.getReader().get#%returnType%(\"%mapto%\");\n"+
"            isSet#%varName% = true;\n"+
"        }\n"+methodCloseTemplate;

		static final String dummyIteratorMethodTemplate =
"// EffigyGenerator Template Code : dimt\n"+
"    public Iterator %methodName%(%parameters%){\n"+
"        return null;\n"+
"    }\n";

		/**
		 * Creates and caches the child Effigy from this Effigy's DataObject; %returnType%#Effigy
		 * becomes e.g. ThreadEffigy.
		 */
		static final String mapToEffigyMethodTemplate =
"// EffigyGenerator Template Code : mtemt\n"+
"    private %returnType%#Effigy my#%varName% = null;\n"+
"    public %returnType% %methodName%() \n"+
"        %exceptions% {\n"+
"        if( my#%varName% == null ) {\n"+
"            my#%varName% =\n"+
"                (%returnType%#Effigy) Effigy.create(\n"+
"                    \"%returnType%#Effigy\",\n"+
"                     getDataObject(),\n"+
"                     context,\n"+
"                     \"%mapto%\",\n"+
"                     context.getPlatformName());\n"+
"        }\n"+methodCloseTemplate;

		/**
		 * Same as the mapto form but the child Effigy is created from myproxy.
		 */
		static final String proxyEffigyMethodTemplate =
"// EffigyGenerator Template Code : pemt\n"+
"    private %returnType%#Effigy my#%varName% = null;\n"+
"    public %returnType% %methodName%() %exceptions% {\n"+
"        if( my#%varName% == null ) {\n"+
"            my#%varName% =\n"+
"                (%returnType%#Effigy) Effigy.create(\n"+
"                    \"%returnType%#Effigy\",\n"+
"                     myproxy,\n"+
"                     context,\n"+
"                     \"%mapto%\","+
"                     context.getPlatformName());\n"+
"        }\n"+methodCloseTemplate;

		/**
		 * Creates the child Effigy from the result of a no-argument proxy method.
		 */
		static final String proxyMethodMethodTemplate =
"// EffigyGenerator Template Code : pmmt\n"+
"    private %returnType%#Effigy my#%varName% = null;\n"+
"    public %returnType% %methodName%() %exceptions% {\n"+
"        if( my#%varName% == null ) {\n"+
"            my#%varName% =\n"+
"                (%returnType%#Effigy) Effigy.create(\n"+
"                    \"%returnType%#Effigy\",\n"+
"                     myproxy.%mapto%(),\n"+
"                     context,\n"+
"                     context.getPlatformName());\n"+
"        }\n"+methodCloseTemplate;

		/**
		 * With parameters the result depends on arguments, so it is created per call and not
		 * cached.
		 */
		static final String argsProxyMethodMethodTemplate =
"// EffigyGenerator Template Code : apmmt\n"+
"    public %returnType% %methodName%(%parameters%) %exceptions% {\n"+
"        %returnType%   my#%varName% =\n"+
"                (%returnType%#Effigy) Effigy.create(\n"+
"                    \"%returnType%#Effigy\",\n"+
"                     myproxy.%mapto%(%proxyparameters%),\n"+
"                     context,\n"+
"                     context.getPlatformName());\n"+methodCloseTemplate;

		/**
		 * The element class name is built at run time from the current platform, e.g.
		 * a.b.sov.imp.linux.ThreadEffigy, and the iterator is cached.
		 */
		static final String tableIteratorMethodTemplate =
"// EffigyGenerator Template Code : timt\n"+
"    private EffigyIterator my#%varName% = null;\n"+
"    public java.util.Iterator %methodName%() %exceptions% {\n"+
"        if( my#%varName% == null ) {\n"+
"            String fullEffigyName = \n"+
"                \"%projectPackageName%.sov.imp.\"\n"+
"                + context.getPlatformName()\n"+
"                + \".%returnType%#Effigy\";\n"+
"            my#%varName% = new EffigyTableIterator(\n"+
"            this,\n"+
"            fullEffigyName,\n"+
"            context,\n"+
"            \"%mapto%\",\n"+
"            \"%countMapto%\",\n"+
"            %indirection%,\n"+
"            %ptrSize%);\n"+
"        }\n"+iteratorMethodCloseTemplate;

		/**
		 * Like the table iterator but walks a list whose next-element location comes from
		 * %nextMapto%.
		 */
		static final String listIteratorMethodTemplate =
"// EffigyGenerator Template Code : limt\n"+
"    private EffigyIterator my#%varName% = null;\n"+
"    public java.util.Iterator %methodName%() %exceptions% {\n"+
"        if( my#%varName% == null ) {\n"+
"            String fullEffigyName = \n"+
"                \"%projectPackageName%.sov.imp.\"\n"+
"                + context.getPlatformName()\n"+
"                + \".%returnType%#Effigy\";\n"+
"            my#%varName% = new EffigyListIterator(\n"+
"            this,\n"+
"            fullEffigyName,\n"+
"            context,\n"+
"            \"%mapto%\",\n"+
"             \"%nextMapto%\");\n"+
"        }\n"+iteratorMethodCloseTemplate;

		/**
		 * Reads through the DataObject's reader and caches the value; object results use null as
		 * the not-yet-read marker.
		 */
		static final String maptoMethodTemplate =
"// EffigyGenerator Template Code : mtmt\n"+
"    private %returnType% my#%varName% = null;\n"+
"    public %returnType% %methodName%() %exceptions% {\n"+
"        if( my#%varName% == null ) {\n"+
"            my#%varName% = MyDataObject.getReader().get#%returnType%(\n"+
"                \"%mapto%\");\n"+
"        }\n"+methodCloseTemplate;

		static final String primitiveMaptoMethodTemplate =
"// EffigyGenerator Template Code : pmtmt\n"+
"    private %returnType% my#%varName%;\n"+
"    private boolean isSet#%varName% = false;\n"+
"    public %returnType% %methodName%() %exceptions% {\n"+
"        if( isSet#%varName% == false ) {\n"+
"            my#%varName% = MyDataObject.getReader().get#%returnType%(\n"+
"                \"%mapto%\");\n"+
"            isSet#%varName% = true;\n"+
"        }\n"+methodCloseTemplate;

		/**
		 * The DataLocator is built on first use from myproxy and shared by all such accessors in
		 * the class.
		 */
		static final String dataLocatorMethodTemplate =
"// EffigyGenerator Template Code : dlmt\n"+
"    private %returnType% my#%varName%  = null;\n"+
"    public %returnType% %methodName%() %exceptions% {\n"+
"        if( MyDataLocator == null ) {\n"+
"            MyDataLocator = new DataLocator( myproxy, context );\n"+
"        }\n"+
"        if( my#%varName% == null ) {\n"+
"            my#%varName% = MyDataLocator.get#%returnType%(\"%mapto%\");\n"+
"        }\n"+methodCloseTemplate;

		static final String primitiveDataLocatorMethodTemplate =
"// EffigyGenerator Template Code : pdlmt\n"+
"    private boolean isSet#%varName% = false;\n"+
"    private %returnType% my#%varName%;\n"+
"    public %returnType% %methodName%() %exceptions% {\n"+
"        if( MyDataLocator == null ) {\n"+
"            MyDataLocator = new DataLocator( myproxy, context );\n"+
"        }\n"+
"        if( isSet#%varName% == false ) {\n"+
"            my#%varName% = MyDataLocator.get#%returnType%(\"%mapto%\");\n"+
"            isSet#%varName% = true;\n"+
"        }\n"+methodCloseTemplate;

		/**
		 * Caches a primitive proxy method result behind an isSet flag.
		 */
		static final String primitiveProxyMethodTemplate =
"// EffigyGenerator Template Code : ppmt\n"+
"    private %returnType% my#%varName%;\n"+
"    private boolean isSet#%varName% = false;\n"+
"    public %returnType% %methodName%() %exceptions% {\n"+
"        if( isSet#%varName% == false ) {\n"+
"            my#%varName% = myproxy.%mapto%();\n"+
"            isSet#%varName% = true;\n"+
"        }\n"+methodCloseTemplate;

		static final String argsPrimitiveProxyMethodTemplate =
"// EffigyGenerator Template Code : appmt\n"+
"    public %returnType% %methodName%(%parameters%) %exceptions% {\n"+
"        %returnType%    my#%varName% = myproxy.%mapto%(%proxyparameters%);\n"+methodCloseTemplate;

		/**
		 * Caches an object result of a no-argument proxy method, with a cast to the declared type.
		 */
		static final String proxyMethodTemplate =
"// EffigyGenerator Template Code : pmt\n"+
"    private %returnType% my#%varName% = null;\n"+
"    public %returnType% %methodName%() %exceptions% {\n"+
"        if( my#%varName% == null ) {\n"+
"                my#%varName% = (%returnType%) myproxy.%mapto%();\n"+
"        }\n"+methodCloseTemplate;

		/**
		 * Calls the proxy on every invocation; used for Iterator return types.
		 */
		static final String uncachedProxyMethodTemplate =
"// EffigyGenerator Template Code : upmt\n"+
"    public %returnType% %methodName%() %exceptions% {\n"+
"           %returnType% my#%varName% = (%returnType%) myproxy.%mapto%();\n"+methodCloseTemplate;

		static final String argsProxyMethodTemplate =
"// EffigyGenerator Template Code : apmt\n"+
"    public %returnType% %methodName%(%parameters%) %exceptions% {\n"+
"        %returnType% my#%varName% = (%returnType%) myproxy.%mapto%(%proxyparameters%);\n"+methodCloseTemplate;


		/**
		 * Forwards a void proxy call with argument names only.
		 */
		static final String voidArgsProxyMethodTemplate =
"// EffigyGenerator Template Code : vapmt\n"+
"    public void %methodName%(%parameters%) %exceptions% {\n"+
"        myproxy.%mapto%(%proxyparameters%);\n"+
"    }\n";

		/**
		 * Builds a new iterator on each call, with the platform taken from %platformNameGet%.
		 */
		static final String proxyIteratorMethodTemplate =
"// EffigyGenerator Template Code : pimt\n"+
"    public java.util.Iterator %methodName%() %exceptions% {\n"+
"        String platform = %platformNameGet%;\n"+
"        return new EffigyProxyIterator( \n"+
"            \"%returnType%#Effigy\",\n"+
"            myproxy.%mapto%(),\n"+
"            context,\n"+
"            platform );\n"+
"    }\n";

	/**
	 * Index order is relied on by startAttribute and FirstPassHandler, e.g. index 11 must stay
	 * platform.
	 */
	private static final String[] attrAttributes = {
		"name", "type", "mapto", "effigy", "iterate", "method", "methodtype", "nextmapto", "countmapto", "indirection", "ptrsize", "platform", "field", "parameters", "methodName", "exceptions"
	};
	/**
	 * Space-separated list searched by isPrimitive.
	 */
	static final String primitiveTypes = "byte int long short char boolean float double ";
	/**
	 * Index order is relied on by startEffigy.
	 */
	private static String[] effigyAttributes = {
		"name", "mapto", "proxy", "category", "className", "interface"
	};
	/**
	 * First-pass handler that gathers platform names from Attr platform attributes, using the
	 * owner's getAttrValues.
	 */
	static class FirstPassHandler extends DefaultHandler{
		HashSet platformList;
		private final EffigyGenerator owner;
		FirstPassHandler( EffigyGenerator owner ) {
			this.owner = owner;
			platformList = new HashSet();
		}
		public void startElement(String uri, String localName, String qName,
			Attributes attributes) 	throws SAXException
		{
			// If local name is blank, use the qualified name.
			if ( localName.length() == 0 ) localName = qName;

			// Only Attr elements are read; their platform lists are split on commas and added to
			// the set without duplicates.
			if (localName.equals("Attr")) {
				String[] attrValues = owner.getAttrValues(attributes, EffigyGenerator.attrAttributes);
				if (attrValues[11] != null) {
					if(attrValues[11].length()>0) {
						StringTokenizer tokenizer = new StringTokenizer(attrValues[11], ",");
						while( tokenizer.hasMoreTokens() ) {
							platformList.add( tokenizer.nextToken() );
						}
					}
				}
			}
		}
		/**
		 * Returns a new set of four fixed platform names; main uses this set for buffers and
		 * output directories.
		 */
		HashSet getPlatformList() {
			HashSet list = new HashSet();
			list.add("linux");
			list.add("zos");
			list.add("aix");
			list.add("windows");
			return list;
		}
	}

	private boolean isPrimitive( String returnType ) {
		if(returnType==null)
			return false;
		// Matches by substring search, so int is found at index 5 and any text inside the list
		// also counts.
		return( primitiveTypes.indexOf( returnType ) >= 0 );
	}

	private String removeTypes(String text) {
		// Delimiters are returned as tokens so commas can mark parameter boundaries.
		StringTokenizer tokenizer = new StringTokenizer(text," \t\n\r\f,",true);
		StringBuffer sb = new StringBuffer(text.length());
		boolean typeFound=false;
		// The first word of each parameter is its type and is dropped; later words are kept.
		// Example: int a, long b gives a, b.
		while( tokenizer.hasMoreTokens() ) {
			String word = tokenizer.nextToken();
			if( word.equals(" ") || word.equals("\t") || word.equals("\n") || word.equals("\r") ) {
			}
			else if( word.equals( "," ) ) {
				// A comma is copied only after a type was seen, then the next word is treated as a
				// type again.
				if( typeFound == true ) {
					sb.append(", ");
					typeFound=false;
				}
			}
			else if( typeFound==false ){
				typeFound=true;
			}
			else {
				sb.append(word);
			}
		}
		return sb.toString();
	}

	private static void appendTemplateToBuffer( StringBuffer outputBuffer, String template, HashMap substitutionList ) {
		// A null buffer or template appends nothing; startAttribute relies on this to skip the
		// common class.
		if( outputBuffer==null ) {
			return;
		}
		if( template==null ) {
			return;
		}
		// Delimiters are kept as tokens, so only whole tokens are substituted and text between
		// delimiters stays intact.
		StringTokenizer tokenizer = new StringTokenizer(template," \t\n,.;:\"'(){}[]#",true);
		String substituteWith=null;
		while( tokenizer.hasMoreTokens() ) {
			String word = tokenizer.nextToken();
			// A # token is dropped, which joins its neighbours, e.g. my#%varName% with Size gives
			// mySize.
			if( word.equals("#") ) {
			}
			else if( (substituteWith = (String)substitutionList.get(word))!=null) {
				outputBuffer.append( substituteWith );
			}
			else {
				outputBuffer.append(word);
			}
		}
	}
}
