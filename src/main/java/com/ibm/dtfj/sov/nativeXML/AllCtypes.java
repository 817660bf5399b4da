package com.ibm.dtfj.sov.nativeXML;

import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * AllCtypes holds the cTypes we've seen.
 *
 */
public class AllCtypes {
	/**
	 * baseType also holds raw negative primitive numbers taken from the stab (see parseStab), so
	 * these positive values mark only the derived kinds.
	 */
	public static final int TYPE_PRIMITIVE = 1;
	public static final int TYPE_STRUCT = 2;
	public static final int TYPE_UNION = 3;
	public static final int TYPE_ENUM = 4;
	public static final int TYPE_POINTER = 5;
	public static final int TYPE_ARRAY = 6;
	public static final int TYPE_FUNCTION = 7;
	public static final int TYPE_ALIAS = 8;
	public static final int TYPE_STRUCTTAG = 9;
	
	Writer xmlStream;
	// names of the base types
	public static String[] baseTypeName = {"PRIMITIVE","Primitive","Structure","Union","Enum","Pointer","Array","Function","Alias","StructureTag"};
	
	// keep track of the items we've already written out
	HashSet seenItems = new HashSet();
	// keep track of the items we've already written out - but only by name
	HashSet seenNames = new HashSet();
	
	/**
	 * Keyed by Integer type number, so iteration runs in ascending type order, with the negative
	 * primitive numbers first. The dump order follows this.
	 */
	TreeMap allTypes = new TreeMap() ;	// where we save all the ctypes so we can find them again
	
	LinkedList fieldsToDump;	// types still waiting to be written out during the XML dump
	
	/**
	 * create() - create the ctype if it doesn't exist
	 * @param typeNum - the type number of the type
	 * @return - return the ctype just created
	 */
	CType create(int typeNum) {
		CType t;
		// Reuses an existing entry, so a type first met as a forward reference (from parseField,
		// parseArray or parseTypeNum) is filled in later by the full create call.
		if (( t = find(typeNum)) == null) {
			t = new CType();
			t.typeNum = typeNum;
			allTypes.put(new Integer(typeNum),t);
		}
		return t;
	}

	/**
	 * parseTypeNum() -given a string find it's type number
	 * @param t     string to search
	 * @param offset  offset in the string where the type number starts
	 * @return return the type with the number specified in the string s
	 */
	private CType parseTypeNum(String t, int offset) {
		// Everything from offset to the end must be a plain integer, e.g. "*12" with offset 1
		// gives type 12. Any trailing text makes parseInt throw.
		String tnum = t.substring(offset);
		int typeNum = Integer.parseInt(tnum);
		return create(typeNum);
	}
	
	/**
	 * create() - create the ctype if it doesn't exist
	 * @param typeNum - the type number of the type
	 * @param baseType - the base type
	 * @param name - the name of the type if it exists
	 * @param description the definition of the type from stabs 
	 * @return - return the ctype just created
	 */
	public CType create(int typeNum, int baseType, int size, String name, String description) {
		CType t = create(typeNum);
		// These are set before parseStab because parseStab may replace baseType and size, and it
		// only sets the name "void" when the name is still null.
		t.baseType = baseType;
		t.size = size;
		t.name = name;  	// this name may be null or it may be an empty string
		t.definition = description;
		// With an empty or null description the baseType and size given here are kept as they are.
		if (description != null && description.length() > 0)  {
			t.parseStab(description);	// save the description in more elaborate form
		}
		return t;
	}
	
	
	/**
	 * find() - find the ctype registered with type number typeNum
	 * @param typeNum - the type number
	 * @return return the type with the specified type number
	 */
	public CType find(int typeNum) {
		return (CType)allTypes.get(new Integer(typeNum));
	}
	
