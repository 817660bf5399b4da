package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 *  This class implements the GSSName interface.
 */
public class GSSNameImpl implements GSSName {

    // Pre-constructed token identifier for exported name objects
    static byte[] TOKEN_ID = { 0x04, 0x01 };

    private String nameString = null;

    // Do we need this? Ideally, we will never use the default for any
    // of the operations
    private Oid nameType = null;
    private Oid defaultMech = GSSManagerImpl.getKrb5MechType();
    
    // This is used to store a mechanism specific name element
    private GSSNameSpi mechElement = null;

    private GSSManagerImpl manager = null;
    
    // A list of the different mechName representations
    // This is usually derived when client calls canonicalize
    // or by importName();
    private Hashtable mechNames = new Hashtable(4);

    private Debug debug =  new Debug();


    public static Oid NT_HOSTBASED_SERVICE_RFC2743;
        
    /**
     * Public constructor for the GSSNameImpl using a string and
     * a known name type. If the name type is null then the name
     * is not tied to any mechanism. Operations requiring names with
     * mechanism information will fail without the necessary mechanism
     * specific creation
     */
    GSSNameImpl(GSSManagerImpl aManager, String name, Oid nameType) 
	throws GSSException 
    {
        
	if(name == null) 
	    I18NException.throwGSSException(GSSException.BAD_NAME,0,strings[0]);

	this.nameType   = nameType;
	this.manager    = aManager;
	this.nameString = name;

	// If it is an Export type then we know the mechType
	if(nameType != null && nameType.equals(GSSName.NT_EXPORT_NAME)) {
	    byte nameBytes[] = null;
	    try {
		nameBytes  = name.getBytes(strings[1]);
	    } catch(Exception e) {
		nameBytes = name.getBytes();
	    }
	    GSSNameSpi mechName = parseExportName(nameBytes);
	    Oid mechotype       = mechName.getMechanism();
	    
	    mechNames.put(mechotype, mechName);
	    this.mechElement = mechName;
	}
    }


    /**
     * Public constructor for the GSSNameImpl using a byte array and
     * a known name type. If the name type is null then the name
     * is not tied to any mechanism. Operations requiring names with
     * mechanism information will fail without the necessary mechanism
     * specific creation
     */
    GSSNameImpl(GSSManagerImpl aManager, byte[] name, Oid nameType) 
	throws GSSException 
    {
	if(name == null) 
	    I18NException.throwGSSException(GSSException.BAD_NAME,0,strings[0]);
	
	this.nameType = nameType;
	this.manager  = aManager;

	if(nameType != null && nameType.equals(GSSName.NT_EXPORT_NAME)) {

	    // parse out and determine the type of internal name
	    // and import the same
	    GSSNameSpi mechName = parseExportName(name);
	    Oid mechotype = mechName.getMechanism();
	    
	    // Use the string form of the mechanism name
	    this.nameString = mechName.toString();
	    mechNames.put(mechotype, mechName);
	    this.mechElement = mechName;

	} else {
	    try {
		nameString = new String(name, strings[1]);
	    } catch(Exception e) {
		// XXX Use platform encoding? 
		nameString = new String(name);
	    }
	}
    }

    
    // Not to be used by clients
    GSSNameImpl(GSSManagerImpl aManager, String name, Oid nameType, Oid mechOid) 
	throws GSSException 
    {
	this(aManager, name, nameType);
	
	// If Mech Oid is null then we have to use the default
	Oid lMechOid = mechOid == null ? defaultMech : mechOid;
	canonicalize(lMechOid);
    }

    
    // Not to be used by clients
    GSSNameImpl(GSSManagerImpl aManager, byte[] name, Oid nameType, Oid mechOid) 
	throws GSSException 
    {
	this(aManager, name, nameType);
 
	// If Mech Oid is null then we have to use the default
	Oid lMechOid = mechOid == null ? defaultMech : mechOid;
        canonicalize(lMechOid);           
    }


    /**
     * Compares two GSSName objects for equality.
     * @param another another GSSName object for comparison
     * @return true if they refer to the same entity, false otherwise.
     * @exception GSSException
     */
    public boolean equals(GSSName another) throws GSSException
    {
	// Check if it is self
	if(this == another)
	    return true;
	
	// We have already checked for self-equality
	if(another == null)
	    return false;

	// We have no support for anonymous names; the
        // anonymous name represents different identities
        // in different instances.

	if(this.isAnonymous() || another.isAnonymous())
	    return false;

	// Names are compared through their mechanism-independent keys
	if(!(another instanceof GSSNameImpl))
	    return false;
	return nameKey().equals(((GSSNameImpl) another).nameKey());
}


    public boolean equals (Object another) {
        try {
            return equals ( (GSSName) another);
        } catch ( Exception e) {
            return false;
        }
    }	

    
/** Calculates a hash code for the name. If used with equals, will have
     *  the property that two equivalent names will have the same hash code.
     * @return implementation specific hashcode,
     */
    public int hashCode() {
        return nameKey().hashCode();
    }

