/*
 * Adapts one Signature object, built with the code 4, to the SignatureSpi interface by forwarding
 * init, update, sign and verify to it unchanged. A single-byte update is passed on as a
 * one-element array, and parameters are not supported.
 */
package com.ibm.crypto.pkcs11impl.provider;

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
public final class PKCS11MD2withRSA extends SignatureSpi {

   private Signature sig;

   public PKCS11MD2withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
      super();
      sig = new Signature(4);
   }

   /**
    * Any parameter is accepted and discarded, and engineGetParameter returns null for every key.
    */
   protected void engineSetParameter(String key, Object param) { }

   protected Object engineGetParameter(String key) { return null; }

   protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
      sig.engineInitSign(privateKey);
   }

   protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
      sig.engineInitVerify(publicKey);
   }

   /**
    * The byte is wrapped in a new one-element array because Signature is only called with the
    * array form of update.
    */
   protected void engineUpdate(byte b) {
      byte[] onebyte = new byte[1];
      onebyte[0] = b;
      sig.engineUpdate(onebyte, 0, 1);  
   }

   protected void engineUpdate(byte[] data, int off, int len) {
      sig.engineUpdate(data, off, len);
   }

   protected byte[] engineSign() throws SignatureException {
      return sig.engineSign();
   }

   protected boolean engineVerify(byte[] signature) throws SignatureException {
      return sig.engineVerify(signature);
   }
} //PKCS11MD2withRSA
