package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/*
 * GSSManager implementation that serves as a factory for three
 * GSS-API interfaces:
 *  * GSSCredential,
 *  * GSSName, and
 *  * GSSContext.
 *
 * getMechs() returns the array of Oids for mechanisms known to the
 * mechanism registry. Given an Oid for a particular mechanism,
 * getNamesForMech(oid) returns the Oids for name types supported by this
 * mechanism. Given an Oid for a name type, getMechsForName(oid) returns the
 * Oids for mechanisms supporting this name type. Mechanism specific
 * elements are created through the MechanismFactory registered for a
 * mechanism Oid.
 */

public class GSSManagerImpl extends GSSManager {

    private MechRegistry mechRegistry =null;
    
    /**
     * Creates a GSSManager instance.
     * @exception GSSException
     */

    public GSSManagerImpl() throws GSSException
    {
    
	mechRegistry = new MechRegistry();
    }

    /**
     * Returns an array of Oid objects indicating the mechanisms
     * available through this GSSManager.
     * @return array of mechanism oids.
     */
    public Oid[] getMechs()
    {
	return mechRegistry.getMechs();
    }

    /**
     * Returns an array of Oids corresponding to the mechanisms that suport
     * the specific name type represented by the input Oid.
     * @param nameType the oid of the naming type to be used.
     * @return array of mechanism Oids that support this nametype.
     */
    public Oid[] getMechsForName(Oid nameType)
    {
	return mechRegistry.getMechsForName(nameType);
    }

    /**
     * Returns an array of Oids corresponding to the name types supported
     * in the desired mechanism.
     * @param mech the oid of the desired mechanism.
     * @return Oid[] the supported name-type Oids.
     * @exception GSSException
     */
    public Oid[] getNamesForMech(Oid mech) throws GSSException
    {
	
	return mechRegistry.getNamesForMech(mech);
    }

    /**
     * Creates a GSSName object using a string representation to a name type.
     *
     * @param name a string representation of the name.
     * @param nameType Oid representing the nametype of this name string.
     * @return a GSSName generated from the string.
     * @exception GSSException
     */
    public GSSName createName(String name, Oid nameType)
	throws GSSException
    {
        return new GSSNameImpl(this, name, nameType);
    }

    /**
     * Creates a GSSName object using a byte array representation of name.
     *
     * @param name a byte array containing the name.
     * @param nameType Oid indicating type of name contained in the above byte
     *	array. Can be null.
     * @return a GSSName generated from the bytes.
     * @exception GSSException
     */
    public GSSName createName(byte[] name, Oid nameType)
	throws GSSException
    {
	return new GSSNameImpl(this, name, nameType);
    }


    /**
     * Creates a mechanism specific GSSName object using a string representation
     * to a name type. The name is canonicalized for the mechanism specified in
     * mechOid, or for the default mechanism if mechOid is null.
     *
     * @param name a string representation of the name.
     * @param nameType Oid representing the nametype of this name string.
     * @param mechOid the mechanism for which this name should be initialized.
     * @return a GSSName generated from the string.
     * @exception GSSException
     */
    public GSSName createName(String name, Oid nameType, Oid mechOid)
	throws GSSException
    {

	return new GSSNameImpl(this, name, nameType, mechOid);
	
    }

    
    /**
     * Creates a mechanism specific GSSName object using a byte array 
     * representation of the name. The name is canonicalized for the mechanism
     * specified in mechOid, or for the default mechanism if mechOid is null.
     *
     * @param name a byte array containing the name.
     * @param nameType Oid indicating type of name contained in the above byte
     *	array. Can be null.
     * @param mechOid the mechanism for which this name should be initialized.
     * @return a GSSName generated from the bytes.
     * @exception GSSException
     */
    public GSSName createName(byte[] name, Oid nameType, Oid mechOid)
	throws GSSException
    {
	return new GSSNameImpl(this, name, nameType, mechOid);
	    
    }

    
    /**
     * Creates a generic GSSCredential on this GSSManager.
     *
     * @param usage constant indicating the mode in which the credential is to
     *		be acquired. Use ACCEPT_ONLY, INITIATE_ONLY, BOTH.
     * @return the GSSCredential that was created.
     * @exception GSSException.
     * @see GSSCredential#ACCEPT_ONLY
     * @see GSSCredential#INITIATE_ONLY
     * @see GSSCredential#INITIATE_AND_ACCEPT
     */
    public GSSCredential createCredential(int usage) throws GSSException
    {
	return new GSSCredentialImpl(this, usage);
    }

