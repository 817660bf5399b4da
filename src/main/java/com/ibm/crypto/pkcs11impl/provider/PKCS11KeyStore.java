/*
 * Presents the objects on a PKCS#11 token through the standard KeyStore API, keeping an in-memory
 * Hashtable from lowercased alias to one of three entry kinds: a private key with an optional
 * certificate chain, a secret key, or a trusted certificate. engineLoad rebuilds that table by
 * enumerating every object in the provider's shared session, turning key objects into key classes,
 * pairing each private key with a certificate whose id matches and whose public key verifies a
 * test signature, and building its chain with a PKIX builder. engineSetCertificateEntry writes
 * through the session that engineLoad captures, so engineLoad must run first. The lookup methods
 * only read the table.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

public final class PKCS11KeyStore extends KeyStoreSpi {
    private static Debug debug1 = Debug.getInstance("pkcs11impl");
    private static Debug debug2 = Debug.getInstance("pkcs11keystore");
    /**
     * The first non-null of the two Debug instances is used. When both are null, debug is null,
     * and every use in this class checks for null first.
     */
    private static Debug debug = 
	(debug1 == null) ? debug2 : debug1;
    /**
     * Passed as the class argument to every debug trace call.
     */
    private static String className =
	"com.ibm.crypto.pkcs11impl.provider.PKCS11KeyStore";

    /**
     * chain may be null when no certificate was supplied or matched. When it is present, chain[0]
     * is treated as the key's own certificate by engineGetCertificate and
     * engineGetCertificateAlias.
     */
    class PrivateKeyEntry {
	Key	 	key;
	PKCS11Object    keyObject;
	Certificate[] 	chain;
    }

    /**
     * Holds a secret key and its token object. Unlike a private key entry it never carries a
     * certificate chain.
     */
    class SecretKeyEntry {
	Key	 	key;
	PKCS11Object	keyObject;
	
    }
    
    /**
     * cert is the parsed certificate. certObject is the token object that engineDeleteEntry
     * destroys and engineGetCreationDate reads.
     */
    class TrustedCertEntry {
	Certificate 	cert;
	PKCS11Object    certObject;
    }

    /**
     * Stays null until engineLoad assigns the provider's shared session. createCertObject calls
     * through it, so storing a certificate before loading ends in a KeyStoreException.
     */
    private PKCS11Session 	session = null;
    /**
     * Every key is a lowercased alias, so lookups ignore case: "MyKey" and "mykey" name the same
     * entry. Hashtable makes single operations atomic, and the mutating methods also lock on this
     * object so their check-then-put steps are not interleaved.
     */
    private Hashtable 		entries = new Hashtable();

    /**
     * The password is ignored. Only key entries yield a result; certificate entries and unknown
     * aliases give null. As with every lookup here, a null alias throws NullPointerException at
     * toLowerCase.
     */
    public Key engineGetKey(String alias, char[] password)
	throws NoSuchAlgorithmException, UnrecoverableKeyException
    {    
	Object entry = entries.get(alias.toLowerCase());
	if (entry != null) {
	    if (entry instanceof PrivateKeyEntry) {
		return ((PrivateKeyEntry)entry).key;
	    } else if (entry instanceof SecretKeyEntry) {
		return ((SecretKeyEntry)entry).key;	
	     }
	}
	return null;
    }

    /**
     * Returns null for non-key entries and for key entries without a chain.
     */
    public Certificate[] engineGetCertificateChain(String alias) {
	Certificate[] chain = null;
	Object entry = entries.get(alias.toLowerCase());
	if ((entry != null) && (entry instanceof PrivateKeyEntry)) {
	    if (((PrivateKeyEntry)entry).chain != null) { // cert chain exists
		// The clone is shallow: the caller gets its own array, so reordering it cannot change the
		// stored chain, but the Certificate objects are shared.
		chain = ((PrivateKeyEntry)entry).chain.clone();
       	    }
	}
	return chain;
    }

    /**
     * A trusted entry returns its certificate, a private key entry returns the first chain
     * element, and secret key entries or key entries without a chain return null.
     */
    public Certificate engineGetCertificate(String alias) {
	Certificate cert = null;
	Object entry = entries.get(alias.toLowerCase());
	if (entry != null) {
	    if (entry instanceof TrustedCertEntry) {
		cert = ((TrustedCertEntry)entry).cert;
	    } else if ((entry instanceof PrivateKeyEntry) && 
		       (((PrivateKeyEntry)entry).chain != null)) {
		// Find the first certificate in the chain
		cert = ((PrivateKeyEntry)entry).chain[0];
	    }
	}
	return cert;
    }

    /**
     * Reads attribute 272 from the entry's token object. A PKCS11Exception, a null value or a
     * value that is not a Date all count as unset. For private keys the fallback is the start date
     * of the public key in chain[0], and for trusted certificates it is the certificate's own
     * public key. Either fallback only applies when that key is a PKCS11PublicKey. Secret keys
     * have no fallback. Failures are logged and never thrown.
     */
    public Date engineGetCreationDate(String alias) {
	Object date = null;
	Object entry = entries.get(alias.toLowerCase());

	if (entry != null) {
	    if (entry instanceof PrivateKeyEntry) {
		try {
		    date = ((PrivateKeyEntry)entry).keyObject.
			getAttributeValue(272);
		} catch (PKCS11Exception pkcs11ex) {
		    if (debug != null)
			debug.exception(16384L, className,
					"engineGetCreationDate", pkcs11ex);
		    date = null;
		}
		// A null here covers both the exception path above and a token that returned no value.
		if (date == null) {
		    if (debug != null)
			debug.text(16384L, className,
				   "engineGetCreationDate", 
				   "start date attribute is not set for the private key");
		    /*
		     ** try to get the start date from the certificate
		    */
		    Certificate[] chain =
			((PrivateKeyEntry)entry).chain;
			
		    if ((chain != null) && (chain.length > 0)) {
			PublicKey pkey =
			    ((X509Certificate)chain[0]).getPublicKey();
			if (pkey instanceof PKCS11PublicKey)
			    date = ((PKCS11PublicKey)pkey).getStartDate();
		    }
		} else if (!(date instanceof Date)) {
		    if (debug != null)
			debug.text(16384L, className,
				   "engineGetCreationDate", 
				   "expected Date object, but got " + date);
		    date = null;
		}
	    } else if (entry instanceof SecretKeyEntry) {
		try {
		    date = ((SecretKeyEntry)entry).keyObject.
			getAttributeValue(272);
		} catch (PKCS11Exception pkcs11ex) {
		    if (debug != null)
			debug.exception(16384L, className,
					"engineGetCreationDate", pkcs11ex);
		    date = null;
		}
		if (date == null) {
		    if (debug != null)
			debug.text(16384L, className,
				   "engineGetCreationDate", 
				   "start date attribute is not set for " +
				   "the secret key");
		} else if (!(date instanceof Date)) {
		    if (debug != null)
			debug.text(16384L, className,
				   "engineGetCreationDate", 
				   "expected Date object, but got " + date);
		    date = null;
		}
	    } else if (entry instanceof TrustedCertEntry) {
		try {
		    date = ((TrustedCertEntry)entry).certObject.
			getAttributeValue(272);
		} catch (PKCS11Exception pkcs11ex) {
		    if (debug != null)
			debug.exception(16384L, className,
					"engineGetCreationDate", pkcs11ex);
		    date = null;
		}
		if (date == null) {
		    if (debug != null)
			debug.text(16384L, className,
				   "engineGetCreationDate", 
				   "start date attribute is not set for " +
				   "the certificate");
		    /*
		     ** try to get the start date from the public key
		    */
		    PublicKey pkey =
			((TrustedCertEntry)entry).cert.getPublicKey();
		    if (pkey instanceof PKCS11PublicKey)
			date = ((PKCS11PublicKey)pkey).getStartDate();
		} else if (!(date instanceof Date)) {
		    if (debug != null)
			debug.text(16384L, className,
				   "engineGetCreationDate", 
				   "expected Date object, but got " + date);
		    date = null;
		}
	    }
	}
	// A null date here means an unknown alias, an unset attribute with no usable fallback, or a
	// value of the wrong type. All of these return null.
	if (date == null) {
	    if (debug != null)
		debug.text(16384L, className,
			   "engineGetCreationDate", 
			   "no entry found associated with alias " + alias);
	    return null;
	} else {
	    return (Date)date;
	}
    }

    /**
     * The password is ignored. An alias held by a trusted certificate is rejected, while an
     * existing key entry under the same alias is replaced. Provider key objects are stored as they
     * are, together with their token object. Other private keys are translated through this
     * provider's KeyFactory only for DSA and RSA. Other secret keys are translated only for DES or
     * the names "3DES", "DESede" and "TripleDES", all compared ignoring case. Anything else gives
     * a KeyStoreException.
     */
    public void engineSetKeyEntry(String alias, Key key, 
				  char[] password, Certificate[] chain)
        throws KeyStoreException
    {
        // Locking entries makes the certificate-entry check and the final put one step relative to
        // the other mutators.
        synchronized (entries) {

            Object newEntry = null;
	    // this alias exists already for some certEntry
	    if (engineIsCertificateEntry(alias)) {
		throw new
		    KeyStoreException("Alias exists for a certificate entry");
            }
            // Provider key classes are tested before the standard interfaces. A key that is both
            // is therefore stored without being translated again.
            if (key instanceof PKCS11PrivateKey) {
                PrivateKeyEntry entry = new PrivateKeyEntry();
		entry.key = key;
		entry.keyObject = ((PKCS11PrivateKey)key).getObject();
		// The chain is cloned so later changes to the caller's array do not alter the stored
		// entry.
		if (chain != null)
		    entry.chain = chain.clone();
                else
		    entry.chain = null;
            	newEntry = entry;
	    } else if (key instanceof PKCS11SecretKey) {
		SecretKeyEntry entry = new SecretKeyEntry();
		entry.key = key;
		entry.keyObject = ((PKCS11SecretKey)key).getObject();
		newEntry = entry;
	    } else if (key instanceof java.security.PrivateKey) {
		// The name is compared ignoring case, so a key reporting "rsa" still goes to the RSA
		// factory.
		String alg = key.getAlgorithm();
		PKCS11PrivateKey ppkey = null;
		KeyFactory kf = null;
		try {
		    if (alg.equalsIgnoreCase("DSA")) {
			kf = KeyFactory.getInstance("DSA", "IBMPKCS11Impl");	
 			ppkey = (PKCS11PrivateKey) kf.translateKey(key);
		    } else if (alg.equalsIgnoreCase("RSA")) {
			kf = KeyFactory.getInstance("RSA", "IBMPKCS11Impl");
			ppkey = (PKCS11PrivateKey) kf.translateKey(key);
		    } else {
			throw new KeyStoreException("Keystore can not " + 
						"handle this key algorithm: " +
						alg);
		    }		    
		} catch(Exception e) {
		    throw new KeyStoreException("Keystore can not " + 
						"handle this key: " +
						e.getMessage());
		}
                PrivateKeyEntry entry = new PrivateKeyEntry();
		entry.key = ppkey;
		entry.keyObject = ppkey.getObject();
		if (chain != null)
		    entry.chain = chain.clone();
                else
		    entry.chain = null;
            	newEntry = entry;
	    } else if (key instanceof javax.crypto.SecretKey) {
		String alg = key.getAlgorithm();
		PKCS11SecretKey skey = null;
		SecretKeyFactory kf = null;
		try {
		    if (alg.equalsIgnoreCase("DES")) {
			kf = SecretKeyFactory.getInstance("DES","IBMPKCS11Impl");
			skey = (PKCS11SecretKey)kf.translateKey((SecretKey)key);
		    } else if ((alg.equalsIgnoreCase("3DES"))||(alg.equalsIgnoreCase("DESede"))||(alg.equalsIgnoreCase("TripleDES"))) {
			kf = SecretKeyFactory.getInstance("DESede","IBMPKCS11Impl");
			skey = (PKCS11SecretKey)kf.translateKey((SecretKey)key);
		    } else {
			throw new KeyStoreException("Keystore can not " + 
						"handle this key algorithm: " +
						alg);
		    }		    
		} catch(Exception e) {
		    throw new KeyStoreException("Keystore can not " + 
						"handle this key: " +
						e.getMessage());
		}
		SecretKeyEntry entry = new SecretKeyEntry();
		entry.key = skey;
		entry.keyObject = skey.getObject();
		newEntry = entry;
	    } else {
		throw new KeyStoreException("Invalid key type");
            }
	    // Only reached when one of the branches above produced an entry, since every other path
	    // throws first.
	    entries.put(alias.toLowerCase(), newEntry);
        } // synchronized
    }

    public void engineSetKeyEntry(String alias, byte[] key, 
			  Certificate[] chain)
        throws KeyStoreException
    {
        throw new KeyStoreException("This method is not supported");
    }

    /**
     * A key entry is never replaced by a certificate, but an existing certificate entry under the
     * alias is replaced. Only X509Certificate instances are accepted. The token object is created
     * first, and the table entry is added only if that creation succeeds.
     */
    public void engineSetCertificateEntry(String alias, Certificate cert)
	throws KeyStoreException
    {
	synchronized (entries) {

	    // a key entry must not be replaced by a certificate entry
            Object entry =
		entries.get(alias.toLowerCase());
            if (entry != null &&
		(entry instanceof PrivateKeyEntry ||
		 entry instanceof SecretKeyEntry)) {
		throw new KeyStoreException("Cannot overwrite key entry");
	    }
	    PKCS11Object certObj = null;

	    if (cert instanceof X509Certificate) {
		byte[] subject = null;
		byte[] id = null;
		try {
		    // The token id comes from the alias bytes in ISO-8859-1, falling back to the platform
		    // default charset if that name is unsupported.
		    id = alias.getBytes("8859_1");
		} catch (UnsupportedEncodingException e) {
		    id = alias.getBytes();
		}	       
		byte[] issuer = null;
		BigInteger serialNumber = null;	
		DerOutputStream dos = null;
		// The id is cut to its first 20 bytes. A 25-character alias "abcdefghijklmnopqrstuvwxy"
		// keeps only "abcdefghijklmnopqrst", and shorter ids are kept whole.
		if (id.length > 20) {
		    byte[] bytes = new byte[20];
		    System.arraycopy(id, 0, bytes,0,20);
		    id = bytes;
		}

		try {
		    // The factory is obtained before the branch, so if this provider's X509 factory is
		    // missing, both paths fail with a KeyStoreException.
		    CertificateFactory certFactory =
			CertificateFactory.getInstance("X509", "IBMPKCS11Impl");
		    // An X509CertImpl is read directly. Any other X509Certificate is re-parsed from its
		    // encoding by this provider's factory into an X509CertImpl first. In both cases the
		    // subject and issuer names are DER-encoded to raw bytes for the token attributes.
		    if (cert instanceof X509CertImpl) {	  
			X509CertImpl thecert = (X509CertImpl)cert;
			dos = new DerOutputStream(); 
			((X500Name)thecert.getSubjectDN()).encode(dos);
			subject = dos.toByteArray();
			dos = new DerOutputStream(); 
			((X500Name)thecert.getIssuerDN()).encode(dos);
			issuer = dos.toByteArray();
			serialNumber = thecert.getSerialNumber();
			certObj = createCertObject(alias, thecert.getEncoded(),
						   subject,
						   id, issuer, serialNumber);
		    } else {
			ByteArrayInputStream bais =
			    new ByteArrayInputStream(cert.getEncoded());
			X509CertImpl thecert = (X509CertImpl)
			    certFactory.generateCertificate(bais);
			dos = new DerOutputStream(); 
			((X500Name)thecert.getSubjectDN()).encode(dos);
			subject = dos.toByteArray();
			dos = new DerOutputStream(); 
			((X500Name)thecert.getIssuerDN()).encode(dos);
			issuer = dos.toByteArray();
			serialNumber = thecert.getSerialNumber(); 
			certObj = createCertObject(alias, thecert.getEncoded(),
						   subject,
						   id, issuer, serialNumber);
		    }
		} catch (Exception ioe) {
		    throw new KeyStoreException("Cannot store certificate :"+ioe.getMessage());	     		
		}  	 
	    } else {
		throw new KeyStoreException("Unsupported certificate type. " +
					    "Only X509 certificate is supported");
	    }
       
            TrustedCertEntry trustedCertEntry = new
		TrustedCertEntry();
            // The entry keeps the caller's certificate object, not the re-parsed copy used for the
            // attributes.
            trustedCertEntry.cert = cert;	    
	    trustedCertEntry.certObject = certObj;
     	    entries.put(alias.toLowerCase(), trustedCertEntry);
        }

    }

    /**
     * attrtypes[i] is paired with attrvalues[i], so the two arrays must stay the same length and
     * in the same order. The token and private flags are both set to false.
     */
    private PKCS11Object createCertObject(String label,
				 byte[] value, 
				 byte[] subject,
				 byte[] id,
				 byte[] issuer, 
				 BigInteger serialNumber)
	throws KeyStoreException
    {
	// PKCS#11 attribute types: class, token, private, label,
	// certificate type, id, subject, serial number, value, issuer
	int[] attrtypes =  {0,
			    1,
			    2,
			    3,
			    128,
			    258,
			    257,
			    130,
			    17,
			    129};
	
	// toByteArray gives the minimal big-endian two's-complement form, so serial 255 is stored as
	// the two bytes 0x00 0xFF.
	Object[] attrvalues = {PKCS11Object.CERTIFICATE,
				   Boolean.FALSE, 
				   Boolean.FALSE,
				   label,
				   PKCS11Object.X_509,
				   id,
				   subject,
				   serialNumber.toByteArray(),
				   value, 
				   issuer};
	// create the new cert object
	PKCS11Object newobj = null;
	// Any failure, including a session still null because engineLoad has not run, becomes a
	// KeyStoreException.
	try {
	    newobj = session.createObject(attrtypes,
					  attrvalues);
	} catch (Exception e) {
	    throw new KeyStoreException("Cannot store certificate: "+e.getMessage()); 
	}
	return newobj;
    }
    /**
     * Destroys the token object first, then removes the alias. For key entries the object is taken
     * from the key itself through PKCS11Key, not from the keyObject field. An unknown alias
     * matches neither branch, and removing it changes nothing. If destroy throws, the remove is
     * not reached and the alias stays.
     */
    public void engineDeleteEntry(String alias) 
	throws KeyStoreException
    {
	synchronized (entries) {
	    if (engineIsKeyEntry(alias)) {
		Object entry = entries.get(alias.toLowerCase());
		if (entry instanceof PrivateKeyEntry) {
		    PrivateKeyEntry keyentry = (PrivateKeyEntry)entry;
		    ((PKCS11Key)(keyentry.key)).getObject().destroy();		
		}
		else {
		    SecretKeyEntry keyentry = (SecretKeyEntry) entry;
		    ((PKCS11Key)(keyentry.key)).getObject().destroy();
		}
	    } 
	    else if (engineIsCertificateEntry(alias)) {
		TrustedCertEntry certentry = (TrustedCertEntry)
		    entries.get(alias.toLowerCase());
		certentry.certObject.destroy();		   
	    }
	    entries.remove(alias.toLowerCase());
	}
    }

    /**
     * The aliases come back lowercased, including labels read from the token, and in Hashtable
     * order.
     */
    public Enumeration engineAliases() {
	return entries.keys();
    }

    public boolean engineContainsAlias(String alias) {
	return entries.containsKey(alias.toLowerCase());
    }

    /**
     * Counts aliases. Each entry is stored under exactly one alias.
     */
    public int engineSize() {
	return entries.size();
    }

    /**
     * True only for private or secret key entries. An unknown alias gives false.
     */
    public boolean engineIsKeyEntry(String alias) {
	boolean isKey = false;
	Object entry = entries.get(alias.toLowerCase());
	if (entry != null && 
	    (entry instanceof PrivateKeyEntry
	     || entry instanceof SecretKeyEntry)) {
	    isKey = true;
	}
	return isKey;
    }

    /**
     * True only for trusted certificate entries.
     */
    public boolean engineIsCertificateEntry(String alias) {
	boolean isCert = false;
	Object entry = entries.get(alias.toLowerCase());
	if (entry != null &&
	    (( entry instanceof TrustedCertEntry))) {
	    isCert = true;
	}
	return isCert;
    }

    /**
     * Scans every alias and compares the certificate with equals against each trusted certificate
     * or each chain's first element. Secret keys and chainless key entries are skipped. Hashtable
     * order is unspecified, so when the same certificate sits under two aliases, either alias may
     * be returned.
     */
    public String engineGetCertificateAlias(Certificate cert) {
	Enumeration e = entries.keys();
	while (e.hasMoreElements()) {
	    String alias = (String)e.nextElement();
	    Object entry = entries.get(alias);
	    Certificate certElem = null;
	    if (entry instanceof TrustedCertEntry) {
		certElem = ((TrustedCertEntry)entry).cert;
	    } else if ((entry instanceof PrivateKeyEntry) &&
		       ((PrivateKeyEntry)entry).chain != null) {
		certElem = ((PrivateKeyEntry)entry).chain[0];
	    } else {
		continue;
	    }
	    if (certElem.equals(cert)) {
		return alias;
	    }
	}
	return null;
    }

    public void engineStore(OutputStream stream, char[] password)
	throws IOException, 
	NoSuchAlgorithmException, CertificateException 

    {
	throw new IOException("This method is not supported");
    }

    /**
     * The stream and password are ignored. The table is cleared and rebuilt from the token in
     * three phases: private keys, then secret keys, then certificates. The order decides alias
     * collisions, because labels claimed by an earlier phase force later objects onto suffixed
     * names. Each certificate also becomes its own trusted entry, even one already used in a key's
     * chain.
     */
    public void engineLoad(InputStream stream,
					char[] password)
        throws IOException, NoSuchAlgorithmException,
	CertificateException
    {

	if(debug != null) debug.entry(16384L, className,
				      "engineLoad");
        synchronized (entries) {

            // Entries added earlier through the setters disappear from the table here; their token
            // objects are not touched.
            entries.clear();
       	    PKCS11Object pkcs11obj = null;
       	    Object obj = null;
	    CertificateFactory certFactory = null;
            try {
		 certFactory = CertificateFactory.getInstance("X509", "IBMPKCS11Impl");
	    } catch (Exception ee) { 
		if(debug != null) { ee.printStackTrace();
		    if(debug != null) debug.exit(16384L, className,
						 "engineLoad");
		    System.exit(1);
		}
		
	    }
       	    
	    // Objects are first sorted into these lists by class, so the key phase can scan every
	    // certificate.
	    Vector privKeys = new Vector();
	    Vector secretKeys = new Vector();
	    Vector certs = new Vector();

	    // Use the provider's shared PKCS11 session
	    session = IBMPKCS11Impl.session;
	    // Enumerate all objects on the token, sorted by object class
	    session.findObjectsInit(null, null);
	    // The class comes from attribute 0. Objects whose class is unreadable, or not a private
	    // key, certificate or secret key, are ignored.
	    while((pkcs11obj = session.findObject()) != null) {
		obj = getValue(pkcs11obj,0);
		if(obj != null && ((Integer)obj).equals(PKCS11Object.PRIVATE_KEY)){
		 if(debug != null) debug.text(16384L, className,
					      "engineLoad", "found PRIVATE KEY");
	            privKeys.add(pkcs11obj);
				   
		}
		else if(obj != null && ((Integer)obj).equals(PKCS11Object.CERTIFICATE)) {
		if(debug != null) debug.text(16384L, className,
					 "engineLoad", "found CERTIFICATE");		    
		certs.add(pkcs11obj);
		}		
		else if(obj != null && ((Integer)obj).equals(PKCS11Object.SECRET_KEY)) {
		if(debug != null) debug.text(16384L, className,
					 "engineLoad", "found CERTIFICATE");		    
		secretKeys.add(pkcs11obj);
		}
	    }
	    // Ends the search before the loops below make further calls on the session.
	    session.findObjectsFinal();
	    if(debug != null) debug.text(16384L, className,
					 "engineLoad", "# privkeys=" + privKeys.size() + " # certs=" + certs.size() + " # secret keys=" + secretKeys.size() );
	    // A fixed message is signed with each private key and verified with a candidate
	    // certificate's public key, to prove the two belong together.
	    byte[] origMsg = "testmessage_a very long test message".getBytes();
	    String tmpKeyName = "privateKey";
	    // nameNum numbers unlabeled objects and num suffixes duplicate labels. Both continue
	    // across all objects of a phase. With "a" already taken, two more keys labelled "a" become
	    // "akey0" and "akey1".
	    int nameNum = 0;
	    int num = 0; 
	    if(privKeys.size() > 0) {
		Enumeration enum1 = privKeys.elements();
		byte[] id = null;
		byte[] bytearray = null;
		byte[] sub = null;
		PrivateKey key = null;
		int p = 0;
		if (debug != null) debug.text(16384L, className,
					      "engineLoad","now find key and certs");
		while(enum1.hasMoreElements()) {
		    PKCS11Object pobj = (PKCS11Object)enum1.nextElement();
		    String label = (String)getValue(pobj, 3);
		    id = (byte[])getValue(pobj,258);
		    sub = (byte[])getValue(pobj,257);

		    if(debug != null) debug.text(16384L, className,
						 "engineLoad","within the private key loop");
		    String empty = "e";
		    // A private key with no id (attribute 258) gets no entry at all.
		    if (id != null) {
			
			Integer keytype = ((Integer)getValue(pobj,256));
			if(debug != null) debug.text(16384L, className,
						     "engineLoad","Key Type=" + keytype.toString());
			
			// Reset so that a failed construction cannot leave the previous iteration's key in
			// place.
			key = null;
			// Any exception from the constructor that takes the full set of BigInteger attributes
			// triggers a retry with only attributes 288 and 290. If that retry fails too, key
			// stays null. Key types other than RSA and DSA are skipped by the continue below.
			if(keytype.equals(PKCS11Object.RSA)) {
			    try {	
				if (debug != null) 
				    debug.text(16384L, className,
					       "engineLoad",
					       "Constructure RSA(...) " +
					       "clear");
				key = new RSAPrivateKey(pobj, 
						    (byte[])getValue(pobj,258),
						    (byte[])getValue(pobj,257),
						    (String)getValue(pobj,3),
						    (Boolean)getValue(pobj,1),
						    (Boolean)getValue(pobj,259),
						    (Boolean)getValue(pobj,264),
						    (Boolean)getValue(pobj,261),
						    (Boolean)getValue(pobj,263),
						    (Boolean)getValue(pobj,354),
						    (BigInteger)getValue(pobj,288),
						    (BigInteger)getValue(pobj,290),
						    (BigInteger)getValue(pobj,291),
						    (BigInteger)getValue(pobj,292),
						    (BigInteger)getValue(pobj,293),
						    (BigInteger)getValue(pobj,294),
						    (BigInteger)getValue(pobj,295),
						    (BigInteger)getValue(pobj,296));
			    }catch(Exception ike) {
				try {
				    if (debug != null) 
					debug.text(16384L,
						   className,
						   "engineLoad",
						   "Constructure RSA() hardware");
				    key = new RSAPrivateKey(pobj, 
							(byte[])getValue(pobj,258),
							(byte[])getValue(pobj,257),
							(String)getValue(pobj,3),
							(Boolean)getValue(pobj,1),
							(Boolean)getValue(pobj,259),
							(Boolean)getValue(pobj,264),
							(Boolean)getValue(pobj,261),
							(Boolean)getValue(pobj,263),
							(Boolean)getValue(pobj,354),
							(BigInteger)getValue(pobj,288),
							(BigInteger)getValue(pobj,290));
				} catch(InvalidKeyException ikee) {  if (debug != null) debug.exception(16384L,
						      className, "engineLoad_2", ikee); }				
			    }
			} else if(keytype.equals(PKCS11Object.DSA)) {
			    try { if (debug != null) debug.text(16384L, className,
								"engineLoad","Constructure DSA(...) " +"clear");
				// The last argument reads attribute 17 as an unsigned magnitude, so the bytes 0xFF
				// give 255, not -1. If that attribute is null, the BigInteger constructor throws
				// and the shorter constructor is used.
				key = new DSAPrivateKey(pobj,
							(String)getValue(pobj,3),
							(byte[])getValue(pobj,258),
							(byte[])getValue(pobj,257),
							(Boolean)getValue(pobj,1),
							(Boolean)getValue(pobj,259),
							(Boolean)getValue(pobj,354),
							(BigInteger)getValue(pobj,304),
							(BigInteger)getValue(pobj,305),
							(BigInteger)getValue(pobj,306),
							new BigInteger(1, (byte[])getValue(pobj,17)));
			    } catch (Exception ike) {
				try { if (debug != null) debug.text(16384L, className,
								"engineLoad","Constructure DSA() hardware");
				    key = new DSAPrivateKey(pobj,
							    (String)getValue(pobj,3),
							    (byte[])getValue(pobj,258),
							    (byte[])getValue(pobj,257),
							    (Boolean)getValue(pobj,1),
							    (Boolean)getValue(pobj,259),
							    (Boolean)getValue(pobj,354));
				}catch(InvalidKeyException ikee) {  if (debug != null) debug.exception(16384L,className, "engineLoad_3", ikee); }
			    }
			} else { continue; }
			// The certificate list is scanned and re-parsed for every private key. Every
			// certificate, matched or not, goes into certsArray and trustAnchors, so each token
			// certificate is both a path candidate and a trust anchor.
			int j = certs.size();
			Enumeration e = certs.elements();
			PKCS11Object cobj = null;
			ArrayList certsArray = new ArrayList();
			HashSet trustAnchors = new HashSet();
			X509Certificate keyCert = null;
			X509Certificate cert = null;
			Certificate[] chain =
			    null;
			for(int k= 0; k<j; k++) {
			 if (debug != null) debug.text(16384L, className,
							       "engineLoad","going through cert objects");
			 cobj = (PKCS11Object)e.nextElement();
			 byte[] tid = (byte[])getValue(cobj,258);
			 byte[] tsub = (byte[])getValue(cobj,257);	 
			 bytearray = (byte[])getValue(cobj,17);
			 ByteArrayInputStream bais =
			     new ByteArrayInputStream(bytearray);
			 cert = (X509Certificate)
			     certFactory.generateCertificate(bais);
			 // An id match alone is not enough. The certificate is chosen only if a test signature
			 // made with the key verifies under its public key. If several match, the last one
			 // that verifies wins, and a signature error only logs and leaves keyCert unchanged.
			 if (tid != null && bytesEquals(id, tid)) {
			     // the certificate belongs to the key only if a
			     // test signature verifies with its public key
			     PublicKey pubkey = cert.getPublicKey();
			     try {
				 java.security.Signature sig =
				     java.security.Signature.getInstance(key.getAlgorithm(),
									 "IBMPKCS11Impl");
				 sig.initSign(key);
				 sig.update(origMsg);
				 byte[] signature = sig.sign();
				 sig.initVerify(pubkey);
				 sig.update(origMsg);
				 if (sig.verify(signature)) {
				     keyCert = cert;
				 }
			     } catch(Exception ex) {
				    if (debug != null) 
					debug.text(16384L, className,
						   "engineLoad", 
						   "Error checking signature: "+
						   ex.getMessage());			    
				}
			     if (debug != null) debug.text(16384L, className,
							       "engineLoad", "found cert at pos" + k +" # of certs now = " + certsArray.size());
			     if (debug != null) debug.text(16384L, className,
							       "engineLoad", "found cert = " + keyCert);
			 }
			 certsArray.add(cert);
			 trustAnchors.add( new TrustAnchor(cert, null));
			}
			// Without a matching certificate the entry is stored with a null chain.
			if (keyCert != null) {
			    try { CertPathBuilder cpb =
				CertPathBuilder.getInstance("PKIX");
			    X509CertSelector targetConstraints = new X509CertSelector();
			    if(debug != null) debug.text(16384L, className,
							 "engineLoad", "building certpath");
			    // The target is selected by the subject name of the matched certificate, so any
			    // store certificate with that subject can satisfy it.
			    String currentSubject =
				keyCert.getSubjectDN().toString();
			    targetConstraints.setSubject(currentSubject);
			    if(debug != null) debug.text(16384L, className,
							 "engineLoad", "Subject = " + currentSubject);
			    PKIXBuilderParameters params =
				new PKIXBuilderParameters(trustAnchors,
							  targetConstraints);
			    // Revocation checking is turned off and -1 removes the path length limit.
			    params.setRevocationEnabled(false);
			    params.setMaxPathLength(-1);
			    CollectionCertStoreParameters ccsp =
				new CollectionCertStoreParameters(certsArray);
			    CertStore store =
				CertStore.getInstance("Collection",
						      ccsp);
			    params.addCertStore(store);
			    try {
				PKIXCertPathBuilderResult cpresult =
				    (PKIXCertPathBuilderResult)cpb.build(params);
				CertPath cp = cpresult.getCertPath();
				if (cp != null) {
				    List cpcerts =
					cp.getCertificates();
				    int i = 0;
				    // One slot more than the path, for the anchor. A path [leaf, intermediate]
				    // with root anchor R gives the chain [leaf, intermediate, R].
				    chain = new 
					X509Certificate[cpcerts.size()+1];
				    Iterator cpIterator =
					cpcerts.iterator();
				    while (cpIterator.hasNext()) {
				      chain[i++] =
					  (X509Certificate)cpIterator.next();
				    }
				    // add also the trust anchor cert,
				    // which the cert path does not include
				    chain[i] = 
					cpresult.getTrustAnchor().getTrustedCert();
				}
			    }
			    catch (CertPathBuilderException cpbe) {
				if (debug != null)
				    debug.text(16384L, className,
					       "engineLoad_0", "could not build CertPath for certificate "+cpbe.getMessage());
				// A failed build leaves the key with no chain. Errors in the builder setup are
				// caught by the outer handler, which also leaves chain null.
				chain = null;
			    }
			} catch (Exception ex) {
			    if (debug != null)
				debug.exception(16384L,
						className, "engineLoad_1", ex);
			}
		    }
		    PrivateKeyEntry keyEntry = new PrivateKeyEntry();
                    keyEntry.key = key;
                    keyEntry.keyObject = pobj;
                    keyEntry.chain = chain;
		    if (debug != null)
			debug.text(16384L, className,"engineLoad","Entry: \n key =" + key.toString() + "\nkeyObject =" + pobj+ "\nchain = "+chain+ "\nLabel = "+label);
		    // The alias is the lowercased label if it is free. Otherwise it is the label plus
		    // "key" plus the next free num. Unlabeled keys get "privatekey0", "privatekey1" and so
		    // on, skipping names already taken.
		    if(label != null && label.length() != 0) {
			if(debug != null) debug.text(16384L, className,
						     "engineLoad", "label != null");			
			if(!entries.containsKey(label.toLowerCase())) {
			    if(debug != null) debug.text(16384L, className,
							 "engineLoad", "label empty");
			    entries.put(label.toLowerCase(), keyEntry);		
			    if (debug != null)
				System.out.println("PKCS11IMPLKS: put key entry["+
						   label.toLowerCase()+
						   "] to entries");
			} else { if(debug != null) debug.text(16384L, className,
						 "engineLoad", "label not empty");
			boolean foundLabel = false;
			while(!foundLabel) {
				String newLabel = label + "key"+ num;
			   if(debug != null) debug.text(16384L, className,
						"engineLoad", "finding label: " + newLabel);
			    if(entries.get(newLabel.toLowerCase()) == null) {
			       entries.put(newLabel.toLowerCase(), keyEntry);
			       if (debug != null)
				   System.out.println("PKCS11IMPLKS: put key entry["+
						      newLabel.toLowerCase()+
						      "] to entries");			       
			       foundLabel = true;
			    }
			    else {			     
				num++;
			    }			   
			}
		    }		    		    
		    } else { 
			boolean foundName = false;
			while(!foundName) {
			    String keyName = tmpKeyName + nameNum;
			    if(!entries.containsKey(keyName.toLowerCase())) {				       
				entries.put(keyName.toLowerCase(),
					    keyEntry);
				if (debug != null)
				    System.out.println("PKCS11IMPLKS: put key entry["+
						       keyName.toLowerCase()+
						       "] to entries");
				foundName = true;
			    }
			    else {
				nameNum++;
			    }
			}
		    }
		}                		    
	     }
	      privKeys.removeAllElements();
	    }
	    // The counters restart for the secret-key phase. Unlabeled keys become "secretkey<n>", and
	    // labels already taken, including by private keys, get a "sec" suffix.
	    tmpKeyName = "secretKey";
	    nameNum = 0;
	    num = 0; 
	    
	    if(secretKeys.size() > 0) {	     
		int j = secretKeys.size();
		Enumeration e = secretKeys.elements();
		// The bound is fixed at the start of the loop. If the enumeration runs out early, k is set
		// to j to stop it.
		for(int k= 0; k<j; k++) {
		    PKCS11Object sobj = null;
		    String label = null;
		    try {
			sobj = (PKCS11Object)e.nextElement();
			label = (String)getValue(sobj,3);

			if(debug != null) debug.text(16384L, className,
					 "engineLoad", "sobj: " + sobj);

		    } catch (NoSuchElementException nsee) {			
			k = j;
			continue;
		    }		
	    
		    // Only DES and DES3 objects become entries; all other key types are skipped.
		    Integer keytype = ((Integer)getValue(sobj,256));	    
		    SecretKey key = null;
		    if (keytype.equals(PKCS11Object.DES)) {
		
			try {
			    if (debug != null) 
				debug.text(16384L,
					   className,
					   "engineLoad", 
					   "Constructure DES(...) clear");
			    // As with private keys, any exception from the constructor that takes attribute 17
			    // leads to a retry without it. If both fail, key stays null.
			    key = new DESKey(sobj, 
					     (byte[])getValue(sobj,258),
					     (String)getValue(sobj,3),
					     (Boolean)getValue(sobj,1),
					     (Boolean)getValue(sobj,259),
					     (Boolean)getValue(sobj,260),
					     (Boolean)getValue(sobj,262),
					     (Boolean)getValue(sobj,354),
					     (byte[])getValue(sobj,17));	    
			}catch(Exception ike) {
			    try {
				if (debug != null) 
				    debug.text(16384L,
					       className,
					       "engineLoad", 
					       "Constructure DES() hardware");
				key = new DESKey(sobj, 
						 (byte[])getValue(sobj,258),
						 (String)getValue(sobj,3),
						 (Boolean)getValue(sobj,1),
						 (Boolean)getValue(sobj,259),
						 (Boolean)getValue(sobj,260),
						 (Boolean)getValue(sobj,262),
						 (Boolean)getValue(sobj,354));	    
			    } catch(InvalidKeyException ikee) {  if (debug != null) debug.exception(16384L,
						      className, "engineLoad_4", ikee); }
			}
		    } else if (keytype.equals(PKCS11Object.DES3)) {
			try {
			    if (debug != null) 
				debug.text(16384L,
					   className,
					   "engineLoad", 
					   "Constructure DESede(...) clear");
			    key = new DESedeKey(sobj, 
					     (byte[])getValue(sobj,258),
					     (String)getValue(sobj,3),
					     (Boolean)getValue(sobj,1),
					     (Boolean)getValue(sobj,259),
					     (Boolean)getValue(sobj,260),
					     (Boolean)getValue(sobj,262),
					     (Boolean)getValue(sobj,354),
					     (byte[])getValue(sobj,17));
			} catch(Exception ike) {
			    try {
				if (debug != null) 
				    debug.text(16384L,
					       className,
					       "engineLoad", 
					       "Constructure DESede() hardware");
				key = new DESedeKey(sobj, 
						 (byte[])getValue(sobj,258),
						 (String)getValue(sobj,3),
						 (Boolean)getValue(sobj,1),
						 (Boolean)getValue(sobj,259),
						 (Boolean)getValue(sobj,260),
						 (Boolean)getValue(sobj,262),
						 (Boolean)getValue(sobj,354));	    
			    } catch(InvalidKeyException ikee) { 
			    if (debug != null) { ike.printStackTrace(); debug.exception(16384L, className, "engineLoad_5", ikee); } }
			}
		    } 
		    else { continue; }
		    SecretKeyEntry keyEntry = new SecretKeyEntry();
		    keyEntry.key = key;
		    keyEntry.keyObject = sobj;
		    if(debug != null) debug.text(16384L, className,
						 "engineLoad", "Secret Entry: \n key =" + key.toString() + "\nkeyObject =" + sobj+ "\nLabel = "+label);		    
		    if(label != null && label.length() != 0) {
			if(debug != null) debug.text(16384L, className,
						     "engineLoad", "label != null");			
			if(entries.get(label.toLowerCase()) == null) {
			    if(debug != null) debug.text(16384L, className,
							 "engineLoad", "label empty");
			    entries.put(label.toLowerCase(), keyEntry);		
			    if (debug != null)
				System.out.println("PKCS11IMPLKS: put secret key entry["+
						   label.toLowerCase()+
						   "] to entries");
			} else { if(debug != null) debug.text(16384L, className,
								      "engineLoad", "label not empty");
			boolean foundLabel = false;
			while(!foundLabel) {
			    if(debug != null) debug.text(16384L, className,
					 "engineLoad", "finding label");
			    String newLabel = label + "sec"+ num;
			    if(entries.get(newLabel.toLowerCase()) == null) {
			       entries.put(newLabel.toLowerCase(), keyEntry);
			       if (debug != null)
				   System.out.println("PKCS11IMPLKS: put secret key entry["+
						      newLabel.toLowerCase()+
						      "] to entries");
			       foundLabel = true;
			    }
			    else {			     
				num++;
			    }			   
			}
		    }		    		    
		    } else { 
			boolean foundName = false;
			while(!foundName) {
			    String keyName = tmpKeyName + nameNum;
			    if(!entries.containsKey(keyName.toLowerCase())) {
				entries.put(keyName.toLowerCase(),
					    keyEntry);
				if (debug != null)
				    System.out.println("PKCS11IMPLKS: put secret key entry["+
						       keyName.toLowerCase()+
						       "] to entries");
				foundName = true;
			    }
			    else {
				nameNum++;
			    }
			}
		    }				    		
		}
	        secretKeys.removeAllElements();
	    }
	    // Unlabeled certificates become "cert<n>", and duplicate labels get a "cert" suffix after
	    // the key phases have claimed their names.
	    tmpKeyName = "cert";
	    nameNum = 0;
	    if(certs.size() > 0) {
		int j = certs.size();
		Enumeration e = certs.elements();
		byte[] bytearray = null;
		byte[] id = null;
		for(int k= 0; k<j; k++) {
		    PKCS11Object cobj = null;
	    
		    try {
			cobj = (PKCS11Object)e.nextElement();
			if(debug != null) debug.text(16384L, className,
		    				     "engineLoad", "cobj: " + cobj);
		    }catch (NoSuchElementException nsee) {		    
			k = j;
			continue;
		    }
		    // Every certificate object becomes a trusted entry here, including those already
		    // placed in a key's chain.
		    String label = (String)getValue(cobj,3);
		    id = (byte[])getValue(cobj,258);
		    try {
			bytearray = (byte[])getValue(cobj,17);
		    }catch(Exception ex) { if(debug != null) {debug.text(16384L, className,
					 "engineLoad", "tries to get cert value2"); ex.printStackTrace(); }}
		    ByteArrayInputStream bais = new ByteArrayInputStream(bytearray);
		    TrustedCertEntry ce = new
			TrustedCertEntry();
		    // A CertificateException from parsing ends engineLoad, leaving the table partly
		    // rebuilt.
		    ce.cert = certFactory.generateCertificate(bais); 
		    ce.certObject = cobj;
		    if(debug != null) debug.text(16384L, className,
						 "engineLoad", "Trusted Cert Entry: \n cert =" + ce.cert.toString() + "\n CertObject =" + cobj+ "\nLabel = "+label);
		    if(label != null && label.length() != 0) {
			if(debug != null) debug.text(16384L, className,
						     "engineLoad", "label != null");			
			if(entries.get(label.toLowerCase()) == null) {
			    if(debug != null) debug.text(16384L, className,
							 "engineLoad", "label empty");
			    entries.put(label.toLowerCase(), ce);		
			    if (debug != null)
				System.out.println("PKCS11IMPLKS: put cert entry["+
						   label.toLowerCase()+
						   "] to entries");
			} else { if(debug != null) debug.text(16384L, className,
								      "engineLoad", "label not empty");
			boolean foundLabel = false;
			while(!foundLabel) {
			    if(debug != null) debug.text(16384L, className,
							 "engineLoad", "finding label");
			    String newLabel = label + "cert"+ num;
			    if(entries.get(newLabel.toLowerCase()) == null) {
			       entries.put(newLabel.toLowerCase(), ce);
			       if (debug != null)
				   System.out.println("PKCS11IMPLKS: put cert entry["+
						      newLabel.toLowerCase()+
						      "] to entries");
			       foundLabel = true;
			    }
			    else {			     
				num++;
			    }			   
			}
		    }		    		    
		    } else { 
			boolean foundName = false;
			while(!foundName) {
			    String keyName = tmpKeyName + nameNum;
			    if(!entries.containsKey(keyName.toLowerCase())) {
				entries.put(keyName.toLowerCase(),
					    ce);
				if (debug != null)
				    System.out.println("PKCS11IMPLKS: put cert entry["+
						       keyName.toLowerCase()+
						       "] to entries");
				foundName = true;
			    }
			    else {
				nameNum++;
			    }
			}
		    }				    		

		}
		certs.removeAllElements();
	    }		    
	} // synchronized
	if(debug != null) debug.exit(16384L, className,
					 "engineLoad");
    }

    // Reads a PKCS#11 attribute; returns null if it cannot be read
    private Object getValue(PKCS11Object pkcs11obj, int attr)
    {
        // Every exception is swallowed, so callers cannot tell an absent attribute from a failed
        // read. Each caller casts the result to the type it expects.
        Object obj = null;
        try {
        	obj = pkcs11obj.getAttributeValue(attr);
        }
        catch (Exception e) {
            return null;
        }
	return obj;
    }
    private Object[] getAttributes(PKCS11Object pkcs11obj)
    {
	return null;
    }
    /**
     * Compares element by element. Two nulls are equal, and one null is not equal to anything.
     * {1,2} and {1,2,3} differ by length before any byte is compared.
     */
    private boolean bytesEquals(byte[] a, byte[] b)
    {
	if (a == null && b == null)
	    return true;
	else if (a == null || b == null)
	    return false;
	else if (a.length != b.length)
	    return false;
	else {
	    for (int i = 0; i < a.length; i++) {
		if (a[i] != b[i])
		    return false;
	    }
	}
	return true;
    }
    protected void finalize()
    {
    }
}