    // Returns an unique ascii string for every name instance
    private String nameKey() {
        String key="";
      
        int mechcount =  mechNames.size();
        if (mechcount > 0) {
            key += mechcount + "";
            String mechArray[] = null;
            Vector vec            = new Vector(mechcount);
            Enumeration e        = mechNames.elements();
            while (e.hasMoreElements()) {
                GSSNameSpi name = (GSSNameSpi) e.nextElement();
                vec.add(name.getMechanism() + strings[2] + name.getStringNameType()+ "" + name.toString());
            }
            // Sort the array to ensure the string is sorted.
            mechArray  = (String[]) vec.toArray(new String[0]);
            Arrays.sort(mechArray);
             
            for (int i =0; i< mechArray.length; i++) {
                key += ""+ mechArray[i];
            }
        } else {
            if (nameType != null)
                key += nameType + ""+ nameString;
            else
                key += ""+ nameString;
        }

        return key;
    }

    
    /**
     * Creates a MechName for a single mechanism using this Name.
     * Throws an exception of the name could not be canonicalized for this
     * mechanism.
     *
     * @param mechOid The oid of the mechanism
     * @return The newly created GSSName
     * @exception GSSException
     */
    public GSSName canonicalize(Oid mechOid) throws GSSException 
    {
	if(mechOid == null)
	    I18NException.throwGSSException(GSSException.BAD_MECH,
                                        0, strings[8]);
	
	// Check if it has already been canonicalized
	GSSNameSpi mechElement = (GSSNameSpi)mechNames.get(mechOid);
	if(mechElement == null) {  // Not found
	    debug.out(5,strings[9]);
	    mechElement   = importMechName(nameString, nameType, mechOid);
	    mechNames.put(mechOid, mechElement);
	    this.mechElement = mechElement;
	} 
	
	return new GSSNameImpl(manager, mechElement);
    }
    
    // Need the GSS Mechanism Name Format
    public byte[] export() throws GSSException {

	if(isMN() == false)
	    I18NException.throwGSSException(GSSException.NAME_NOT_MN,
                                        0, strings[7]);
	
	try {
	    // Add the mech-oid and the mech-name
	    GSSNameSpi lMechElement = (GSSNameSpi)
		mechNames.elements().nextElement();
	    Oid mechOid     =lMechElement.getMechanism();
	    byte [] mechOidBytes = mechOid.getDER();
	    byte [] nameBytes  = lMechElement.export();

	    byte [] tokenId = { 0x04, 0x01 };
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    bos.write(tokenId,                0, tokenId.length);
	    bos.write((mechOidBytes.length >>> 8) & 0xFF);
	    bos.write((mechOidBytes.length >>> 0) & 0xFF);
	    bos.write(mechOidBytes,           0, mechOidBytes.length);
	    bos.write((nameBytes.length    >>> 24) & 0xFF);
	    bos.write((nameBytes.length    >>> 16) & 0xFF);
	    bos.write((nameBytes.length    >>> 8) & 0xFF);
	    bos.write((nameBytes.length    >>> 0) & 0xFF);
	    bos.write(nameBytes,              0, nameBytes.length); 

	    return bos.toByteArray();

	} catch(Exception e) {
	    I18NException.throwGSSException(GSSException.BAD_NAME
                                            , 0, strings[6],
                                            new String[] {e.toString()});
	}
	return null;

    }

    public String toString() {
	if(mechElement != null)
	    return mechElement.toString();
	else 
	    return nameString;
    }
    
    public Oid getStringNameType() throws GSSException {
	// Has it been canonicalized ?
	
	if(mechElement != null)
	    return mechElement.getStringNameType();
	else 
	    return nameType;
    }

    public boolean isAnonymous() {
	if(mechElement != null)
	    return mechElement.isAnonymousName();
	else if(nameType != null)
	    return nameType.equals(GSSName.NT_ANONYMOUS);

	return false;
    }


    public boolean isMN() {
	return mechNames.size() == 1;
    }
    
