/*
 * Runs encrypt, decrypt, key wrap and key unwrap through one PKCS#11 session, using a key object
 * and a mechanism number fixed per instance. engineInit records the mode flags, key, parameter
 * bytes and block size, and starts a session encrypt or decrypt operation for plain cipher modes.
 * engineUpdate feeds data in parts and marks the operation as multipart, so that engineDoFinal
 * finishes with an update plus a final call rather than a single-part encrypt or decrypt.
 * engineWrap and engineUnwrap reuse the stored key and parameter and need no session operation.
 * engineInit must come first, and every data method throws IllegalStateException in wrap or unwrap
 * mode. Where this class allocates the output buffer, it sizes it as inputLen plus blocksize and
 * retries once with a doubled buffer when the token reports CKR_BUFFER_TOO_SMALL.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;

import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/*
 * This class is used by the cipher services.
 *
 */
final class PKCS11Cipher {
   //the session obtained from pkcs#11 for operations
   private PKCS11Session session;
   //the pkcs11 key to be used
   private PKCS11Object key;
   //the mechanism
   private int mechanism;
   //blocksize of the operation
   private int blocksize = 0;
   //flag for wrapping keys
   private boolean isWrap;
   //flag to indicate multipart update or dofinal only
   private boolean isUpdate = false;
   //will hold iv data
   private byte[] param = null;
   /**
    * True for DECRYPT_MODE and UNWRAP_MODE. It decides between the session's decrypt and encrypt
    * calls in every data method.
    */
   private boolean decrypting = false;

   /**
    * Every trace call below is guarded by a null check, so tracing is skipped entirely when no
    * Debug instance is returned.
    */
   private static Debug debug = Debug.getInstance("pkcs11impl");
   /**
    * Source name passed with every entry, exit and exception trace.
    */
   private static String className =
      "com.ibm.crypto.pkcs11impl.provider.PKCS11Cipher";

   /**
    * Constructor. 
    * @param mechanism int
    */
   protected PKCS11Cipher(int mechanism) {

      if (debug != null)
         debug.entry(16384L, className, "PKCS11Cipher",
          " " + mechanism);      
      
      this.mechanism = mechanism;
      // The session reference is read once here; a later reassignment of IBMPKCS11Impl.session
      // does not reach this instance.
      session = IBMPKCS11Impl.session;
      if (debug != null)
         debug.exit(16384L, className, "PKCS11Cipher");
   }

   /**
    * Initialize the cipher with the key.
    * @param opmode int
    * @param key PKCS11Object
    * @param param byte[]
    * @param blocksize int
    * @exception InvalidKeyException
    */
   protected void engineInit(int opmode, PKCS11Object key,
                             byte[] param, int blocksize) throws InvalidKeyException {

      if (debug != null) {
         Object[] parms = {new Integer(opmode), key, param};
         debug.entry(16384L, className, "engineInit", parms);
      }
         
      // Clearing the multipart flag makes the next engineDoFinal take the single-part path unless
      // engineUpdate is called again after this init.
      if (isUpdate)
         isUpdate = false;

      // The null check comes before any field is changed, so a rejected init leaves the earlier
      // key and mode in place.
      if (key == null) {
         if (debug != null) {
            debug.exception(16384L, className, "engineInit", new InvalidKeyException("No key given"));
            debug.exit(16384L, className, "engineInit");
         }   
         throw new InvalidKeyException("No key given");
      }

      // Unwrap counts as decrypting and wrap as encrypting. The flag matters only for the plain
      // modes, because the wrap methods never read it.
      if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
         decrypting = true;
      } else {
         decrypting = false;
      }

      if (opmode == Cipher.UNWRAP_MODE || opmode == Cipher.WRAP_MODE)
         isWrap = true;
      else
         isWrap = false;

