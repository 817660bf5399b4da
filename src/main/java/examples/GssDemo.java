/*
 * Plugs a small GSS-API mechanism into the IBM GSS manager and runs it end to end in main. The
 * Provider from provider() maps the mechanism's OID to Factory, and every Name, Cred and Context
 * the mechanism uses is built by Factory. main creates names, an initiate-only and an accept-only
 * credential, then passes tokens between an initiator Context and an acceptor Context until the
 * initiator is established. After that both sides hold the same 16-byte key, and every MIC is an
 * HMAC-SHA256 under it. The last part of main feeds text, name and password callbacks to the
 * Kerberos callback handler.
 */
package examples;

import com.ibm.security.auth.callback.Krb5CallbackHandler;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Example of the GSS manager with a mechanism provider registered by the
 * caller, and of the Kerberos console callback handler.
 *
 * The example's mechanism is small and not secure: the initiator sends its
 * name, the target's name and a fresh session key in the clear; the acceptor
 * proves it read the key with an HMAC of the token (mutual authentication),
 * and messages carry an HMAC-SHA256 under that key (integrity, no privacy).
 */
public class GssDemo {

    // Under the enterprise number kept for documentation (RFC 5612)
    public static final String DEMO_MECH = "1.3.6.1.4.1.32473.1";