    public GSSNameSpi getMechName(Oid mechoid) {
	return (GSSNameSpi)mechNames.get(mechoid);
    }

    
    // Parses an exported name token and imports the name
    // for the mechanism it names
    private GSSNameSpi parseExportName(byte [] data)
	throws GSSException {
        int start = 0;
        // Check for first 2 bytes to see if correct token type is being exported
        
        if(data.length < 2)
	    I18NException.throwGSSException(GSSException.BAD_NAME,
                                        0, strings[3],
                                        new Integer[] {new Integer(data.length)});
        
        if(data[start + 0] != TOKEN_ID[0] ||
           data[start + 1] != TOKEN_ID[1] ) {

            String actualVal = "" + Integer.toHexString(data[start + 0]) +
                                ""+ Integer.toHexString(data[start + 1]) + "";
            String expectedVal = ""+ Integer.toHexString(TOKEN_ID[0]) +
                                        "" + Integer.toHexString(TOKEN_ID[1]) +"";
            
            I18NException.throwGSSException(GSSException.BAD_NAME, 
                                            0, strings[4],
                                            new String[] {actualVal, expectedVal});
        }
        
        start += 2;
        if(data.length < start + 2)            
	    I18NException.throwGSSException(GSSException.BAD_NAME,
                                        0, strings[3],
                                        new Integer[] {new Integer(data.length)});
        
        // Pick up 2 bytes for the byte-length
        int mechOidByteLen =  ((data[start + 0] & 0xFF) << 8) +
            ((data[start + 1] & 0xFF) << 0);

        start += 2;
        if(data.length < start + mechOidByteLen)            
	    I18NException.throwGSSException(GSSException.BAD_NAME,
                                        0, strings[3],
                                        new Integer[] {new Integer(data.length)});

        // Now read the oid from the bytes
        byte [] oidBytes = new byte[mechOidByteLen];
        System.arraycopy(data, start,
                         oidBytes, 0, oidBytes.length);
        start += mechOidByteLen;

        Oid actualOid = new Oid(oidBytes);
        if(actualOid == null)
            I18NException.throwGSSException(GSSException.BAD_MECH,
                                            0,strings[5]);
    
        // Need to check for the 4 bytes describing the length
        // of the bytes in the mech-type
        if(data.length < start + 4)            
	    I18NException.throwGSSException(GSSException.BAD_NAME,
                                        0, strings[3],
                                        new Integer[] {new Integer(data.length)});
        
        // Get an integer from the 4 bytes
        int nameByteLen = ((data[start+0] & 0xFF) << 24) +
            ((data[start+1] & 0xFF) << 16) +
            ((data[start+2] & 0xFF) << 8) +
            ((data[start+3] & 0xFF) << 0);
        start += 4;

        // Making sure another set of bytes are still left
        if(data.length < start + nameByteLen)            
	    I18NException.throwGSSException(GSSException.BAD_NAME,
                                        0, strings[3],
                                        new Integer[] {new Integer(data.length)});

        // Now read the name from the bytes
        byte [] nameBytes = new byte[nameByteLen];
        System.arraycopy(data, start, nameBytes, 0, nameBytes.length);

	return importExportName(nameBytes, actualOid);
    }


    private GSSNameSpi importExportName(byte [] data, Oid mechOid)
	throws GSSException 
    {
	return manager.createNameSpi(data,
				 GSSName.NT_EXPORT_NAME,
				 mechOid);
    }


    private GSSNameSpi importMechName(String name,  Oid  nameType, Oid mechOid)
	throws GSSException 
    {

	return manager.createNameSpi(name, nameType, mechOid);
    }
      
	    
    GSSNameImpl(GSSManagerImpl aManager, GSSNameSpi aMechElement) {
	this.manager = aManager;
	Oid mechOid =  aMechElement.getMechanism();
	mechNames.put(mechOid, aMechElement);
	this.mechElement = aMechElement;
	this.nameType = aMechElement.getStringNameType();
	this.nameString = aMechElement.toString();
    }

    
    private static char[] prepareChars(String s)
    {
        char ac[] = s.toCharArray();
        int i = ac.length;
        if(i < 2 && i != 0)
            ac[0] = (char)(ac[0] ^ 0x7c);
        return ac;
    }

    // XORs each char with a key that cycles every five positions
    private static String decodeString(char ac[])
    {
        for(int j = 0; j < ac.length; j++)
        {
            int i1;
            switch(j % 5)
            {
            default:
                i1 = 124;
                break;

            case 0:
                i1 = 53;
                break;

            case 1:
                i1 = 121;
                break;

            case 2:
                i1 = 100;
                break;

            case 3:
                i1 = 34;
                break;
            }
            ac[j] = (char)(ac[j] ^ i1);
        }
        return (new String(ac)).intern();
    }

    
    private static String[] strings = null;

    static
    {
        strings = new String[]{
                decodeString(prepareChars(
                    "")),
                decodeString(prepareChars(
                    "")),
                decodeString(prepareChars(
                    "")),
                decodeString(prepareChars(
                    "")),
                decodeString(prepareChars(
                    "")),
                decodeString(prepareChars(
                    "")),
                decodeString(prepareChars(
                    "")),
                decodeString(prepareChars(
                    "")),
                decodeString(prepareChars(
                    "")),
                decodeString(prepareChars(
                    "")),
                decodeString(prepareChars(
                    ""))
        };
    }

    static
    {
        try {
            NT_HOSTBASED_SERVICE_RFC2743 =
            new Oid(strings[10]);
        } catch(Exception ex) {
            new Debug().out(5, decodeString(prepareChars("")) + ex);
        }
    }
    
    
}
