/*
 * Implements a GSS-API security context as a front over one mechanism's GSSContextSpi, which is
 * created by the first initSecContext or acceptSecContext call, or at once when a token from
 * export() is imported. Until that element exists, the request methods and setChannelBinding only
 * record flags, lifetime and binding in fields, and initSecContext hands them to the element
 * through requestServices. The initiator's first token and every exported context are wrapped by
 * frame. unframe parses that wrapping and sets mechOid, which is how the acceptor and the import
 * constructor learn their mechanism. Per-message calls go through ctxt(), which throws NO_CONTEXT
 * while no element exists; the stream variants read the whole input stream and write the whole
 * result.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * This class implements the GSSContext interface over the context element
 * of one mechanism. The initiator's first token and the exported context
 * carry the mechanism Oid in the framing of RFC 2743, section 3.1; the
 * acceptor picks its mechanism from that first token.
 */
public class GSSContextImpl implements GSSContext {

    private GSSManagerImpl manager = null;
    private boolean initiator;
    /**
     * For an acceptor this stays null until unframe reads it from the initiator's first token.
     */
    private Oid mechOid = null;
    private GSSName targName = null;
    /**
     * When null, a credential for just mechOid is built at the first leg, with INITIATE_ONLY or
     * ACCEPT_ONLY usage to match the role.
     */
    private GSSCredential myCred = null;

    // The requested services (GSSContextSpi flags) and lifetime
    private int reqFlags = GSSContextSpi.MUTUAL_AUTH | GSSContextSpi.CONF
        | GSSContextSpi.INTEG;
    /**
     * Passed to both createMechContext and requestServices, and returned by getLifetime until the
     * element exists.
     */
    private int reqLifetime;
    private ChannelBinding channelBinding = null;

    // The mechanism's context, made with the first token
    private GSSContextSpi mechCtxt = null;

    // The initiator's context
    GSSContextImpl(GSSManagerImpl aManager, GSSName peer, Oid mech,
                   GSSCredential myCred, int lifetime) throws GSSException {
        // A target is required because initSecContext canonicalizes it for the mechanism.
        if (peer == null)
            throw new GSSException(GSSException.BAD_NAME);
        this.manager = aManager;
        this.initiator = true;
        this.targName = peer;
        // A null mech falls back to GSSManagerImpl.getKrb5MechType(), and the check below rejects
        // the case where that is null too.
        this.mechOid = mech == null ? GSSManagerImpl.getKrb5MechType() : mech;
        if (mechOid == null)
            throw new GSSException(GSSException.BAD_MECH);
        this.myCred = myCred;
        this.reqLifetime = lifetime;
    }

    // The acceptor's context
    GSSContextImpl(GSSManagerImpl aManager, GSSCredential myCred) {
        this.manager = aManager;
        // mechOid is left null here and is filled in by unframe in acceptSecContext.
        this.initiator = false;
        this.myCred = myCred;
    }

    // A context from a token of export()
    GSSContextImpl(GSSManagerImpl aManager, byte[] interProcessToken)
        throws GSSException {
        this.manager = aManager;
        // unframe stores the token's Oid in mechOid as a side effect, so it has to run before
        // createMechContext reads mechOid.
        byte[] inner = unframe(interProcessToken, 0, interProcessToken.length);
        this.mechCtxt = manager.createMechContext(inner, mechOid);
        // The role is taken from the imported element, not chosen by the caller.
        this.initiator = mechCtxt.isInitiator();
    }