    // The provider that names the example mechanism's factory
    public static Provider provider() {
        // Provider's constructors are protected, so an empty anonymous subclass is needed to
        // create one here.
        Provider p = new Provider("GssDemo", "1.0", "example GSS mechanism") { };
        // The property key is the manager's prefix followed by the dotted mechanism OID, and its
        // value is the factory class name; Factory is public with an implicit no-argument
        // constructor, so it can be created from that name.
        p.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + DEMO_MECH, Factory.class.getName());
        return p;
    }

    public static void main(String[] args) throws Exception {
        Oid mech = new Oid(DEMO_MECH);
        GSSManagerImpl manager = new GSSManagerImpl();
        // The provider is registered for this one mechanism OID only.
        manager.addProviderAtFront(provider(), mech);
        System.out.println("mechanisms: " + Arrays.toString(manager.getMechs()));
        System.out.println("name types: " + Arrays.toString(manager.getNamesForMech(mech)));

        GSSName client = manager.createName("alice", GSSName.NT_USER_NAME);
        // Name's constructor turns "demo" of the host-based type into "demo@localhost", because it
        // has no '@'.
        GSSName service = manager.createName("demo", GSSName.NT_HOSTBASED_SERVICE);
        GSSName canonical = service.canonicalize(mech);
        // The canonical name is exported and then imported again under the export name type, so
        // the equals result printed below shows whether the name survives that round trip.
        GSSName imported = manager.createName(canonical.export(), GSSName.NT_EXPORT_NAME);
        System.out.println("canonical name: " + canonical + ", imported back equal: "
            + imported.equals(canonical));

        GSSCredential clientCred = manager.createCredential(client,
            GSSCredential.DEFAULT_LIFETIME, mech, GSSCredential.INITIATE_ONLY);
        // The acceptor credential carries the canonical name, so Context.acceptSecContext accepts
        // only tokens whose target name is "demo@localhost".
        GSSCredential serviceCred = manager.createCredential(canonical,
            GSSCredential.DEFAULT_LIFETIME, mech, GSSCredential.ACCEPT_ONLY);
        GSSContext initiator = manager.createContext(service, mech, clientCred,
            GSSContext.DEFAULT_LIFETIME);
        GSSContext acceptor = manager.createContext(serviceCred);
        // The first initSecContext call ignores its input, so an empty array is enough to start
        // the exchange.
        byte[] token = new byte[0];
        // With mutual authentication requested, the first pass sends the key token and gets back a
        // 32-byte HMAC; the second pass verifies it, gets null and ends the loop. Without it, the
        // initiator is established after its first token, the acceptor returns null, and one pass
        // is enough.
        while (!initiator.isEstablished()) {
            token = initiator.initSecContext(token, 0, token.length);
            System.out.println("initiator sends " + (token == null ? 0 : token.length) + " bytes");
            // A null token means the initiator has nothing more to send, so the acceptor is not
            // called again.
            if (token != null && !acceptor.isEstablished()) {
                token = acceptor.acceptSecContext(token, 0, token.length);
                System.out.println("acceptor sends " + (token == null ? 0 : token.length) + " bytes");
            }
        }
        // The acceptor's source and target names were read from the initiator's first token.
        System.out.println("context: " + acceptor.getSrcName() + " -> " + acceptor.getTargName()
            + ", mutual " + initiator.getMutualAuthState());
        byte[] msg = "hello".getBytes(StandardCharsets.UTF_8);
        // QOP 0 with no privacy; the wrapped "hello" is its 5 bytes followed by a 32-byte MAC, 37
        // bytes in all.
        byte[] wrapped = initiator.wrap(msg, 0, msg.length, new MessageProp(0, false));
        // The acceptor checks the MAC with its own copy of the key, which it read from the first
        // token.
        byte[] unwrapped = acceptor.unwrap(wrapped, 0, wrapped.length, new MessageProp(0, false));
        System.out.println("unwrapped: " + new String(unwrapped, StandardCharsets.UTF_8));

        Krb5CallbackHandler handler = new Krb5CallbackHandler();
        NameCallback name = new NameCallback("Kerberos name: ");
        PasswordCallback password = new PasswordCallback("Password: ", false);
        // The first call gets a message and a name, the second call only a password.
        handler.handle(new Callback[] {
            new TextOutputCallback(TextOutputCallback.INFORMATION, "signing in"), name });
        handler.handle(new Callback[] {password});
        // The password is checked for null before its length is read, because it stays null if the
        // handler never set it.
        System.out.println("name: " + name.getName() + ", password of "
            + (password.getPassword() == null ? 0 : password.getPassword().length) + " characters");
    }

    /**
     * A mechanism name: the name string plus the OID of its name type.
     */
    static final class Name implements GSSNameSpi {
        private final String name;
        private final Oid type;

        Name(String name, Oid type) {
            // A service name without a host is on this host
            if (GSSName.NT_HOSTBASED_SERVICE.equals(type) && name.indexOf('@') < 0)
                name = name + "@localhost";
            this.name = name;
            this.type = type;
        }

        /**
         * A new OID is built on each call; its checked exception becomes unchecked so the method
         * declares none.
         */
        public Oid getMechanism() {
            try {
                return new Oid(DEMO_MECH);
            } catch (GSSException e) {
                throw new IllegalStateException(e);
            }
        }

        public Oid getStringNameType() {
            return type;
        }

        /**
         * Factory's string form rejects this type, but a name parsed from an exported name can
         * still carry it.
         */
        public boolean isAnonymousName() {
            return GSSName.NT_ANONYMOUS.equals(type);
        }

        // "<name type> <name>"
        public byte[] export() {
            // Factory.getNameElement(byte[]) splits this at the first space, so "<type OID>
            // demo@localhost" reads back as the same type and name, even when the name itself
            // contains spaces.
            return (type + " " + name).getBytes(StandardCharsets.UTF_8);
        }

        public String toString() {
            return name;
        }
    }

    /**
     * A credential that may have no name; its usage decides whether it can initiate, accept or do
     * both.
     */
    static final class Cred implements GSSCredentialSpi {
        private final Name name;
        private final int usage, initLifetime, acceptLifetime;

        Cred(Name name, int initLifetime, int acceptLifetime, int usage) {
            this.name = name;
            this.initLifetime = initLifetime;
            this.acceptLifetime = acceptLifetime;
            this.usage = usage;
        }

        public Oid getMechanism() {
            // A throwaway Name is used only to reuse its OID construction.
            return new Name("", null).getMechanism();
        }

        // The default initiator is the user of this process
        public GSSNameSpi getName() {
            // An acceptor credential with no name stays nameless, which makes acceptSecContext
            // skip its target-name check.
            if (name == null && isInitiatorCredential())
                return new Name(System.getProperty("user.name"), GSSName.NT_USER_NAME);
            return name;
        }

        public int getInitLifetime() {
            return initLifetime;
        }

        public int getAcceptLifetime() {
            return acceptLifetime;
        }

        /**
         * Any usage other than ACCEPT_ONLY can initiate, so INITIATE_AND_ACCEPT counts as both an
         * initiator and an acceptor.
         */
        public boolean isInitiatorCredential() {
            return usage != GSSCredential.ACCEPT_ONLY;
        }

        public boolean isAcceptorCredential() {
            return usage != GSSCredential.INITIATE_ONLY;
        }

        public void dispose() {
        }
    }

    /**
     * One class for both sides of the exchange. initiator chooses the role, key and services come
     * from the first token, and established is set when the exchange finishes.
     */
    static final class Context implements GSSContextSpi {
        private final Cred cred;
        private final boolean initiator;
        private GSSNameSpi src, targ;
        private byte[] key, firstToken;
        private int services;
        private boolean established;

        /**
         * The acceptor gets a null peer and learns both names from the first token; the
         * initiator's source comes from its credential, which may be the process user's default
         * name.
         */
        Context(GSSNameSpi peer, Cred cred, boolean initiator) throws GSSException {
            this.cred = cred;
            this.initiator = initiator;
            this.targ = peer;
            this.src = initiator ? cred.getName() : null;
        }

        public boolean isInitiator() {
            return initiator;
        }

        public void requestServices(int flags, int lifetime, ChannelBinding binding) {
            // Of the requested flags only mutual authentication is kept, and integrity is always
            // added: MUTUAL_AUTH|CONF becomes MUTUAL_AUTH|INTEG.
            services = (flags & MUTUAL_AUTH) | INTEG;
        }

        /**
         * Runs in two steps. The first call builds and returns the key token, and the second
         * compares the acceptor's reply with the HMAC of that token.
         */
        public byte[] initSecContext(byte[] token) throws GSSException {
            if (firstToken == null) {
                key = new byte[16];
                new SecureRandom().nextBytes(key);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    // Token layout: UTF source name export, UTF target name export, the services
                    // int, then the 16 key bytes. acceptSecContext reads the fields in this same
                    // order.
                    out.writeUTF(new String(src.export(), StandardCharsets.UTF_8));
                    out.writeUTF(new String(targ.export(), StandardCharsets.UTF_8));
                    out.writeInt(services);
                    out.write(key);
                    firstToken = bytes.toByteArray();
                } catch (IOException e) {
                    throw new GSSException(GSSException.FAILURE, -1, e.toString());
                }
                // Without mutual authentication no reply is expected, so the context counts as
                // established as soon as the token is built.
                established = (services & MUTUAL_AUTH) == 0;
                return firstToken;
            }
            // MessageDigest.isEqual returns false when only one argument is null, so a missing
            // reply fails here as a defective token.
            if (!MessageDigest.isEqual(mac(firstToken), token))
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            established = true;
            return null;
        }

        public byte[] acceptSecContext(byte[] token) throws GSSException {
            try {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(token));
                Factory names = new Factory();
                // Both names are parsed in export form, which is the form the initiator wrote.
                src = names.getNameElement(in.readUTF().getBytes(StandardCharsets.UTF_8), GSSName.NT_EXPORT_NAME);
                targ = names.getNameElement(in.readUTF().getBytes(StandardCharsets.UTF_8), GSSName.NT_EXPORT_NAME);
                services = in.readInt();
                key = in.readNBytes(16);
            } catch (IOException e) {
                // A token that ends before a UTF string or the services int is finished raises
                // EOFException, which is reported as a defective token.
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            // An acceptor with a name accepts only for that name
            if (cred.name != null && !cred.name.toString().equals(targ.toString()))
                throw new GSSException(GSSException.BAD_NAME);
            established = true;
            // The reply is the HMAC of the whole received token under the key just read; the
            // initiator compares it with mac(firstToken).
            return (services & MUTUAL_AUTH) != 0 ? mac(token) : null;
        }

        /**
         * A new Mac is keyed on every call; after dispose() the key is null, SecretKeySpec throws,
         * and the error is reported as FAILURE.
         */
        private byte[] mac(byte[] data) throws GSSException {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key, "HmacSHA256"));
                return mac.doFinal(data);
            } catch (Exception e) {
                throw new GSSException(GSSException.FAILURE, -1, e.toString());
            }
        }

        public boolean isEstablished() {
            return established;
        }

        public int getServices() {
            return services;
        }

        public int getLifetime() {
            return GSSContext.INDEFINITE_LIFETIME;
        }

        public GSSNameSpi getSrcName() {
            return src;
        }

        public GSSNameSpi getTargName() {
            return targ;
        }

        public GSSCredentialSpi getDelegCred() {
            return null;
        }

        public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) {
            // Leaves room for the 32-byte HMAC that wrap appends; a limit of 1024 allows 992
            // message bytes.
            return maxTokenSize - 32;
        }

        // The message followed by its MIC
        public byte[] wrap(byte[] in, int offset, int len, MessageProp prop) throws GSSException {
            byte[] msg = Arrays.copyOfRange(in, offset, offset + len);
            byte[] mic = mac(msg);
            // Copies the message and grows the array to add room for the MIC.
            byte[] token = Arrays.copyOf(msg, len + mic.length);
            System.arraycopy(mic, 0, token, len, mic.length);
            // Privacy is cleared because the output is only authenticated, not encrypted.
            prop.setPrivacy(false);
            return token;
        }

        public byte[] unwrap(byte[] in, int offset, int len, MessageProp prop) throws GSSException {
            // A token shorter than one MAC cannot hold a MIC.
            if (len < 32)
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            // The last 32 bytes are the MIC and the rest is the message; a mismatch throws BAD_MIC
            // before anything is returned.
            verifyMIC(in, offset + len - 32, 32, in, offset, len - 32, prop);
            return Arrays.copyOfRange(in, offset, offset + len - 32);
        }

        public byte[] getMIC(byte[] in, int offset, int len, MessageProp prop) throws GSSException {
            // The MessageProp is not used; the MIC depends only on the key and the bytes.
            return mac(Arrays.copyOfRange(in, offset, offset + len));
        }

        public void verifyMIC(byte[] tok, int tokOffset, int tokLen, byte[] msg,
                              int msgOffset, int msgLen, MessageProp prop) throws GSSException {
            if (!MessageDigest.isEqual(mac(Arrays.copyOfRange(msg, msgOffset, msgOffset + msgLen)),
                                       Arrays.copyOfRange(tok, tokOffset, tokOffset + tokLen)))
                throw new GSSException(GSSException.BAD_MIC);
            prop.setPrivacy(false);
        }

        public byte[] export() throws GSSException {
            // Export is not supported, which matches Factory refusing to import contexts.
            throw new GSSException(GSSException.UNAVAILABLE);
        }

        public void dispose() {
            // Clears the key, so any later wrap, unwrap or MIC call fails in mac.
            key = null;
        }
    }

    /**
     * Creates every SPI object of the mechanism; its no-argument constructor is what provider()
     * points to by class name.
     */
    public static final class Factory implements MechanismFactory {

        /**
         * NT_EXPORT_NAME is listed here, but only the byte[] form accepts it.
         */
        public Oid[] getNameTypes() {
            return new Oid[] {GSSName.NT_USER_NAME, GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_EXPORT_NAME};
        }

        public GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException {
            if (nameType == null)
                nameType = GSSName.NT_USER_NAME;
            // The export type is refused in string form because export names arrive as bytes and
            // are parsed only by the byte[] overload.
            if (GSSName.NT_EXPORT_NAME.equals(nameType) || !Arrays.asList(getNameTypes()).contains(nameType))
                throw new GSSException(GSSException.BAD_NAMETYPE);
            return new Name(name, nameType);
        }

        public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
            String s = new String(name, StandardCharsets.UTF_8);
            if (!GSSName.NT_EXPORT_NAME.equals(nameType))
                return getNameElement(s, nameType);
            int sep = s.indexOf(' ');
            if (sep < 0)
                throw new GSSException(GSSException.BAD_NAME);
            // "<OID> name" becomes a Name of that type; an OID string that cannot be parsed makes
            // the Oid constructor throw GSSException.
            return new Name(s.substring(sep + 1), new Oid(s.substring(0, sep)));
        }

        public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
                                                     int acceptLifetime, int usage) {
            return new Cred((Name) name, initLifetime, acceptLifetime, usage);
        }

        public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi cred,
                                                 int lifetime) throws GSSException {
            // This overload builds the initiator, aimed at the given peer.
            return new Context(peer, (Cred) cred, true);
        }

        public GSSContextSpi getMechanismContext(GSSCredentialSpi cred) throws GSSException {
            // The acceptor starts with no peer and reads both names from the first token.
            return new Context(null, (Cred) cred, false);
        }

        public GSSContextSpi getMechanismContext(GSSCredentialSpi cred, GSSContext context)
            throws GSSException {
            // The given context is not used; an acceptor is built as for the overload above.
            return getMechanismContext(cred);
        }

        public GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }
}