    /**
     * Creates a GSSCredential on this GSSManager for a single mechanism. 
     *
     * @param aName Name for the principal to acquire over the given mechanism.
     * @param lifetime The request lifetime (in seconds) for this credential 
     *		to remain valid.
     * @param mechOid Oid for the desired mechanism.
     * @param usage constant indicating the mode in which the credential is to
     *		be acquired. Use ACCEPT_ONLY, INITIATE_ONLY, BOTH.
     * @return the credential created.
     * @exception GSSException
     * @see GSSCredential#ACCEPT_ONLY
     * @see GSSCredential#INITIATE_ONLY
     * @see GSSCredential#INITIATE_AND_ACCEPT
     */
    public GSSCredential createCredential(GSSName aName, int lifetime,
					  Oid mechOid, int usage)
	throws GSSException
    {
	
	return new GSSCredentialImpl(this, aName, lifetime, mechOid, usage);
    }

    /**
     * Creates a GSSCredential on this GSSManager for multiple mechanisms. 
     * This method behaves just like 
     * GSSManager.createCredential(GSSName, int, Oid, int)
     * except that the caller can request credential elements for multiple,
     * specific mechanisms.
     *
     * @param aName Name for the principal to acquire over the given mechanism.
     * @param lifetime The request lifetime (in seconds) for this credential 
     *		to remain valid.
     * @param mechOids Array of Oids for the desired mechanisms.
     * @param usage constant indicating the mode in which the credential is to
     *		be acquired. Use ACCEPT_ONLY, INITIATE_ONLY, BOTH.
     * @return a GSSCredential containing credential elements for the requested
     * 		mechanisms.
     * @exception GSSException
     * @see GSSCredential#ACCEPT_ONLY
     * @see GSSCredential#INITIATE_ONLY
     * @see GSSCredential#INITIATE_AND_ACCEPT
     */
    public GSSCredential createCredential(GSSName aName, int lifetime,
					  Oid[] mechOids, int usage)
	throws GSSException
    {
	return new GSSCredentialImpl(this, aName, lifetime, mechOids, usage);
	
    }

    /**
     * Creates a GSSContext to establish a security context with a target
     * (initiator's side of the context).
     *
     * @param anName the target name of the peer.
     * @param mech the desired mechanism Oid.
     * @param myCred the GSSCredential for the initiator.
     * @param lifetime the desired context lifetime.
     * @return the created context object.
     * @exception GSSException
     */
    public GSSContext createContext(GSSName anName,
				    Oid mech,
				    GSSCredential myCred,
				    int lifetime)  throws GSSException
    {
	return new GSSContextImpl(this, anName, mech, myCred, lifetime);
    }

    /**
     * Creates a GSSContext to receive a token from a context initiator in 
     * order to establish the corresponding context (target's side of the
     * context).
     *
     * @param myCred the credential for the context acceptor.
     * @return the created context object.
     * @exception GSSException
     */
    public GSSContext createContext(GSSCredential myCred)
       throws GSSException
    {
	return new GSSContextImpl(this, myCred);
    }

    /**
     * Creates a GSSContext from a previously exported context.
     *
     * @param interProcessToken output from a previous call exportContext()
     * @return the recreated context object.
     * @exception GSSException
     */
    public GSSContext createContext(byte[] interProcessToken)
       throws GSSException
    {
	return new GSSContextImpl(this, interProcessToken);
    }

