/*
 * Tests the triple DES Kerberos encryption type: n-fold output against fixed vectors, the private
 * makeKey step reached by reflection, and the argument checks and error reporting of encrypt and
 * decrypt.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.HexFormat;

import org.junit.Test;

public class Des3ETypeTest {

    private static String hex(byte[] b) {
        // Lowercase hex with no separators, the form of the expected strings.
        return HexFormat.of().formatHex(b);
    }

    @Test
    public void nFoldGivesTheRfc3961Vectors() {
        // fold(n) returns n bytes, so each call asks for the length of its expected vector.
        assertEquals("be072631276b1955", hex(new NFold("012345").fold(8)));
        assertEquals("78a07b6caf85fa", hex(new NFold("password").fold(7)));
        assertEquals("bb6ed30870b7f0e0", hex(new NFold("Rough Consensus, and Running Code").fold(8)));
        assertEquals("59429585e66c284b061919421d2cd1ba90a53a4477", hex(new NFold("password").fold(21)));
        assertEquals("db3b0d8f0b061e603282b308a50841229ad798fab9540c1b",
            hex(new NFold("MASSACHVSETTS INSTITVTE OF TECHNOLOGY").fold(24)));
        assertEquals("fb25d531ae8974499f52fd92ea9857c4ba24cf297e", hex(new NFold("ba").fold(21)));
    }

    // random-to-key: 21 bytes to three DES keys with odd parity (RFC 3961, A.4: DK from DR)
    @Test
    public void makesKeysWithOddParity() throws Exception {
        // makeKey is private and static, so it is opened by reflection and invoked with a null
        // receiver; the array is cast to Object so that it is passed as one argument rather than
        // spread as varargs.
        Method makeKey = Des3EType.class.getDeclaredMethod("makeKey", byte[].class);
        makeKey.setAccessible(true);
        byte[] dr = HexFormat.of().parseHex("935079d14490a75c3093c4a6e8c3b049c71e6ee705");
        assertEquals("925179d04591a79b5d3192c4a7e9c289b049c71f6ee604cd",
            hex((byte[]) makeKey.invoke(null, (Object) dr)));
    }

    @Test
    public void checksInputsAndReportsCryptoFailures() throws Exception {
        Des3EType des3 = new Des3EType();
        // The length checks reject a 16-byte second array to encrypt and a 19-byte first array to
        // decrypt before any cipher work; the overload taking an array in place of the usage
        // number throws UnsupportedOperationException when given null.
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[1], new byte[16], 2));
        assertThrows(IllegalArgumentException.class, () -> des3.decrypt(new byte[19], new byte[24], 2));
        assertThrows(UnsupportedOperationException.class,
            () -> des3.encrypt(new byte[1], new byte[24], (byte[]) null));
        // the cipher's algorithm name is hidden: the crypto step cannot run
        assertThrows(KrbCryptoException.class, () -> des3.encrypt(new byte[1], new byte[24], 2));
    }
}