	/**
	 * resolve all the pointers and the field info for struct ctypes
	 * other than that, convert the ctype list into a tree, with the leaves being the primatives, and the other items being the higher structures
	 * remove the alias items from the list. They should all be replaced by the ctypes. This makes things easier if trying to find a ctype..
	 */
	public void postProcess() {
		Iterator iter = allTypes.values().iterator();
		while (iter.hasNext()) {
			CType t = (CType)iter.next();
			// Aliases are only looked through here; they are removed in the second loop, after
			// every reference has been moved onto the unaliased type.
			if (t.baseType == TYPE_ALIAS) 
				continue;			// skip the aliases in this pass.
			if (t.baseType == TYPE_ARRAY)  {
				t.arrayInfo.type = t.arrayInfo.type.unAlias();
				t.arrayInfo.type.arrayElementOf.add(t);
			}
			if (t.baseType == TYPE_POINTER || t.baseType == TYPE_FUNCTION) {
				// unAlias returns null for an alias that points at itself, hence the check.
				t.derefType = t.derefType.unAlias();
				if (t.derefType != null)
					t.derefType.directReferees.add(t);
			}
			for (int i =0; i<t.numFields; i++) {
				String fieldName = t.fieldNames[i];
				if (fieldName != null) {
					FieldInfo fieldInfo = (FieldInfo)t.fields.get(fieldName);
					// Any struct with fields literally named next or prev is flagged as a forward
					// or backward linked list.
					if (fieldName.equals("next"))  t.linkedForward = true;
					if (fieldName.equals("prev"))  t.linkedBackward = true;
					CType fieldType = fieldInfo.type;
					fieldType = fieldType.unAlias();		// get the underlying type
					fieldInfo.type = fieldType;				// set the new alias free name
					fieldInfo.parent = fieldInfo.parent.unAlias();		// also get the unAlias'ed name of the parent
					if (fieldType != t)   fieldType.usedIn.add(fieldInfo); // as long as we're not a self reference
				
					// Walks pointer to pointer chains to the final target, e.g. a field of type
					// int** records the field against int.
					if (fieldInfo.type.baseType == TYPE_POINTER) {
						// follow ptr to ptr to ptr until we find the end - save that away
						while (fieldType.derefType != null) {
							fieldType = fieldType.derefType;
						}
						if (fieldType != t) fieldType.referees.add(fieldInfo);	// only if it not a reference to ourselves. saves having to find it later.
					}
				}
			}
		}
		
		// now remove the alias types 
		Iterator iter1 = allTypes.values().iterator();
		while (iter1.hasNext()) {
			CType t = (CType)iter1.next();
			if (t.baseType == TYPE_ALIAS) {
				// An anonymous struct reached through a typedef takes the typedef's name before
				// the alias entry is dropped.
				CType base = t.unAlias();		// get the unaliased name
				if (base != null) {
					if ((base.name == null || base.name.length() == 0)) 		// if base has no name, set its name to ours
						base.name = t.name;
				}
				// Removing through the iterator avoids a ConcurrentModificationException on the
				// TreeMap.
				iter1.remove();			// remove the entry
			}
		}
	}