    /**
     * Adds a mechanism provider at the front of the list of mechanism
     * providers kept by the mechanism registry.
     *
     * @param provider The provider instance that supports the mechanism.
     * @param oid The Oid of the specific mechanism to be added.
     * @exception GSSException
     */

    public void addProviderAtFront(Provider provider, Oid oid) 
	throws GSSException
    {
	mechRegistry.addProviderAtFront(provider, oid);
    }

    /**
     * Adds a mechanism provider at the end of the list of mechanism
     * providers kept by the mechanism registry.
     *
     * @param provider The provider instance that supports the mechanism. 
     * @param oid The Oid of the specific mechanism to be added.
     * @exception GSSException
     */

    public void addProviderAtEnd(Provider provider, Oid oid) 
	throws GSSException
    {
	mechRegistry.addProviderAtEnd(provider, oid);
    }


    // Reads the subject-credentials-only setting; true when it is not set

    public static boolean useSubjectCredsOnly()
    {
	String  subjectOnly = (String) AccessController.doPrivileged(
			new SubjectCredsOnlyAction());
    	
    	if(subjectOnly == null) return true;  //true by default
   	else return Boolean.valueOf(subjectOnly).booleanValue();	
    }
    
    
    

    // Pre-initialized Oids
    public static Oid MECH_TYPE_KRB5;
    public static Oid MECH_TYPE_KRB5_RFC1510;
    public static Oid MECH_TYPE_SPKM1;
    public static Oid MECH_TYPE_SPKM2;
    public static Oid MECH_TYPE_SPNEGO;


    public static final String GSS_PROVIDER_PROPERTY_PREFIX = 
	        "";