    public byte[] initSecContext(byte[] inputBuf, int offset, int len)
        throws GSSException {
        if (!initiator)
            throw new GSSException(GSSException.FAILURE);
        // Later legs pass the peer's token to the element unframed; copy turns a null buffer into
        // null.
        if (mechCtxt != null)
            return mechCtxt.initSecContext(copy(inputBuf, offset, len));

        // A credential that is not a GSSCredentialImpl fails this cast with a ClassCastException.
        GSSCredentialImpl cred = (GSSCredentialImpl) (myCred != null ? myCred
            : new GSSCredentialImpl(manager, null, GSSCredential.DEFAULT_LIFETIME,
                                    mechOid, GSSCredential.INITIATE_ONLY));
        GSSNameSpi peer = ((GSSNameImpl) targName.canonicalize(mechOid)).getMechName(mechOid);
        // getElement throws NO_CRED when the credential has no element for mechOid or that element
        // cannot initiate.
        mechCtxt = manager.createMechContext(peer, cred.getElement(mechOid, true),
                                             reqLifetime, mechOid);
        // After this point mechCtxt is non-null, so request and setChannelBinding stop taking
        // effect.
        mechCtxt.requestServices(reqFlags, reqLifetime, channelBinding);
        // The first leg has no input token; only its output is framed with the mechanism Oid, and
        // a null output (nothing to send) is passed through as null.
        byte[] token = mechCtxt.initSecContext(null);
        return token == null ? null : frame(mechOid, token);
    }

    public int initSecContext(InputStream inStream, OutputStream outStream)
        throws GSSException {
        // The first call reads nothing from inStream because the first leg takes no input; later
        // calls take the whole rest of the stream as one token. The result is the number of bytes
        // written, 0 when there is no token.
        byte[] in = mechCtxt == null ? null : read(inStream);
        return write(outStream, initSecContext(in, 0, in == null ? 0 : in.length));
    }

    public byte[] acceptSecContext(byte[] inTok, int offset, int len)
        throws GSSException {
        if (initiator)
            throw new GSSException(GSSException.FAILURE);
        if (mechCtxt != null)
            return mechCtxt.acceptSecContext(copy(inTok, offset, len));

        // unframe sets mechOid from the token, so it must come before the default credential
        // below, which is built for mechOid.
        byte[] inner = unframe(inTok, offset, len);
        GSSCredentialImpl cred = (GSSCredentialImpl) (myCred != null ? myCred
            : new GSSCredentialImpl(manager, null, GSSCredential.DEFAULT_LIFETIME,
                                    mechOid, GSSCredential.ACCEPT_ONLY));
        // getElement throws NO_CRED unless the credential has an element for mechOid that can
        // accept.
        mechCtxt = manager.createMechContext(cred.getElement(mechOid, false),
                                             mechOid, this);
        return mechCtxt.acceptSecContext(inner);
    }

    public void acceptSecContext(InputStream inStream, OutputStream outStream)
        throws GSSException {
        // The stream is read to its end, so everything left in it is taken as one token.
        byte[] in = read(inStream);
        write(outStream, acceptSecContext(in, 0, in.length));
    }

    public boolean isEstablished() {
        // False before the first leg and after dispose.
        return mechCtxt != null && mechCtxt.isEstablished();
    }

