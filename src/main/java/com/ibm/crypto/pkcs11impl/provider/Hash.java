package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Session;

import java.security.DigestException;

/**
 * This class implements a wrapper for the digest object
 * supported in PKCS#11.
 */
final class Hash
    implements Cloneable
{

    /** Maximum length of the digest **/
    private static final int MAX_HASH_LENGTH = 20;

    /**
     * The current content of the digest.
     */
    private byte[] digest;

    /**
     * Buffer used to store partial blocks before compression.
     */
    private byte[] buffer;

    /**
     * Checksum for digest creation.
     */
    private byte[] checksum;

    private byte[] mdBuffer;

    /**
     * Index of the next available element in the buffer.
     */
    private int bufferIndex;

    /**
     * The number of elements remaining in the buffer.
     */
    private int bufferLeft;

    /** The PKCS#11 mechanism we use for this digest algorithm. */
    private int			mechanism;

    /** The PKCS#11 session we work within. */
    private PKCS11Session	session;

    /** Flag to keep track of initialized objects. */
    private boolean initObject = false;

    // debug parameters.
    private static Debug debug = Debug.getInstance("pkcs11impl");
    private static String className =
			"com.ibm.crypto.pkcs11impl.provider.Hash";

    /**
     * Internal standard constructor, which performs the regular construction.
     *
     * @param _mechanism the PKCS#11 algorithm of this digest object.
     */
    protected Hash(int _mechanism) {
	if (debug != null) debug.entry(16384L, className, "Hash",
		new StringBuffer().append("mechanism: ")
		.append(_mechanism).toString());

	// Stored before init so the first update or digest can start the operation with this
	// mechanism.
	mechanism = _mechanism;
	init();

	if (debug != null) debug.exit(16384L, className, "Hash");
    }

    /**
     * Internal standard init method.
     */
    private void init() {
	if (debug != null) debug.entry(16384L, className, "init");

	// The session is taken from the provider's shared field on every init and reset.
	session = IBMPKCS11Impl.session;
	// Cleared so that the next update or digest starts a new operation with digestInit.
	initObject = false;

	if (debug != null) debug.exit(16384L, className, "init");
    }

    /**
     * Resets the digest so the next update starts a new digest operation.
     */
    protected void engineReset() {
	if (debug != null) debug.entry(16384L, className, "engineReset");

	if (initObject) // ends the unfinished token digest
	    session.digestFinal(new byte[MAX_HASH_LENGTH], 0);
	init();

	if (debug != null) debug.exit(16384L, className, "engineReset");
    }

    /**
     * This is an internal method to update the digest stream.
     *
     * @param input the byte array to be swallowed by the digest.
     * @param offset the offset in input to start the copy.
     * @param len the total number of bytes to be copied from the buffer.
     */
    protected synchronized void engineUpdate(byte[] input,
				int offset,
				int len) {
	if (debug != null)
	{
	    Object[] parms = { input, new Integer(offset).toString(),
				new Integer(len).toString() };

	    debug.entry(16384L, className, "engineUpdate", parms);
	}

	// The operation starts on first use, not at construction or reset.
	if (! initObject) {
	    session.digestInit(mechanism, null);
	    initObject = true;
	}

	session.digestUpdate(input, offset, len);

	if (debug != null) debug.exit(16384L, className, "engineUpdate");
    }

    /**
     * This method finalises the digest stream and provides our caller
     * with the result.
     *
     * @return a byte array holding the digest result.
     */
    protected byte[] engineDigest() {
	if (debug != null) debug.entry(16384L, className, "engineDigest");

	// Starts an operation when no update came first, so digestFinal returns the digest of empty
	// input.
	if (! initObject) {
	    session.digestInit(mechanism, null);
	    initObject = true;
	}

	int resultLen = 0;
	// Sized to MAX_HASH_LENGTH, so the mechanism's digest must be at most 20 bytes.
	byte[] buffer = new byte[MAX_HASH_LENGTH];
	resultLen = session.digestFinal(buffer, 0);
	initObject = false; // the token operation has ended

	// Trimmed to the real length; for example, a 16-byte result gives a 16-byte array.
	byte[] result = new byte[resultLen];
	System.arraycopy(buffer, 0, result, 0, resultLen);

	if (debug != null) debug.exit(16384L, className, "engineDigest");

	return result;
    }

    /**
     * This method finalises the digest stream and stores the result
     * in the given buffer.
     *
     * @return the length of the digest stored in buf.
     * @exception DigestException if len or the space left in buf is too
     *            small for the digest.
     */
    protected int engineDigest(byte[] buf,
				int offset,
				int len) throws DigestException {
	if (debug != null)
	{
	    Object[] parms = { buf, new Integer(offset).toString(),
				new Integer(len).toString() };

	    debug.entry(16384L, className, "engineDigest", parms);
	}

	if (! initObject) {
	    session.digestInit(mechanism, null);
	    initObject = true;
	}

	int resultLen = 0;
	byte[] buffer = new byte[MAX_HASH_LENGTH];
	// The digest is finished before the length checks, so if one of them throws, the operation has
	// already ended and its result is lost.
	resultLen = session.digestFinal(buffer, 0);
	initObject = false; // the token operation has ended

	// For example, len 16 with a 20-byte result throws.
	if (len < resultLen) {
	    if (debug != null) {
		debug.text(16384L, className, "engineDigest",
		"partial digests not returned");
	    }
	    throw new DigestException("partial digests not returned");
	}

	if ((buf.length - offset) < resultLen) {
	    if (debug != null) {
		debug.text(16384L, className, "engineDigest",
		"insufficient space in the output "
			+ "buffer to store the digest");
	    }
	    throw new DigestException("insufficient space in the output "
			+ "buffer to store the digest");
	}

	System.arraycopy(buffer, 0, buf, offset, resultLen);

	if (debug != null) debug.exit(16384L, className, "engineDigest");

	return resultLen;
    }

    public Object clone() {
	if (debug != null) debug.entry(16384L, className, "clone");

	Hash that = null;

	try
	{
	    // Field-by-field copy, so the clone shares the same PKCS11Session and mechanism and copies
	    // initObject.
	    that = (Hash) super.clone();
	    that.digest = (this.digest == null) ? null : this.digest.clone();
	    that.buffer = (this.buffer == null) ? null : this.buffer.clone();
	    that.checksum = (this.checksum == null) ? null : this.checksum.clone();
	    that.mdBuffer = (this.mdBuffer == null) ? null : this.mdBuffer.clone();
	    that.bufferIndex = this.bufferIndex;
	    that.bufferLeft = this.bufferLeft;

	    if (debug != null) debug.exit(16384L, className, "clone");
	}
	catch (CloneNotSupportedException e)
	{
	    if (debug != null) debug.exception(16384L, className,
				"clone", e);
	}

	return that;
    }
}