    public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN =
	 	GSS_PROVIDER_PROPERTY_PREFIX.length();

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
        };
    }
    
    // Builds the mechanism Oids from their encoded string forms
    static {
	try {
	    MECH_TYPE_KRB5 = new Oid(strings[4]);
	    MECH_TYPE_KRB5_RFC1510 = new Oid(strings[6]);  
	    MECH_TYPE_SPKM1 = new Oid(strings[7]);
	    MECH_TYPE_SPKM2 = new Oid(strings[3]);
	    MECH_TYPE_SPNEGO =new Oid(strings[5]);
	} catch(Exception e) {
	    new Debug().out(5, decodeString(prepareChars("")) + e);
 	}
    }

    static final Oid getKrb5MechType()
    {
        return MECH_TYPE_KRB5;
    }


    // Get a specific mechanism element factory. 
    MechanismFactory getMechFactory(Oid oid)
    {
	return mechRegistry.getMechFactory(oid);
    }

    // Used to convert a string name of the specific mechanism to
    // an implementation of the Mechname interface for the specific
    // mechansim.
    GSSNameSpi createNameSpi(String name,
					Oid nameType,
					Oid mechOid)
	throws GSSException
    {
	MechanismFactory mechFactory = getMechFactory(mechOid);
	if(mechFactory == null) {
	     I18NException.throwGSSException(GSSException.BAD_MECH,
                                        0,strings[1],
                                        new String[] {mechOid.toString()});
	}
	return mechFactory.getNameElement(name, nameType);
    }


    // Used to convert an interprocess token name to
    // an implementation of the Mechname interface for the specific
    // mechansim.
    GSSNameSpi createNameSpi(byte[] name,
					Oid nameType,
					Oid mechOid)
	throws GSSException
    {
	MechanismFactory mechFactory = getMechFactory(mechOid);
	if(mechFactory == null) {
	     I18NException.throwGSSException(GSSException.BAD_MECH,
                                        0,strings[1],
                                        new String[] {mechOid.toString()});
	}
	return mechFactory.getNameElement(name, nameType);
    }

    /**
     * Creates a mechanism specific credential (GSSCredentialSpi).
     * @param aName an implementation of the mec specific name.
     * @param initLifetime
     * @param acceptLifetime
     * @param usage indicates if this credential should be used for initiation or
     *          acceptance of contexts.
     * @param  mechOid
     * @result the Object implementing the GSSCredSpi interface
     * @exception GSSException
     */

    public GSSCredentialSpi createMechCredential(GSSNameSpi aName,
                                                  int initLifetime,
                                                  int acceptLifetime,
                                                  int usage,
                                                  Oid mechOid) throws GSSException {

         MechanismFactory mechFactory = getMechFactory(mechOid);
         if(mechFactory == null) {
             I18NException.throwGSSException(GSSException.BAD_MECH,
                                        0,strings[0],
                                        new String[] {mechOid.toString()});
         }
         return mechFactory.getCredentialElement(aName, initLifetime, acceptLifetime, usage);

    }

    /**
     * Creates a mechanism specific context (GSSContextSpi).
     * @param aName an implementation of the mech specific name.
     * @param aCred an implementation of the mech specific credential 
     * @param lifetime
     * @param mechOid
     * @result the Object implementing the GSSContextSpi interface
     * @exception GSSException
     */

    public GSSContextSpi createMechContext(GSSNameSpi aName, 
		GSSCredentialSpi aCred, int lifetime, Oid mechOid) throws GSSException {

         MechanismFactory mechFactory = getMechFactory(mechOid);
         if(mechFactory == null ) {
             I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[2], 
							new String[] {mechOid.toString()});
         }
         return mechFactory.getMechanismContext(aName, aCred, lifetime);

    }


    /**
     * Creates a mechanism specific context (GSSContextSpi).
     * @param aCred an implementation of the mech specific credential 
     * @param mechOid
     * @result the Object implementing the GSSContextSpi interface
     * @exception GSSException
     */

    public GSSContextSpi createMechContext(GSSCredentialSpi aCred, Oid mechOid) throws GSSException {

         MechanismFactory mechFactory = getMechFactory(mechOid);
         if(mechFactory == null ) {
             I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[2],
                                                                new String[] {mechOid.toString()});
         }
         return mechFactory.getMechanismContext(aCred);

    }

    /**
    * Creates a mechanism specific context for the given GSSContext.
    * 
    * @param aCred
    * @param mechOid
    * @param gssContextImpl
    * @return
    * @throws GSSException
    */

    public GSSContextSpi createMechContext(GSSCredentialSpi aCred, Oid mechOid, GSSContext gssContextImpl) throws GSSException {
        
        MechanismFactory mechFactory = getMechFactory(mechOid);
        if(mechFactory == null ) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[2],
                                                               new String[] {mechOid.toString()});
        }
        return mechFactory.getMechanismContext(aCred, gssContextImpl);

   }


    /**
     * Creates a mechanism specific context (GSSContextSpi).
     * @param interProcessToken a previously exported context
     * @param mechOid
     * @result the Object implementing the GSSContextSpi interface
     * @exception GSSException
     */

    public GSSContextSpi createMechContext(byte [] interProcessToken, Oid mechOid) throws GSSException {

         MechanismFactory mechFactory = getMechFactory(mechOid);
         if(mechFactory == null ) {
             I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[2],
                                                                new String[] {mechOid.toString()});
         }
         return mechFactory.getMechanismContext(interProcessToken);

    }


    public GSSNameImpl createName(GSSNameSpi aNameElement) throws GSSException {
	return new GSSNameImpl(this, aNameElement);
    }

    GSSCredentialImpl wrapCredential(GSSCredentialSpi aCredElement) 
	throws GSSException {
	return new GSSCredentialImpl(this, aCredElement);
    }

    private static char[] prepareChars(String s)
    {
        char ac[] = s.toCharArray();
        int i = ac.length;
        if(i < 2 && i != 0)
            ac[0] = (char)(ac[0] ^ 0x37);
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
            case 0:
                i1 = 12;
                break;

            case 1:
                i1 = 17;
                break;

            case 2:
                i1 = 6;
                break;

            case 3:
                i1 = 58;
                break;

            default:
                i1 = 55;
                break;
            }
            ac[j] = (char)(ac[j] ^ i1);
        }
        return (new String(ac)).intern();
    }

    
    
}