    public void dispose() throws GSSException {
        if (mechCtxt != null)
            mechCtxt.dispose();
        // Clearing the element makes later per-message calls fail with NO_CONTEXT; a second
        // dispose does nothing, and getMech still returns mechOid.
        mechCtxt = null;
    }

    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize)
        throws GSSException {
        return ctxt().getWrapSizeLimit(qop, confReq, maxTokenSize);
    }

    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
        throws GSSException {
        return ctxt().wrap(inBuf, offset, len, msgProp);
    }

    public void wrap(InputStream inStream, OutputStream outStream,
                     MessageProp msgProp) throws GSSException {
        byte[] in = read(inStream);
        write(outStream, wrap(in, 0, in.length, msgProp));
    }

    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
        throws GSSException {
        return ctxt().unwrap(inBuf, offset, len, msgProp);
    }

    public void unwrap(InputStream inStream, OutputStream outStream,
                       MessageProp msgProp) throws GSSException {
        byte[] in = read(inStream);
        write(outStream, unwrap(in, 0, in.length, msgProp));
    }

    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp)
        throws GSSException {
        return ctxt().getMIC(inMsg, offset, len, msgProp);
    }

    public void getMIC(InputStream inStream, OutputStream outStream,
                       MessageProp msgProp) throws GSSException {
        byte[] in = read(inStream);
        write(outStream, getMIC(in, 0, in.length, msgProp));
    }

    public void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg,
                          int msgOffset, int msgLen, MessageProp msgProp)
        throws GSSException {
        ctxt().verifyMIC(inTok, tokOffset, tokLen, inMsg, msgOffset, msgLen, msgProp);
    }

    public void verifyMIC(InputStream tokStream, InputStream msgStream,
                          MessageProp msgProp) throws GSSException {
        byte[] tok = read(tokStream);
        byte[] msg = read(msgStream);
        verifyMIC(tok, 0, tok.length, msg, 0, msg.length, msgProp);
    }

    public byte[] export() throws GSSException {
        // Framed like a first token so the import constructor can recover mechOid with unframe.
        return frame(mechOid, ctxt().export());
    }

    public void requestMutualAuth(boolean state) throws GSSException {
        request(GSSContextSpi.MUTUAL_AUTH, state);
    }

    public void requestReplayDet(boolean state) throws GSSException {
        request(GSSContextSpi.REPLAY_DET, state);
    }

    public void requestSequenceDet(boolean state) throws GSSException {
        request(GSSContextSpi.SEQUENCE_DET, state);
    }

    public void requestCredDeleg(boolean state) throws GSSException {
        request(GSSContextSpi.CRED_DELEG, state);
    }

    public void requestAnonymity(boolean state) throws GSSException {
        request(GSSContextSpi.ANONYMITY, state);
    }

    public void requestConf(boolean state) throws GSSException {
        request(GSSContextSpi.CONF, state);
    }

    public void requestInteg(boolean state) throws GSSException {
        request(GSSContextSpi.INTEG, state);
    }

    public void requestLifetime(int lifetime) throws GSSException {
        // Taken only by the initiator before its first leg; otherwise the call is silently
        // ignored.
        if (initiator && mechCtxt == null)
            reqLifetime = lifetime;
    }

    public void setChannelBinding(ChannelBinding cb) throws GSSException {
        // Either role may set this, but only while no element exists; later calls are ignored.
        if (mechCtxt == null)
            channelBinding = cb;
    }

    // Requests are taken by the initiator before its first token
    private void request(int flag, boolean state) {
        // Example: reqFlags starts as MUTUAL_AUTH, CONF and INTEG; requestConf(false) clears CONF,
        // leaving MUTUAL_AUTH and INTEG, and then requestReplayDet(true) adds REPLAY_DET.
        if (initiator && mechCtxt == null)
            reqFlags = state ? (reqFlags | flag) : (reqFlags & ~flag);
    }

    // The service in effect, or as requested before the context starts
    private boolean has(int flag) {
        // Once the element exists, its granted services decide.
        if (mechCtxt != null)
            return (mechCtxt.getServices() & flag) != 0;
        // Before that, an initiator reports the flags it requested and an acceptor reports none.
        return initiator && (reqFlags & flag) != 0;
    }

    public boolean getCredDelegState() {
        return has(GSSContextSpi.CRED_DELEG);
    }

    public boolean getMutualAuthState() {
        return has(GSSContextSpi.MUTUAL_AUTH);
    }

    public boolean getReplayDetState() {
        return has(GSSContextSpi.REPLAY_DET);
    }

    public boolean getSequenceDetState() {
        return has(GSSContextSpi.SEQUENCE_DET);
    }

    public boolean getAnonymityState() {
        return has(GSSContextSpi.ANONYMITY);
    }

    public boolean isTransferable() throws GSSException {
        // TRANSFERABLE and PROT_READY are reported only from a live element, never from requested
        // flags.
        return mechCtxt != null && has(GSSContextSpi.TRANSFERABLE);
    }

    public boolean isProtReady() {
        return mechCtxt != null && (isEstablished() || has(GSSContextSpi.PROT_READY));
    }

    public boolean getConfState() {
        return has(GSSContextSpi.CONF);
    }

    public boolean getIntegState() {
        return has(GSSContextSpi.INTEG);
    }

    public int getLifetime() {
        return mechCtxt != null ? mechCtxt.getLifetime() : reqLifetime;
    }

    public GSSName getSrcName() throws GSSException {
        GSSNameSpi name = mechCtxt == null ? null : mechCtxt.getSrcName();
        return name == null ? null : manager.createName(name);
    }

    public GSSName getTargName() throws GSSException {
        GSSNameSpi name = mechCtxt == null ? null : mechCtxt.getTargName();
        // Until the mechanism reports a target, the name given to the initiator constructor is
        // returned, which is null for an acceptor.
        return name == null ? targName : manager.createName(name);
    }

    public Oid getMech() throws GSSException {
        // Null for an acceptor until its first token has been unframed.
        return mechOid;
    }

    public GSSCredential getDelegCred() throws GSSException {
        GSSCredentialSpi cred = mechCtxt == null ? null : mechCtxt.getDelegCred();
        return cred == null ? null : manager.wrapCredential(cred);
    }

    public boolean isInitiator() throws GSSException {
        return initiator;
    }

    private GSSContextSpi ctxt() throws GSSException {
        // Guards every per-message call and export.
        if (mechCtxt == null)
            throw new GSSException(GSSException.NO_CONTEXT);
        return mechCtxt;
    }

    // Frames a token: 0x60, the DER length, the mechanism Oid, the inner token
    private static byte[] frame(Oid mech, byte[] inner) throws GSSException {
        byte[] oid = mech.getDER();
        byte[] body = new byte[oid.length + inner.length];
        System.arraycopy(oid, 0, body, 0, oid.length);
        System.arraycopy(inner, 0, body, oid.length, inner.length);
        // Example: a 10-byte Oid encoding (with its own 0x06 tag and length) and a 20-byte inner
        // token make a 30-byte body; in DER that length fits in one byte, so the whole token is 32
        // bytes.
        return new DerValue((byte) 0x60, body).toByteArray();
    }

    // Reads the mechanism Oid of a framed token into mechOid; returns the inner token
    private byte[] unframe(byte[] token, int offset, int len) throws GSSException {
        if (token == null)
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        try {
            // The copy limits parsing to the given range of the buffer.
            DerValue framed = new DerValue(copy(token, offset, len));
            // Any other outer tag means the token is not a framed token.
            if (framed.getTag() != 0x60)
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            ByteArrayInputStream in = new ByteArrayInputStream(framed.getValue());
            // new Oid(InputStream) consumes one DER-encoded Oid and leaves the stream at the inner
            // token; this assignment is what the acceptor and import paths depend on.
            mechOid = new Oid(in);
            // Everything after the Oid is the inner token, which may be empty.
            return in.readAllBytes();
        } catch (IOException e) {
            // I/O errors from parsing are reported as DEFECTIVE_TOKEN, without their cause.
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
    }

    private static byte[] copy(byte[] buf, int offset, int len) {
        if (buf == null)
            return null;
        byte[] result = new byte[len];
        // System.arraycopy throws IndexOutOfBoundsException when offset and len fall outside buf.
        System.arraycopy(buf, offset, result, 0, len);
        return result;
    }

    // Reads a token: the rest of the stream
    private static byte[] read(InputStream in) throws GSSException {
        try {
            // Blocks until the stream reaches its end.
            return in.readAllBytes();
        } catch (IOException e) {
            // The IOException becomes FAILURE with minor code -1 and the exception text as its
            // message.
            throw new GSSException(GSSException.FAILURE, -1, e.toString());
        }
    }

    private static int write(OutputStream out, byte[] token) throws GSSException {
        // A null token means there is nothing to send and is reported as 0 bytes written.
        if (token == null)
            return 0;
        try {
            out.write(token);
            // Flushing keeps the token from staying in a buffered stream.
            out.flush();
            return token.length;
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE, -1, e.toString());
        }
    }
}
