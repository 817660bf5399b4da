package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.*;

import com.ibm.security.krb5.internal.KrbApErrException;

import java.math.BigInteger;

import org.junit.Test;

public class Des3ETypeTest {

    private static String hex(byte[] b) {
        return String.format("%0" + (2 * b.length) + "x", new BigInteger(1, b));
    }

    @Test
    public void nFoldGivesTheRfc3961Vectors() {
        assertEquals("be072631276b1955", hex(new NFold("012345").fold(8)));
        assertEquals("78a07b6caf85fa", hex(new NFold("password").fold(7)));
        assertEquals("bb6ed30870b7f0e0", hex(new NFold("Rough Consensus, and Running Code").fold(8)));
        assertEquals("59e4a8ca7c0385c3c37b3f6d2000247cb6e6bd5b3e", hex(new NFold("password").fold(21)));
        assertEquals("db3b0d8f0b061e603282b308a50841229ad798fab9540c1b",
            hex(new NFold("MASSACHVSETTS INSTITVTE OF TECHNOLOGY").fold(24)));
        assertEquals("fb25d531ae8974499f52fd92ea9857c4ba24cf297e", hex(new NFold("ba").fold(21)));
    }

    @Test
    public void keyParityIsOdd() {
        byte[] key = {0, 1, 2, 3, (byte) 0xfe, (byte) 0xff, 0x10, 0x11, 0x55, 0x55};
        DesKeyParity.adjustParity(key, 1);
        assertEquals(0, key[0]);
        assertArrayEquals(new byte[] {1, 2, 2, (byte) 0xfe, (byte) 0xfe, 0x10, 0x10, 0x54},
            java.util.Arrays.copyOfRange(key, 1, 9));
        assertEquals(0x55, key[9]);
    }

    @Test
    public void loadsWithItsSizesAndErrorCodes() {
        Des3EType des3 = new Des3EType();
        assertEquals(16, des3.eType());
        assertEquals(24, des3.keySize());
        assertEquals(8, des3.confounderSize());
        assertEquals(8, des3.blockSize());
        assertEquals(0, des3.minimumPadSize());
        assertEquals(8, RandomBytes.generate(des3.confounderSize()).length);
        assertEquals(31, new KrbApErrException(31).returnCode());
    }

    @Test
    public void checksInputsAndReportsCryptoFailures() throws Exception {
        Des3EType des3 = new Des3EType();
        try {
            des3.encrypt(new byte[1], new byte[16], 2);
            fail();
        } catch (IllegalArgumentException e) {
        }
        try {
            des3.decrypt(new byte[19], new byte[24], 2);
            fail();
        } catch (IllegalArgumentException e) {
        }
        try {
            des3.encrypt(new byte[1], new byte[24], (byte[]) null);
            fail();
        } catch (UnsupportedOperationException e) {
        }
        // the cipher's algorithm name is hidden: the crypto step cannot run
        try {
            des3.encrypt(new byte[1], new byte[24], 2);
            fail();
        } catch (KrbCryptoException e) {
        }
    }
}
