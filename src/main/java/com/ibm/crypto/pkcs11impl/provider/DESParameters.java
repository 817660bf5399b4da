/*
 * Holds the IV for DES and DESede CBC parameters and converts it between an IvParameterSpec and a
 * fixed 10-byte encoding: tag 4, length 8, then the eight IV bytes. Both init paths check the
 * length, so once set, iv is exactly 8 bytes.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * The parameters of DES and DESede in CBC mode: the 8-byte IV, encoded as an OCTET STRING.
 */
public final class DESParameters extends AlgorithmParametersSpi {

    private byte[] iv;

    protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        if (!(spec instanceof IvParameterSpec) || ((IvParameterSpec) spec).getIV().length != 8)
            throw new InvalidParameterSpecException("An 8-byte IvParameterSpec is expected");
        iv = ((IvParameterSpec) spec).getIV();
    }

    protected void engineInit(byte[] params) throws IOException {
        // Example: {4, 8, b0 … b7} is accepted and iv becomes b0 … b7. Any other total length, tag
        // or length byte is rejected, including a 16-byte IV.
        if (params.length != 10 || params[0] != 4 || params[1] != 8) // OCTET STRING of 8 bytes
            throw new IOException("Invalid IV encoding");
        iv = java.util.Arrays.copyOfRange(params, 2, 10);
    }

    /**
     * The format name is ignored; every format uses the same encoding.
     */
    protected void engineInit(byte[] params, String format) throws IOException {
        engineInit(params);
    }

    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> spec)
        throws InvalidParameterSpecException {
        // Succeeds for IvParameterSpec itself or for any supertype of it, such as
        // AlgorithmParameterSpec.
        if (!spec.isAssignableFrom(IvParameterSpec.class))
            throw new InvalidParameterSpecException("Only IvParameterSpec is supported");
        return spec.cast(new IvParameterSpec(iv));
    }

    protected byte[] engineGetEncoded() {
        byte[] enc = new byte[10];
        enc[0] = 4;
        enc[1] = 8;
        System.arraycopy(iv, 0, enc, 2, 8);
        return enc;
    }

    protected byte[] engineGetEncoded(String format) {
        return engineGetEncoded();
    }

    protected String engineToString() {
        // Printed as an unsigned hex number, so leading zero bytes vanish: an IV of seven zero
        // bytes followed by 0x01 prints as "IV: 1".
        return "IV: " + new java.math.BigInteger(1, iv).toString(16);
    }
}
