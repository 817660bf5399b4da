/*
 * Makes an RSA signature in two stages. Updates feed a Hash object built for CKM_MD2, and sign or
 * verify takes that digest, DER-encodes it as a sequence of an algorithm identifier and an octet
 * string, and passes the encoding to a Signature built for CKM_RSA_PKCS. The init methods only
 * store the key and reset the hash. The Signature object is initialized with the stored key at
 * each sign or verify call, so the call order is init, any number of updates, then sign or verify.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * Signature implementation for pkcs#11...
 */
public final class PKCS11MD2withRSASingle extends SignatureSpi {

   private Signature sig;
   private Hash md2;
   /**
    * This OID goes into the encoded algorithm identifier to name the digest placed beside it.
    */
   private String oid = "1.2.840.113549.2.2";
   /**
    * It is kept from engineInitSign until engineSign, where it initializes the RSA Signature.
    */
   private PrivateKey privateKey;
   /**
    * It is kept from engineInitVerify until engineVerify, where it initializes the RSA Signature.
    */
   private PublicKey publicKey;
   private boolean reset = false;

   public PKCS11MD2withRSASingle() throws NoSuchAlgorithmException, NoSuchProviderException {
      super();
      sig = new Signature(PKCS11Constants.CKM_RSA_PKCS);
      md2 = new Hash(PKCS11Constants.CKM_MD2);
   }

   /**
    * Any parameter is accepted and discarded, and engineGetParameter returns null for every key.
    */
   protected void engineSetParameter(String key, Object param) { }

   protected Object engineGetParameter(String key) { return null; }

   protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
      this.privateKey = privateKey;
      md2.engineReset(); // every init drops earlier input
   }

   protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
      this.publicKey = publicKey;
      md2.engineReset(); // every init drops earlier input
   }

   protected void engineUpdate(byte b) {
      byte[] onebyte = new byte[1];
      onebyte[0] = b; 
      md2.engineUpdate(onebyte, 0, 1);  
   }

   /**
    * Data only goes into the hash here; the RSA Signature does not see it until sign or verify.
    */
   protected void engineUpdate(byte[] data, int off, int len) {
      md2.engineUpdate(data, off, len);
   }

   protected byte[] engineSign() throws SignatureException {
      // This completes the hash over everything fed in since the last init.
      byte[] result = md2.engineDigest();
      DerOutputStream out = null;

       // encode the algorithm id and digest in DER using the ASN.1 notation
      try {
         out = new DerOutputStream();
         DerOutputStream out1 = new DerOutputStream();
         AlgorithmId algid =
            AlgorithmId.getAlgorithmId(oid);
         algid.encode(out1);

         // Element 0 is the already-encoded algorithm identifier and element 1 is the digest as an
         // octet string. putSequence wraps both in one SEQUENCE.
         DerValue[] value = new DerValue[2];
         value[0] = new DerValue(out1.toByteArray());
         value[1] = new DerValue(DerValue.tag_OctetString, result);
         out.putSequence(value);

      } catch (IOException e) {
         // An encoding I/O error and an unknown OID are both reported as the same
         // SignatureException.
         throw new SignatureException("error encoding signature");

      } catch (NoSuchAlgorithmException ee) {
         throw new SignatureException("error encoding signature");

      }

      byte[] digest = out.toByteArray();
      try {
         // The key is applied only now, so it can be set before or after the updates. Any failure
         // is rethrown as a PKCS11Exception that carries the original message.
         sig.engineInitSign(privateKey);
      } catch (Exception ex) {
         throw new PKCS11Exception(ex.getMessage());
      }
      reset = true;
      // The RSA mechanism signs the entire DER encoding, whose length is the full byte count of
      // the array.
      return sig.engineSign(digest, digest.length);
   }

   protected boolean engineVerify(byte[] signature) throws SignatureException {
      byte[] result = md2.engineDigest();
      DerOutputStream out = null;

       // encode the algorithm id and digest in DER using the ASN.1 notation
      try {
         out = new DerOutputStream();
         DerOutputStream out1 = new DerOutputStream();
         AlgorithmId algid =
            AlgorithmId.getAlgorithmId(oid);
         algid.encode(out1);

         DerValue[] value = new DerValue[2];
         value[0] = new DerValue(out1.toByteArray());
         value[1] = new DerValue(DerValue.tag_OctetString, result);
         out.putSequence(value);

      } catch (IOException e) {
         throw new SignatureException("error encoding signature");

      } catch (NoSuchAlgorithmException ee) {
         throw new SignatureException("error encoding signature");

      }

      // The encoding is rebuilt the same way as in engineSign, so the signature is checked against
      // identical bytes.
      byte[] digest = out.toByteArray();
      try {
         sig.engineInitVerify(publicKey);
      } catch (Exception ex) {
         throw new PKCS11Exception(ex.getMessage());
      }
      reset = true;
      // Verification compares the supplied signature with the full DER encoding under the public
      // key.
      return sig.engineVerify(signature, digest, digest.length);
   }

} //PKCS11MD2withRSASingle
