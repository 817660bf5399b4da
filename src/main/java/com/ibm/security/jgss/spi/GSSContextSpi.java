package com.ibm.security.jgss.spi;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A security context of one mechanism. The tokens it takes and gives are
 * the mechanism's own; the framing of the initial token and of exported
 * contexts is done by GSSContextImpl.
 */
public interface GSSContextSpi {

    // The services a context requests and holds, as bits of a flag set
    public static final int MUTUAL_AUTH = 1;
    public static final int REPLAY_DET = 2;
    public static final int SEQUENCE_DET = 4;
    public static final int CRED_DELEG = 8;
    public static final int ANONYMITY = 16;
    public static final int CONF = 32;
    public static final int INTEG = 64;
    public static final int TRANSFERABLE = 128;
    public static final int PROT_READY = 256;

    public boolean isInitiator();

    // The initiator's requests, set before its first token
    public void requestServices(int flags, int lifetime, ChannelBinding binding)
        throws GSSException;

    // Returns the next token to send, or null; the first call gets null
    public byte[] initSecContext(byte[] inputToken) throws GSSException;

    public byte[] acceptSecContext(byte[] inputToken) throws GSSException;

    public boolean isEstablished();

    // The services in effect
    public int getServices();

    public int getLifetime();

    public GSSNameSpi getSrcName() throws GSSException;

    public GSSNameSpi getTargName() throws GSSException;

    // The credential the initiator delegated, or null
    public GSSCredentialSpi getDelegCred() throws GSSException;

    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize)
        throws GSSException;

    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
        throws GSSException;

    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
        throws GSSException;

    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp)
        throws GSSException;

    public void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg,
        int msgOffset, int msgLen, MessageProp msgProp) throws GSSException;

    public byte[] export() throws GSSException;

    public void dispose() throws GSSException;
}