	/**
	 * Dump all the ctypes that have been loaded into allTypes
	 * @param where - where to write the dump info to ..
	 */
	public void dumpAllTypes(Writer where) {
		Iterator iter = allTypes.values().iterator();
		while (iter.hasNext()) {
			CType t = (CType)iter.next();
			try {
				where.write(t.toString());
				where.write(System.getProperty("line.separator"));
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Dump all the ctypes that have been loaded into allTypes as XML
	 * @param xmlStream - where to write the data to 
	 */
	public void dumpAllTypesAsXML(Writer xmlStream) {
		this.xmlStream = xmlStream;
		// The XML declaration starts with "<?" so indentAndPrint leaves the indent level
		// unchanged; the Map line then opens the one block that the closing line at the end
		// balances.
		indentAndPrint("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		indentAndPrint("<Map xmlns=\"http://www.ibm.com/jtc/jformat\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.ibm.com/jtc/jformat nativeStructure.xsd \">");
		
		// Pass 1 writes only types that nothing points to, embeds or uses as an array element.
		// Pass 2 picks up the rest, unless seenItems or seenNames shows they were already written
		// while dumping a pass 1 type.
		final int FIRST_PASS = 1, LAST_PASS=2;
		for (int pass = FIRST_PASS; pass <= LAST_PASS; pass++) {
			// we do 2 passes.  On the first pass we don't dump any item that has
			// any reference links (referees, directReferees usedIn & or arrayElementOf).
			// The second pass will catch these items and will also catch any items that reference the first pass items
			Iterator iter = allTypes.values().iterator();
			while (iter.hasNext()) {
				CType t = (CType)iter.next();
				
				// never want to dump an unnamed or base type as a top level item.
				if (pass == FIRST_PASS && (!t.referees.isEmpty() || !t.directReferees.isEmpty() || !t.usedIn.isEmpty() || ! t.arrayElementOf.isEmpty() )	)
						continue;
				// Base types at or below TYPE_PRIMITIVE include the negative primitive numbers
				// stored by parseStab and 0. Those, and unnamed types, never become top level
				// DataObjects.
				if (t.baseType <= TYPE_PRIMITIVE ||t.name == null || t.name.length() == 0 || t.name.equals("__unnamed") || t.name.equals("(null)")) 
					continue;

				// dump t, then keep popping and dumping the types queued up while dumping.
				fieldsToDump = new LinkedList();
				t.xmlDumpDataObject();
				// Dumping a queued type can queue more types. The loop ends because
				// xmlDumpDataObject returns at once for anything already in seenItems or written
				// under the same name.
				while (!fieldsToDump.isEmpty()) {
					CType ft = (CType)fieldsToDump.removeFirst();
					if (ft.baseType <= TYPE_PRIMITIVE)    // don't bother with primitives
						continue;
					ft.xmlDumpDataObject(); // dump the first item in the list and add its fields to the list
				}
			}
		}

		indentAndPrint("</Map>");
	}
	
	/**
	 * Class that holds info on a CType
	 *
	 */
	public class CType  {
		int typeNum;
		int size;			// size of the ctype in bytes
		int baseType;		// type num or TYPE_FUNCTION etc
		String name;		// name of the type if any
		String definition;	// definition if any
		CType aliasType;      // for a typedef or a type the ctype this one is an alias for
		HashSet referees = new HashSet(); // the fieldInfo blocks of the pointer fields that end up pointing at us.
		HashSet usedIn = new HashSet(); 	// fieldInfo blocks of the fields whose type is us.
				// for the usedIn set the fieldInfo.parent field refers to the containing type
		HashSet directReferees = new HashSet();
			// this is a set of CTypes (pointers and functions) that directly refer to us,
			// after they have been set to point to the unaliased version of us.
			// this is added to in the postProcess pass at the end of the stabs

		HashSet arrayElementOf = new HashSet();
			// this is a list of the arrays where we are the element type.
		
		boolean linkedForward, linkedBackward;	// true if this type appears to be linked forwards or backwards.
	
		// what we do depends on the type. for structs etc it's fields
		int numFields;
		HashMap fields;	// a hashmap keyed by the field name and linking to the fieldinfo block.  This is used to find a field item by name
		String fieldNames[];	// array of field names indexed by field number so we can dump the fields out in ctype order.

		CType derefType;		// for pointers the ctype pointed->type, for functions the return type
		ArrayInfo arrayInfo;	// stores info for arrays
		ArrayList enumValues;	// a list of the values (EnumValue) for an enum
				
		/**
		 * dump - dump us out 
		 * @return the string with all our info in
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("CType # : " + typeNum + "(" + name + ")\n");
			sb.append("\tbase type : " + baseType + "\n");
			sb.append("\tSize : " + size + "\n");
			if (aliasType != null) {
				sb.append("\tAlias for : " + aliasType.typeNum + "\n");
			}
				
			if (numFields > 0) {
				for (int i = 0; i<numFields; i++) {
					FieldInfo fi = (FieldInfo)fields.get(fieldNames[i]);
					sb.append("\tfield[" +i+"] name : " + fieldNames[i] +" type : " + fi.type.typeNum + " at offset : " + fi.offset + "\n");
				}
			}
			if (derefType != null)
				sb.append("\tderefType : " + derefType.typeNum + "\n");
			if (arrayInfo != null) 
				sb.append("\t ArrayInfo : " + arrayInfo + "\n");
			return sb.toString();
		}
		
		/**
		 * parseField() - extract a field entry and create a type entry for it. 
		 * create a fieldInfo block and add it to our list of fields
		 *  The entry looks like <name>:<type num>,<bit start>,<bit size>;
		 * @param t        - string to process
		 * @param currentChar - offset into the string to start
		 * @param fieldNum    - field number (used to index into the fields array
		 * @return - return the offset just past the ; ending this entry
		 */

		private int parseField(String t, int currentChar, int fieldNum) {
			int start = currentChar;
			int end = start;
			
			end = t.indexOf(':',start);
			// Returning the string length ends the field loop in parseStruct.
			if (end < 0) return t.length();			// static types won't have the ':'
			String name = t.substring(start,end);
			
			end++; start = end;
			
			end = t.indexOf(',',start);
			int typeNum = Integer.parseInt(t.substring(start,end));
			CType type = create(typeNum);	// find or create the CType
			
			end++; start = end;
			end = t.indexOf(',',start);
			int fieldOffset = Integer.parseInt(t.substring(start,end));
			// Stab offsets and sizes are in bits, e.g. offset 96 becomes byte 12. A bit field
			// narrower than 8 bits gets size 0.
			fieldOffset = (fieldOffset / 8);		// convert bits to bytes
			
			end++; start = end;
			end = t.indexOf(';',start);
			int size = Integer.parseInt(t.substring(start,end));
			size = size / 8;
			
			fields.put(fields.containsKey(name) ? name + "#" + fieldNum : name,new FieldInfo(this, type,fieldNum, fieldOffset,size, name));
			
			end++;    // move past the ; to the next entry
			return end;
		}
		
		/**
		 * parseStruct - parse a struct stab
		 * a struct is the size in digits followed by the fields of the struct.
		 * @param t - text to parse
		 * @param currentChar - offset to start at in t
		 */
		private void parseStruct(String t, int currentChar) {
			int fieldNum = 0;
			int start = currentChar + 1;
			
			fields = new HashMap();
			// Only the whole description "s0" matches; it stands for a zero size struct and gets
			// the name void.
			if (t.equals("s0")) {		// it's a struct with no size - must be void
				if (name == null) name = "void";
				return;									// no fields - return
			}
			while (t.charAt(start) >= '0' && t.charAt(start) <= '9') start++;   // skip till we find a non number char.
			if (size == 0)
				size = Integer.parseInt(t.substring(currentChar + 1,start));
			while (start < t.length()) {
				start = parseField(t, start, fieldNum++);	// do th fields in a separate routine
			}
			// fieldNames is sized from the map, which holds every field: a repeated name is keyed
			// with its field number, so field numbers fill 0 to numFields-1.
			numFields = fields.size();
			fieldNames = new String[numFields];
			// more efficient to store the field names in order rather than just getting 
			// the fieldNames array then sorting it - particularly as some are big classes
			Iterator it = fields.keySet().iterator();
			while (it.hasNext()) {
				String fieldName = (String)it.next();
				fieldNum = ((FieldInfo)fields.get(fieldName)).fieldNum;
				fieldNames[fieldNum] = fieldName;
			} 
		}
		
		/**
		 * parseArray  - parse an array definition
		 * @param t - string containing the definition
		 */
		// format is a<dimensionNumber>;<start1>;<end1>;<type>	only the first range is read
		private void parseArray(String t) {
			arrayInfo = new ArrayInfo();
			int start, end;
			// Everything up to the first ';' (the "a" and the index type) is skipped, e.g.
			// "ar1;0;9;5" gives start 0, end 9, element type 5.
			start = t.indexOf(';') + 1;		// skip the first number
			
			arrayInfo.dimensions = 1;
			arrayInfo.start = new int[1];
			arrayInfo.end = new int[1];
			end = t.indexOf(';',start);
			arrayInfo.start[0] = Integer.parseInt(t.substring(start,end));
			
			end++; start = end;
			end = t.indexOf(';',start);
			arrayInfo.end[0] = Integer.parseInt(t.substring(start,end));
			
			end++; start = end;
			while (end < t.length() && t.charAt(end) != ';') end++;
			arrayInfo.type = create(Integer.parseInt(t.substring(start,end)));
		}

		/**
		 * parseEnum   - parse an enum definition
		 * @param t - the string containing the definition
		 * @param offset - offset of the 'e' in t
		 */
		// format e[<number>][:]<name>:<value>,<name>:<value>,....
		private void parseEnum(String t,int offset) {
			enumValues = new ArrayList();
			offset++;
			// Skips an optional signed number and ':' after the 'e' before the name:value pairs
			// begin.
			if (t.charAt(offset) == '-') offset++;
			while (t.charAt(offset) >= '0' && t.charAt(offset) <= '9') offset++;
			if (t.charAt(offset) == ':') offset++;
			int start = offset, end = offset;
			while (end < t.length()) {
				end = t.indexOf(':',start);
				// Stops at the first empty name or when no ':' is left, such as the ';' that ends
				// the list.
				if (end < 0 || end == start) break;
				String name = t.substring(start,end);
				
				end++; start = end;
				end = t.indexOf(',',start);
				// Each value must be followed by ',' or substring throws.
				String enumVal = t.substring(start,end);
				// 2147483648 is one past Integer.MAX_VALUE; values above the int range wrap to negative ints.
				if (enumVal.equals("2147483648")) enumVal = "-2147483648";   // out of int range - treat as the int minimum
				int val = (int)Long.parseLong(enumVal);
				
				end++; start = end;
				enumValues.add(new EnumValue(name,val));
			}
		}
		
		/**
		 * parse a stab string to find out its type 
		 * string is the string with the leading name and : removed
		 *<types>
		 *	*ref - reference to some other type
		 *  f     - function (method) pointer <ret type>
		 *  a<dim><range startnum>;<range endnum>;<array type> */
		//  r<range start>;<range end>   (void type)
		private void parseStab(String description) {
			int index = 0;
			if (description == null || description.length() == 0) return;      // nothing to do
			
			// skip leading V or k if seen
			if (description.charAt(index) == 'V' || description.charAt(index) == 'k') {
				index++;
			}
			switch (description.charAt(index)) {
				case '*':  
					baseType = TYPE_POINTER; 
					derefType = parseTypeNum(description,index+1);  // get what we point at
				break;   // ptr
				// For 'Y' and 'r' the baseType passed to create is kept.
				case 'Y':   // keep the base type that we got
				case 'r':   break;   // range  (probably void)
				case 's':  baseType = TYPE_STRUCT; parseStruct(description,index);  break;
				case 'u':  baseType = TYPE_UNION;  parseStruct(description,index);  break; // Union
				case 'a':  baseType = TYPE_ARRAY;  parseArray(description); break;  // array
				case 'f':  baseType = TYPE_FUNCTION;  derefType = parseTypeNum(description,index+1);   break;  // function. derefType is the return type
				case 'e':  baseType = TYPE_ENUM; 
					Trace.writeToTrace("Found an enum " + description);	
					parseEnum(description,index); break; // C++ enum  
				case '-':  {   
					String tnum = description.substring(index);
					// Stores the negative primitive number directly, e.g. "-3" gives baseType -3.
					// unAlias and getBaseTypeName later look it up with find.
					baseType = Integer.parseInt(tnum);                    // primitive type
				}
				break;   
				default : {	
					baseType = TYPE_ALIAS;
					//  it's an alias. (or a extern function declaration ?)
					aliasType = parseTypeNum(description,index);
					// A type aliased to itself is treated as void rather than left as a one
					// element loop.
					if (aliasType == this) { 
						aliasType = null; 
						if (name == null) name = "void";     // if we reference ourselves, then this is was a void * 
					}
				}
				break;
			}			// eof switch
		}
		


		private CType() {}
		
		/**
		 * unAlias() - go through the aliasType field to find the end of the chain
		 * return the terminator of the chain. returns NULL if it loops through itself.
		 * @return returns the alias destination
		 */
		// this function assumes that the chains can be resolved.  For postMortem, they may not be.
		CType unAlias() {
			CType t,previous = null;
			// Follows aliasType until a non-alias or a missing target. A type whose aliasType is
			// itself returns null after the two lines below are printed to stderr.
			for (t=this; t.baseType == TYPE_ALIAS; t = t.aliasType) {
				if (t == previous)  {
					System.err.println(name + " " + typeNum);
					System.err.println(t.name + " " + t.typeNum);
					return null;
				}
				if (t.aliasType == null) break;
				previous = t;
			}
			// A primitive stored by its negative number is swapped for the type registered under
			// that number, if one exists.
			if (t.baseType < 0) {
				CType base = find(t.baseType);
				if (base != null) t = base;
			}
				

			return t;
		}
		
		// get the parent type name for a fieldInfo block.
		// have to recurse up the tree until there are no more containing structs.
		// we use the unaliased parent names as the tree is much shorter that way.
		// as you're likely to have this type mentioned on the other side as a reference you
		// want to get the shortest possible path to it and the only way to get this is via the
		// unaliased names.
		// if we are embedded in several places, we want to record all the paths so we can reference them.
		private void getParentNames(FieldInfo parent, ArrayList allParents, String nameSoFar) {
			HashSet usedIn= parent.parent.usedIn;
				if (usedIn.isEmpty()) {
					// At a struct that is used nowhere the path is finished, e.g. field p of an
					// unused struct A ends up as "A.p" in dumpReferees.
					allParents.add(parent.parent.name + "." + nameSoFar);
					return;
				}
				Iterator iP = usedIn.iterator();		// iterate thru all the places we seem to be used
				while (iP.hasNext()) {
					FieldInfo nextParent = (FieldInfo)iP.next();
					getParentNames(nextParent,allParents,parent.name + "." + nameSoFar);
				}
		}

		
		// get us the name of this type, or a placeholder naming the type number if it has none.
		public String getName() {
			if (name == null || name.length() == 0) {
				return "null name for type " + typeNum;
			}
			return name;
		}
		
		// get the name for a base type number. negative numbers are looked up as types.
		private String getBaseTypeName(int baseType) {
			// 0 to 9 are the TYPE_ kinds; anything else, normally a negative primitive number, is
			// looked up as a type.
			if (baseType >= 0 && baseType < AllCtypes.baseTypeName.length) {		// if we're a basetype of primative, struct etc, then just return the string.
				return AllCtypes.baseTypeName[baseType];
			}
			
			CType base = find(baseType);			// now try and find the referenced type
			if (base != null) { 
				// The base type's name is read into a local; this type's own name is kept.
				String baseName = base.name;
				if (baseName != null && baseName.length() != 0)
					return baseName;   // return it's type name.
			}

			return "unknown baseType " + baseType;
		}

		/**
		 * Write out the data object entry for a ctype.
		 */
		public void xmlDumpDataObject() {
			if (seenItems.contains(this)) return; // if we've seen this type already, then there is no need to dump it again.
			String name = getName();
			if (name.equals("(null)")) return;

			if (name.equals("void")) return;  // it's 0size & no name.  ignore it.

			// The first type written under a name wins; later types with that name are only marked
			// as seen.
			if (seenNames.contains(name)) { seenItems.add(this); return; }	// a type with this name has already been written out
			seenNames.add(name);
			indentAndPrint("<DataObject name=\"" + getName() + "\" type=\"CTypeObject\" size=\"" + size + "\" >");
			
			whatToDump(true);
			
			indentAndPrint("</DataObject>\n");
		}
		
		// write out the body of a type
		private void whatToDump(boolean topLevel) {
			// no need to worry about the top level getting put into fieldsToDump. 
			switch (baseType) {
				case TYPE_STRUCT:		// handle embedded structs. But they must have a name!
				case TYPE_UNION: 
					// A top level struct or an unnamed one is written out in place. A named nested
					// one is only referred to by name and queued for its own DataObject.
					if (name == null || name.length() == 0 || topLevel || name.equals("__unnamed")) {     // can't have a reference to a null named struct.
						xmlDumpFields();	seenItems.add(this); break;
					} else {
						indentAndPrint("<" + getBaseTypeName(baseType) + " type=\"" + getName() + "\" />");
						fieldsToDump.addLast(this);					// add ourselves to the list of items that we'll write out later.
					}
					break;
				case TYPE_POINTER:	xmlDumpReference(); seenItems.add(this); break;	//jtc expects a ReferenceTo aka Pointer if you make reference to it
				case TYPE_ARRAY:  	xmlDumpArray();	seenItems.add(this); break;
				case TYPE_ENUM:    xmlDumpEnum();seenItems.add(this); break;
				case TYPE_FUNCTION:	xmlDumpFunction();seenItems.add(this); break;
				// For baseType 0 the type's own name is printed instead of a base type name.
				default:	indentAndPrint("<Primitive type=\"" + ((baseType != 0) ? getBaseTypeName(baseType): name) + "(" + baseType+")" + "\" size=\"" +size+"\" />"); seenItems.add(this); break;
			}
			
		}	
		
		/**
		 *  xmlDumpFunction() - functions have nothing to write out
		 */
		private void xmlDumpFunction() {
		}
		
		/**
		 *  dump an enum out
		 */
		private void xmlDumpEnum() {
			Iterator iE;
			indentAndPrint("<Enumeration size=\"" + size + "\">");
			for (iE=enumValues.iterator(); iE.hasNext();) {
				((EnumValue)iE.next()).xmlDump();
			}
			indentAndPrint("</Enumeration>");
		}
		
		/**
		 * Dump out the fields of a structure
		 */
		private void xmlDumpFields() {
			// dump the fields for us
			for (int i = 0; i<numFields; i++) {
				String fieldName = fieldNames[i];
				FieldInfo fieldInfo = (FieldInfo)fields.get(fieldName);
				CType fieldType = fieldInfo.type;
				fieldType.dumpMember(fieldInfo);
			}
		}
		
		// this is where we reference all the embedded stuff to mimic c structure layout
		private void dumpMember(FieldInfo fieldInfo) {
			String memberPrefix = "<Member name=\"" + fieldInfo.name + "\" offset=\"" + fieldInfo.offset + "\" type=\"";
			
			switch (baseType) {
				case TYPE_STRUCT:		// handle embedded structs. but they must have a name!
				case TYPE_UNION: 
					// The generated name is kept on the type, so the queued DataObject is written
					// under the same name the Member refers to, e.g. type 42 becomes
					// generatedTypeName_42.
					if    (name == null||name.length() == 0 || name.equals("__unnamed"))  { name = "generatedTypeName_"+typeNum; }    // the return type is embedded
					indentAndPrint(memberPrefix + getName() +"\" size=\"" + size + "\" />");
					fieldsToDump.addLast(this);    // add ourselves to the list of items that we'll write out later.
					break;
				// Enums inside structs are written as uint of the enum's size.
				case TYPE_ENUM:  indentAndPrint(memberPrefix + "uint\" size=\"" + size + "\" />"); seenItems.add(this); break;
				case TYPE_POINTER:  		// follow the whole pointer chain so that linked structures aren't missed.
							boolean isFunction = false;
							int indirectionCount = 0;
							CType referencedType = this;
							while (referencedType.derefType != null) {
								seenItems.add(referencedType);		// stop items turning up on us
								referencedType = referencedType.derefType; 
								// A chain that passes through a function at any depth is written
								// as a FunctionPointer.
								if (referencedType.baseType == TYPE_FUNCTION) isFunction = true;
								indirectionCount++;
							}
							// A pointer with no recorded size is written as 4 bytes.
							if (size == 0) size = 4;
							if (isFunction)
								indentAndPrint(memberPrefix + "FunctionPointer\" size=\"" +size+"\" returnType=\"" + referencedType.getName()  + "\" />");
							else
								indentAndPrint(memberPrefix + "ReferenceTo\" size=\"" +size+"\" indirectionCount=\"" + indirectionCount + "\" ReferencedType=\"" + referencedType.getName()  + "\" />");
							
							fieldsToDump.add(referencedType);			// add the ultimate rferenced type to the list of things to dump
							
							break;
				// The prefix is left open after elementType=" so that dumpArrayElement can finish
				// the line for whichever element kind it is.
				case TYPE_ARRAY:  memberPrefix = memberPrefix  + "Array\" dimensions=\"1\" indexFirst=\"" 
												+ arrayInfo.start[0] + "\" indexLast=\"" + arrayInfo.end[0] + "\" " +
											"elementType=\"";
												
							arrayInfo.type.dumpArrayElement(memberPrefix);
							seenItems.add(this);
							 break;
				case TYPE_FUNCTION:  indentAndPrint(memberPrefix+"Function\" size=\"" +size+"\" returnType=\"" + derefType.getName() + "\" />");
					fieldsToDump.add(derefType);	// if there is a return type, add it to the dump list..
					break;
				default: indentAndPrint(memberPrefix+((baseType != 0) ? getBaseTypeName(baseType): name)+"\" size=\"" +size+"\" />");
					seenItems.add(this); 
					if (baseType != 0) {
						CType base = find(baseType); if (base != null) seenItems.add(base);
					}
					break;
			}
		}
		
		// this is called by arrays to dump out their arrayElementType
		// memberPrefix is the start of the array's Member line, we complete it with our element type
		private void dumpArrayElement(String memberPrefix) {
			switch (baseType) {
				case TYPE_STRUCT:		// handle embedded structs. but they must have a name!
				case TYPE_UNION: 
					if (name == null || name.length() == 0  || name.equals("__unnamed"))  {    // the return type is embedded
						// The Member line ends with ">" and not "/>", so indentAndPrint opens a
						// block that the "</Member>" line closes around the nested DataObject.
						indentAndPrint(memberPrefix + getBaseTypeName(baseType) +"\" >");
						xmlDumpDataObject();
						indentAndPrint("</Member>");
					} else {
						indentAndPrint(memberPrefix + getBaseTypeName(baseType) +"\" " + getBaseTypeName(baseType) + "Type=\"" + getName() + "\" " + "size=\"" + size + "\" />");
						fieldsToDump.add(this);    // add ourselves to the list of items that we'll write out later.
					}
					break;

				default:     // get the other ones out of the way.
					indentAndPrint(memberPrefix+ ((baseType != 0) ? getBaseTypeName(baseType): name)+"\" size=\"" +size+"\" />");
					seenItems.add(this); 
					if (baseType != 0) {
						CType base = find(baseType); if (base != null) seenItems.add(base);
					}
					break;
				case TYPE_POINTER: 		// follow the whole pointer chain so that linked structures aren't missed.
							int indirectionCount = 0;
							CType referencedType = this;
							while (referencedType.derefType != null) {
								seenItems.add(referencedType);		// stop items turning up on us
								referencedType = referencedType.derefType; 
								indirectionCount++;
							}
							indentAndPrint(memberPrefix + "ReferenceTo\" size=\"" +size+"\" indirectionCount=\"" + indirectionCount + "\" ReferencedType=\""  + referencedType.getName()  + "\" />");

							fieldsToDump.add(referencedType);
							seenItems.add(this);
							break;
				case TYPE_FUNCTION: 
					indentAndPrint(memberPrefix+"Function\" returnType=\"" + derefType.getName() + "\" />");
					fieldsToDump.add(derefType);	// if there is a return type, add it to the dump list..
					seenItems.add(this);
					break;
				case TYPE_ARRAY:  // give it a name 
					if (name == null || name.length() == 0 || name.equals("__unnamed")) {    // they can't be linked to a null name
						name = "null Name " + typeNum;
					}
					indentAndPrint(memberPrefix + getName() + "\" size=\"" +size+"\" />");
					seenItems.add(this);
					break;
			}
		}
		
		/**
		 * write a typedef'd pointer out as one ReferenceTo Member named after it, holding the type at
		 * the end of the pointer chain, as DescriptorManager reads it
		 */
		private void xmlDumpReference(){
			dumpMember(new FieldInfo(this, this, 0, 0, size, getName()));
		}
		
		/**
		 * Write out array
		 * dimensions == 1   index First = start[0]  indexLast== end[0];
		 * element type
		 */
		private void xmlDumpArray() {
			// one Array Member named after the typedef, as DescriptorManager reads it
			dumpMember(new FieldInfo(this, this, 0, 0, size, getName()));
		}
		

		/**
		 * write an embedded object out as a full dataObject named after the field.
		 */
		private void xmlDumpEmbedded(String fieldName) {
				indentAndPrint("<DataObject name=\"" + fieldName  + "\" type=\"CTypeObject\">");
				whatToDump(false);
				indentAndPrint("</DataObject>");
		}
		
		
		// dump the references to us.
		private void dumpReferees() {
			Iterator iT;
			ArrayList allRefs = new ArrayList(referees.size());
			for (iT = referees.iterator(); iT.hasNext();) {
				FieldInfo ref = (FieldInfo)iT.next();
				String fieldName = ref.name;
				ArrayList allParents = new ArrayList();
				getParentNames(ref,allParents, "");
				Iterator iP = allParents.iterator();
				while (iP.hasNext()) {
					allRefs.add(((String)iP.next()) + fieldName);				// the reference string is the parent path followed by the fieldname			
				}
			}
			Object[] refsArray = allRefs.toArray();
			// Sorted ignoring case, so "abc" comes before "ABD".
			Arrays.sort(refsArray, new CaseIndependentStringComparator());
			
			for (iT = Arrays.asList(refsArray).iterator(); iT.hasNext();) {
				indentAndPrint("<Reference ref=\"" +(String)iT.next() + "\" />");
			}
		}

	}		// end class CType
	
	/*
	 * FieldInfo - this struct is used to contain the field info for fields inside structures
	 */
	// FieldInfo: field of items in structure
	class FieldInfo        {
		CType parent;		// the thing were in    (ie the containing struct)	
		CType type;			// the type of the field
		int fieldNum;		// field number (used to index into the fields array)
		int offset;			// offset in bytes of the field in the parent
		int size;			// size in bytes
		String name;			// our name
		
		FieldInfo(CType parent, CType type, int fieldNum, int offset, int size, String name) {
			this.parent = parent;
			this.type = type;
			this.fieldNum = fieldNum;
			this.offset = offset;
			this.size = size;
			this.name = name;
		}
	}
	
	
	class Referee {				// record of a struct who has us embedded or a reference to us
		CType type;				// the parent struc that has us in it.
		FieldInfo field;			// the entry for us in the parent, null if it's us pointing
			
		Referee(CType t, FieldInfo f) { 
			type = t; field=f;
		}
	}
	
	/*
	 * ArrayInfo - this struct contains the array data
	 */
	class ArrayInfo {
		int dimensions;
		/**
		 * Only index 0 is ever filled, since parseArray reads just the first range.
		 */
		int[] start;
		int[] end;
		CType type;
		
		public String toString() {
			return("dimensions : " + dimensions + " start[0] : " + start[0] + "end[0]" + end[0] + " type : " + type.typeNum);
		}
	}
	
	
	/*
	 * EnumValue - record of an enum name:num value pair
	 */
	class EnumValue     {
		String name;
		int value;
		
		EnumValue(String name, int value) {
			this.name = name;
			this.value = value;
		}

		// dump this entry
		void xmlDump() {
			indentAndPrint("<EnumerationValue name=\"" + name + "\" value=\"" + value + "\" />");
		}
	}
	
	// the string compare that compares the string without paying attention to the case of the strings.
	class CaseIndependentStringComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return ((String)o1).toUpperCase().compareTo(((String)o2).toUpperCase());
		}
	}
	
	/*
	 * routines for handling the indentation level and the final \n
	 */
	
	// how much we should indent output by
	private int indentLevel = 0;
	private static String manySpaces = "                                        ";
	private static final int INDENTBY = 4;
	/**
	 * indentAndPrint() - write out the line... with indentation
	 * @param toPrint   - the string to write out
	 */
	void indentAndPrint(String toPrint) {
		// The line kind is judged by its text: "<?" and lines ending "/>" keep the level, "</"
		// dedents before printing, and anything else indents after. A string shorter than two
		// characters counts as an opener.
		if (toPrint.regionMatches(0,"<?",0,2)) {// don't change the indent level - doesn't start a new block
			indentedPrint(toPrint);
		} 
		else if (toPrint.regionMatches(0,"</",0,2)) {		// dedent if end of a block
			indentLevel -= INDENTBY;
			indentedPrint(toPrint);
		} 
		else if (toPrint.regionMatches(toPrint.length()-2,"/>",0,2)) { // doesn't start a new block - doesn't change indent level
			indentedPrint(toPrint);
		} else { 
			indentedPrint(toPrint);  	// indent if start of a new block
			indentLevel += INDENTBY; 
		}
	}

	
	/**
	 * indentedPrint() - do the actual writing out of the new line and add the correct number of blanks to the start of the line
	 * @param toPrint   - the line to print
	 */
	private void indentedPrint(String toPrint) {
		try { 
			int i;
			// Writes 40 space chunks, then the remainder, e.g. level 100 writes 40, 40 and then 20
			// spaces. A negative level makes substring throw; the catch prints the trace and that
			// line is not written.
			for (i=indentLevel; i>manySpaces.length(); i -= manySpaces.length()) {
				xmlStream.write(manySpaces);
			}
			xmlStream.write(manySpaces.substring(0,i) + toPrint);
			xmlStream.write(System.getProperty("line.separator"));
		}
		catch (IOException ex)       {
			throw new RuntimeException(ex);
		}
		catch (Exception ex)       {
			ex.printStackTrace();
	 	}
	}
}