      // param is stored even for wrap modes because engineWrap and engineUnwrap pass it to the
      // session later.
      this.param = param;
      this.key = key;
      this.blocksize = blocksize;
      // Only plain encrypt and decrypt open a session operation. For example, WRAP_MODE gives
      // decrypting false and isWrap true, so neither init call runs.
      if (decrypting && !isWrap) {
         session.decryptInit(mechanism, param, key);
      } else  if (!decrypting && !isWrap) {
         session.encryptInit(mechanism, param, key);
      }
      //for wrap and unwrap, nothing is required
      if (debug != null)
         debug.exit(16384L, className, "engineInit");
   }

   /**
    * Process the input, return the output.
    * @param input byte[]
    * @param inputOffset int
    * @param inputLen int
    * @return byte[]
    */
   protected byte[] engineUpdate(byte[] input, int inputOffset,
                                 int inputLen) {
 
      byte[] output = null;
      byte[] out = null;
      int len = 0;

      if (debug != null) {
         Object[] parms = {input, new Integer(inputOffset), new Integer(inputLen)};
         debug.entry(16384L, className, "engineUpdate", parms);
      }
         
      if (isWrap) {
         if (debug != null) {
            debug.exception(16384L, className, "engineUpdate_1", new IllegalStateException("This can not be called for (un)wrapping keys"));
            debug.exit(16384L, className, "engineUpdate");
         }   
         throw new IllegalStateException("This can not be called for (un)wrapping keys");
      }

      // Marks the operation as multipart so that engineDoFinal must close it with an update and a
      // final call instead of a one-shot encrypt or decrypt.
      isUpdate = true;
      // Room for this input plus up to one block of data held over from earlier parts. For
      // example, 20 input bytes with blocksize 16 give a 36-byte buffer.
      output = new byte[inputLen+blocksize];
      try {
         if (decrypting) {
            len = session.decryptUpdate(input,inputOffset, inputLen,
               output, 0);
         } else {
            len = session.encryptUpdate(input,inputOffset, inputLen,
               output, 0);
         }
      // A length above the buffer size means the token reported the size it needed instead of
      // raising CKR_BUFFER_TOO_SMALL, so the output cannot be used.
      if (len > output.length) {
         throw new IllegalStateException("This card does not support the BUFFER_TOO SMALL exception used to determine the needed output buffer size.");
      }
      } catch (PKCS11Exception ex) {
         // Any code other than buffer-too-small is rethrown as a new PKCS11Exception that carries
         // the same code.
         int code = ex.getCode();
         // The update is retried once with a larger buffer. Any exception from the retry
         // propagates unchanged.
         if (code == PKCS11Constants.CKR_BUFFER_TOO_SMALL) {

            output = new byte[2 * output.length]; // len is still 0 here: retry with a larger buffer
            if (decrypting) {
               len = session.decryptUpdate(input,inputOffset, inputLen,
                                           output, 0);
            } else {
               len = session.encryptUpdate(input,inputOffset, inputLen,
                                           output, 0);
            }
         } else {
            if (debug != null) {
             debug.exception(16384L, className, "engineUpdate_2", new PKCS11Exception(code));
            debug.exit(16384L, className, "engineUpdate");
            }   
            throw new PKCS11Exception(code);
         }
      }
      // The result is trimmed to the bytes actually produced. If the token filled the buffer
      // exactly, the buffer itself is returned with no copy.
      if (len < output.length) {
         out = new byte[len];
         System.arraycopy(output,0,out,0,len);
      } else
         out = output;
      if (debug != null)
         debug.exit(16384L, className, "engineUpdate");   
      return out;
   } //engineUpdate

   /**
    * Requires the output array to hold at least inputLen bytes from outputOffset.
    * @param input byte[]
    * @param inputOffset int
    * @param inputLen int
    * @param output byte[]
    * @param outputOffset int
    * @return int
    * @exception ShortBufferException
    */
   protected int engineUpdate(byte[] input, int inputOffset,
                             int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException {
      int len = 0;

      if (debug != null) {
         Object[] parms = {input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)};
         debug.entry(16384L, className, "engineUpdate", parms);
      }
         
      if (isWrap) {
         if (debug != null) {
            debug.exception(16384L, className, "engineUpdate_1", new IllegalStateException("This can not be called for (un)wrapping keys"));
            debug.exit(16384L, className, "engineUpdate");
         }   
         throw new IllegalStateException("This can not be called for (un)wrapping keys");
      }

      // The caller's buffer is checked up front because it cannot be enlarged here. For example, a
      // 32-byte array with offset 20 leaves 12 bytes, so inputLen 16 is rejected.
      if (output == null || (output.length-outputOffset) < (inputLen)) {
         if (debug != null) {
            debug.exception(16384L, className, "engineUpdate_2", new ShortBufferException("Output buffer must be (at least) "+inputLen+
                                    " bytes long"));
            debug.exit(16384L, className, "engineUpdate");
         }   
         throw new ShortBufferException("Output buffer must be (at least) "+inputLen+
                                    " bytes long");
      }
      isUpdate = true;
      try {
         if (decrypting) {
            len = session.decryptUpdate(input,inputOffset, inputLen,
                                        output, outputOffset);
         } else {
            len = session.encryptUpdate(input,inputOffset, inputLen,
                                        output, outputOffset);
         }
      } catch (PKCS11Exception ex) {
         int code = ex.getCode();
         // There is no retry in this overload, since the output array belongs to the caller;
         // buffer-too-small is reported as ShortBufferException instead.
         if (code == PKCS11Constants.CKR_BUFFER_TOO_SMALL) {
            if (debug != null) {
             debug.exception(16384L, className, "engineUpdate_3", new ShortBufferException("Output buffer must be (at least) "+len+
                                    " bytes long"));
             debug.exit(16384L, className, "engineUpdate");
            }   
            throw new ShortBufferException("Output buffer must be (at least) "+len+
                                    " bytes long");

         } else {
            if (debug != null) {
             debug.exception(16384L, className, "engineUpdate_4", new PKCS11Exception(code));
             debug.exit(16384L, className, "engineUpdate");
            }   
            throw new PKCS11Exception(code);
         }

      }
      if (debug != null)
         debug.exit(16384L, className, "engineUpdate");
      // This is the count of bytes written starting at outputOffset, not an end position.
      return len;
   } //engineUpdate

   /**
    * Finish up the encryption...
    * This finalizes decrypt or encrypt with padding
    *                or encrypt/decrypt w/o padding (NONE)
    *                or encrypt with padding ONLY (for nonupdate single part)
    * @param input byte[]
    * @param inputOffset int
    * @param inputLen int
    * @return byte[]
    * @exception IllegalBlockSizeException
    * @exception BadPaddingException
    */
   protected byte[] engineDoFinal(byte[] input, int inputOffset,
                                  int inputLen) throws IllegalBlockSizeException,
      BadPaddingException {
      byte[] output = null;
      byte[] output2 = null;
      byte[] out = null;
      int len = 0;
      int len2 = 0;

      if (debug != null) {
         Object[] parms = {input, new Integer(inputOffset), new Integer(inputLen)};
         debug.entry(16384L, className, "engineDoFinal", parms);
      }
         
      if (isWrap) {
         if (debug != null) {
            debug.exception(16384L, className, "engineDoFinal_1", new IllegalStateException("This can not be called for (un)wrapping keys"));
            debug.exit(16384L, className, "engineDoFinal");
         }   
         throw new IllegalStateException("This can not be called for (un)wrapping keys");
      }

      // Buffer for the output of the last update or of the single-part call, sized as in
      // engineUpdate.
      output = new byte[inputLen+blocksize];
      // After any engineUpdate the session is mid-operation, so the remaining input goes through
      // update and the operation closes with encryptFinal or decryptFinal.
      if (isUpdate) {
         try {
            // When no input is left, the update call is skipped and len stays 0, so the result
            // holds only the final call's output.
            if (inputLen > 0) {
               if (decrypting) {
                  len = session.decryptUpdate(input,inputOffset, inputLen,
                         output, 0);
               } else {
                  len = session.encryptUpdate(input,inputOffset, inputLen,
                                              output, 0);
               }
               if (len > output.length) {
                  if (debug != null) {
                     debug.exception(16384L, className, "engineDoFinal_2", new IllegalStateException("This card does not support the BUFFER_TOO SMALL exception used to determine the needed output buffer size."));
                     debug.exit(16384L, className, "engineDoFinal");
                  }   
                  throw new IllegalStateException("This card does not support the BUFFER_TOO SMALL exception used to determine the needed output buffer size.");
               }
            }
         } catch (PKCS11Exception ex) {
            int code = ex.getCode();
             if (code == PKCS11Constants.CKR_BUFFER_TOO_SMALL) {
  
               // One retry with twice the space. For example, inputLen 20 and blocksize 16 give a
               // 36-byte buffer on the first try and 72 on the retry.
               output = new byte[2 * output.length];
               try {
                   if (decrypting) {
                      len = session.decryptUpdate(input,inputOffset, inputLen,
                         output, 0);
                   } else {
                      len = session.encryptUpdate(input,inputOffset, inputLen,
                                                  output, 0);
                   }
               } catch (PKCS11Exception ex1) {
                  code = ex1.getCode();
                  if (debug != null) {
                     debug.exception(16384L, className, "engineDoFinal_3", new PKCS11Exception(code));
                     debug.exit(16384L, className, "engineDoFinal");
                  }   
                  throw new PKCS11Exception(code);
               }
            } else {
               if (debug != null) {
                  debug.exception(16384L, className, "engineDoFinal_4", new PKCS11Exception(code));
                  debug.exit(16384L, className, "engineDoFinal");
               }   
               throw new PKCS11Exception(code);
            }
         } // end catch

         // Separate buffer for the final call's output, such as trailing padding or held-over
         // bytes. With inputLen 0 and blocksize 16 it holds 16 bytes, one block.
         output2 = new byte[inputLen+blocksize];
         try {
             if (decrypting) {
                len2 = session.decryptFinal(output2, 0);
             } else {
                len2 = session.encryptFinal(output2, 0);
             }
             if (len2 > output2.length) {
                 if (debug != null) {
                    debug.exception(16384L, className, "engineDoFinal_5", new IllegalStateException("This card does not support the BUFFER_TOO SMALL exception used to determine the needed output buffer size."));
                    debug.exit(16384L, className, "engineDoFinal");
                 }   
                 throw new IllegalStateException("This card does not support the BUFFER_TOO SMALL exception used to determine the needed output buffer size.");
             }
         } catch (PKCS11Exception ex) {
            int code = ex.getCode();
            if (code == PKCS11Constants.CKR_BUFFER_TOO_SMALL) {
  
               // As with the update retry, the final call is tried once more with double the
               // space, and any error from that retry is rethrown with its code.
               output2 = new byte[2 * output2.length];
               try {
                   if (decrypting) {
                      len2 = session.decryptFinal(output2, 0);
                   } else {
                      len2 = session.encryptFinal(output2, 0);
                   }
               } catch (PKCS11Exception ex1) {
                  code = ex1.getCode();
                  if (debug != null) {
                   debug.exception(16384L, className, "engineDoFinal_6", new PKCS11Exception(code));
                   debug.exit(16384L, className, "engineDoFinal");
                  }   
                  throw new PKCS11Exception(code);
               }
            } else {
               if (debug != null) {
                  debug.exception(16384L, className, "engineDoFinal_7", new PKCS11Exception(code));
                  debug.exit(16384L, className, "engineDoFinal");
               }   
               throw new PKCS11Exception(code);
            }
         } // end catch
      } else { //single dofinal
         // No update ran since init, so the whole input is processed in one encrypt or decrypt
         // call, and len2 stays 0.
         try {
            if (decrypting) {
               len = session.decrypt(input, inputOffset, inputLen,
                                     output, 0);
            } else {
               len = session.encrypt(input, inputOffset, inputLen, output, 0);
            }
            if (len > output.length) {
                if (debug != null) {
                   debug.exception(16384L, className, "engineDoFinal_8", new IllegalStateException("This card does not support the BUFFER_TOO SMALL exception used to determine the needed output buffer size."));
                   debug.exit(16384L, className, "engineDoFinal");
                }   
                throw new IllegalStateException("This card does not support the BUFFER_TOO SMALL exception used to determine the needed output buffer size.");
            }
         } catch (PKCS11Exception ex) {
            int code = ex.getCode();
            if (code == PKCS11Constants.CKR_BUFFER_TOO_SMALL) {
  
               output = new byte[2 * output.length];
               try {
                   if (decrypting) {
                      len = session.decrypt(input, inputOffset, inputLen,
                                     output, 0);
                   } else {
                      len = session.encrypt(input, inputOffset, inputLen, output, 0);
                   }
               } catch (PKCS11Exception ex1) {
                  code = ex1.getCode();
                  if (debug != null) {
                   debug.exception(16384L, className, "engineDoFinal_9", new PKCS11Exception(code));
                   debug.exit(16384L, className, "engineDoFinal");
                  }   
                  throw new PKCS11Exception(code);
               }
            } else {
               if (debug != null) {
                  debug.exception(16384L, className, "engineDoFinal_10", new PKCS11Exception(code));
                  debug.exit(16384L, className, "engineDoFinal");
               }   
               throw new PKCS11Exception(code);
            }

        } //end catch 
      } // end else single part...

      // The result is the update output followed by the final output. For example, len 32 and len2
      // 16 give a 48-byte array with the final bytes starting at index 32.
      out = new byte[len+len2];
      System.arraycopy(output,0,out,0,len);
      if (len2 > 0)
         System.arraycopy(output2,0,out,len,len2);
      if (debug != null)
         debug.exit(16384L, className, "engineDoFinal");
      return out;
   } //engineDoFinal

  /**
     * Finish up the encryption...
     * This finalizes decrypt or encrypt with padding
     *                or encrypt/decrypt w/o padding (NONE)
     *                or encrypt with padding ONLY (for nonupdate single part)
     * @param input byte[]
     * @param inputOffset int
     * @param inputLen int
     * @param output byte[]
     * @param outputOffset int
     * @return int
     * @exception IllegalBlockSizeException, ShortBufferException, BadPaddingException
     */
   protected int engineDoFinal(byte[] input, int inputOffset,
                               int inputLen, byte[] output, int outputOffset)
       throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
      int len = 0;
      int len2 = 0;
      if (debug != null) {
         Object[] parms = {input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)};
         debug.entry(16384L, className, "engineDoFinal", parms);
      }

      if (isWrap) {
          if (debug != null) {
             debug.exception(16384L, className, "engineDoFinal_1", new IllegalStateException("This can not be called for (un)wrapping keys"));
             debug.exit(16384L, className, "engineDoFinal");
          }
          throw new IllegalStateException("This can not be called for (un)wrapping keys");
      }

      // The update output is written at outputOffset, and the final output right after it. This
      // overload has no up-front size check and no retry, so session exceptions propagate as
      // thrown.
      if (isUpdate) {
         if (decrypting) {
            len = session.decryptUpdate(input, inputOffset, inputLen, output, outputOffset);
         } else {
            len = session.encryptUpdate(input, inputOffset, inputLen, output,
                                        outputOffset);
         }
         // This detects a token that reported a needed size larger than the space left after
         // outputOffset, rather than raising buffer-too-small.
         if ((len) > output.length-outputOffset) {
             if (debug != null) {
                debug.exception(16384L, className, "engineDoFinal_2", new IllegalStateException("This card does not support the BUFFER_TOO SMALL exception used to determine the needed output buffer size."));
                debug.exit(16384L, className, "engineDoFinal");               
             }
             throw new IllegalStateException("This card does not support the BUFFER_TOO SMALL exception used to determine the needed output buffer size.");
         }
         if (decrypting) {
             // The final output starts just past the update output, so the two parts are
             // contiguous in the caller's array.
             len2 = session.decryptFinal(output, outputOffset+len);
         } else {
             len2 = session.encryptFinal(output, outputOffset+len);
         }
         // The combined length must still fit between outputOffset and the end of the array.
         if ((len+len2) > output.length-outputOffset) {
             if (debug != null) {
                debug.exception(16384L, className, "engineDoFinal_3", new IllegalStateException("This card does not support the BUFFER_TOO SMALL exception used to determine the needed output buffer size."));
                debug.exit(16384L, className, "engineDoFinal");               
             }
             throw new IllegalStateException("This card does not support the BUFFER_TOO SMALL exception used to determine the needed output buffer size.");
         }
      } else { //single dofinal
         // Without a prior update, a single encrypt or decrypt call writes the whole result at
         // outputOffset.
         if (decrypting) {
            len = session.decrypt(input, inputOffset, inputLen, output, outputOffset);
         } else {
            len = session.encrypt(input, inputOffset, inputLen, output, outputOffset);
         }
         if (len > (output.length-outputOffset)) {
           if (debug != null) {
              debug.exception(16384L, className, "engineDoFinal_4", new IllegalStateException("This card does not support the BUFFER_TOO SMALL exception used to determine the needed output buffer size."));
              debug.exit(16384L, className, "engineDoFinal");
           }
             throw new IllegalStateException("This card does not support the BUFFER_TOO SMALL exception used to determine the needed output buffer size.");
         }

      }
      if (debug != null)
         debug.exit(16384L, className, "engineDoFinal");
      // This is the total number of bytes written: the update part plus the final part, or the
      // single-part length alone.
      return (len+len2);
   } //engineDoFinal
  

   /**
    * Wrap the key passed in, using the session 
    * from the pkcs11 object.
    * @param key PKCS11Object
    * @param length int
    * @return byte[]
    * @exception IllegalBlockSizeException
    * @exception InvalidKeyException
    */
   protected byte[] engineWrap(PKCS11Object key, int length)
      throws IllegalBlockSizeException, InvalidKeyException {

      // The caller's length is only the first guess at the buffer size; the returned array is
      // trimmed to the real wrapped length.
      byte[] tempresult = new byte[length];
      byte[] result = null;
      int len = 0;
 
      if (debug != null)
         debug.entry(16384L, className, "engineWrap");
        
      try {
         // this.key, set by engineInit, is the wrapping key; the argument is the key being
         // wrapped. The mechanism and param come from the constructor and init.
         len = session.wrapKey(mechanism, param, this.key,
                               key, tempresult, 0);
      } catch (PKCS11Exception ex) {
         int code = ex.getCode();
          if (code == PKCS11Constants.CKR_BUFFER_TOO_SMALL) {
            // One retry with double the space. For example, a length of 24 becomes a 48-byte
            // buffer, and a second failure is rethrown with its code.
            tempresult = new byte[2 * tempresult.length];
            try {
               len = session.wrapKey(mechanism, param, this.key,
                          key, tempresult, 0);
            } catch (PKCS11Exception ex1) {
               code = ex1.getCode();
               if (debug != null) {
                  debug.exception(16384L, className, "engineWrap_1", new PKCS11Exception(code));
                  debug.exit(16384L, className, "engineWrap");
               }   
               throw new PKCS11Exception(code);
            }
         } else {
            if (debug != null) {
               debug.exception(16384L, className, "engineWrap_2", new PKCS11Exception(code));
               debug.exit(16384L, className, "engineWrap");
            }   
            throw new PKCS11Exception(code);
         }
      } // end catch
      
      // The result is copied out so that it holds exactly len bytes, without the unused tail of
      // the buffer.
      result = new byte[len];
      System.arraycopy(tempresult, 0, result, 0, len);
      if (debug != null)
         debug.exit(16384L, className, "engineWrap"); 
      return result;
   } //engineWrap

   /**
    * Unwrap the byte[] into a PKCS11Object.
    * @param wrappedKey byte[]
    * @param attrTypes int[]
    * @param attrValues Object[]
    * @return PKCS11Object
    */
   protected PKCS11Object engineUnwrap(byte[] wrappedKey, int[] attrTypes, Object[] attrValues) {
      if (debug != null)
         debug.entry(16384L, className, "engineUnwrap"); 
      // The whole wrappedKey array is unwrapped with the init key and param. The attribute types
      // and values are handed to the session unchanged for the new object, which is returned as
      // the session gives it.
      PKCS11Object result = session.unwrapKey(mechanism, param, 
                                             key,
                                             wrappedKey, 0, wrappedKey.length,
                                             attrTypes, attrValues);
      if (debug != null)
         debug.exit(16384L, className, "engineUnwrap"); 
      return result;
   } //engineUnwrap

} //PKCS11Cipher
