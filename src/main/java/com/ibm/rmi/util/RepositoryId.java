/*
 * Builds repository ids for Java classes and parses ids back into a class name and a version part.
 * createForAnyType assembles an RMI id from the escaped class name and a per-class hash memoized
 * in a ClassValue. It appends the serialVersionUID only when that differs from the hash. IDL
 * entities take their helper's id, and String maps to the WStringValue id. Parsed ids live in a
 * shared cache, and useFullValueDescription compares a local and a received id through it to
 * decide how a value is read.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.PartnerVersion;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Repository ids of Java types as the Java-to-IDL mapping makes them: "RMI:" class name ":" hash
 * code [":" serialVersionUID] for values and RMI interfaces, "IDL:" ids for String and IDL types;
 * and the parts of a repository id read back.
 */
public class RepositoryId {

    public static final RepositoryIdCache cache = new RepositoryIdCache();

    public static final String kWStringValueId = "IDL:omg.org/CORBA/WStringValue:1.0";

    /**
     * Each class's hash is computed once; computeHash reaches superclass hashes through this same
     * memo.
     */
    private static final ClassValue hashes = new ClassValue() {
        protected Object computeValue(Class c) {
            return Long.valueOf(computeHash(c));
        }
    };

    /** The cache of parsed repository ids. */
    public static class RepositoryIdCache {
        private final ConcurrentHashMap ids = new ConcurrentHashMap();

        public RepositoryId getId(String id) {
            // Parsing depends only on the string, so two threads missing at once just build equal
            // instances.
            RepositoryId r = (RepositoryId) ids.get(id);
            if (r == null) {
                r = new RepositoryId(id);
                ids.put(id, r);
            }
            return r;
        }
    }

    private final String id;
    private final String className;
    private final String versionString;

    private RepositoryId(String id) {
        this.id = id;
        if (id.startsWith("RMI:")) {
            // The search starts after the "RMI:" prefix. For example,
            // "RMI:foo.Bar:0123456789ABCDEF" gives className "foo.Bar" and versionString
            // ":0123456789ABCDEF".
            int colon = id.indexOf(':', 4);
            className = unescape(colon < 0 ? id.substring(4) : id.substring(4, colon));
            versionString = colon < 0 ? "" : id.substring(colon);
        } else if (id.equals(kWStringValueId)) {
            className = "java.lang.String";
            versionString = ":1.0";
        } else if (id.startsWith("IDL:")) {
            // If there is no version colon, lastIndexOf finds the prefix colon at index 3 and the
            // whole rest becomes the name. For "IDL:omg.org/CORBA/Any:1.0" the result is
            // "org.omg.CORBA.Any" with ":1.0".
            int colon = id.lastIndexOf(':');
            String name = id.substring(4, colon > 3 ? colon : id.length()).replace('/', '.');
            if (name.startsWith("omg.org."))
                name = "org.omg." + name.substring(8);
            className = name;
            versionString = colon > 3 ? id.substring(colon) : "";
        } else {
            // An id of any other form is kept whole as the class name, with an empty version.
            className = id;
            versionString = "";
        }
    }

    public static String createForJavaType(Class clz) {
        return createForAnyType(clz, false, null);
    }

    public static String createForJavaType(Class clz, boolean oldSUID, PartnerVersion pv) {
        return createForAnyType(clz, oldSUID, pv);
    }

    /** The repository id of any Java type: value, array, String, RMI or IDL interface. */
    public static String createForAnyType(Class clz, boolean oldSUID, PartnerVersion pv) {
        if (clz == String.class)
            return kWStringValueId;
        // Class objects are described as ClassDesc values under the Java-to-IDL mapping.
        if (clz == Class.class)
            clz = javax.rmi.CORBA.ClassDesc.class;
        if (org.omg.CORBA.portable.IDLEntity.class.isAssignableFrom(clz)) {
            // If the helper is missing or its id() fails, the type falls through to the RMI form.
            String helperId = helperId(clz);
            if (helperId != null)
                return helperId;
        }
        StringBuilder sb = new StringBuilder("RMI:");
        Class element = clz;
        // Adds one '[' per dimension, leaving element as the innermost component type.
        while (element.isArray()) {
            sb.append('[');
            element = element.getComponentType();
        }
        if (clz.isArray()) {
            if (element.isPrimitive()) {
                // The letter comes from the one-dimensional array class name. For example, int[][]
                // gives "RMI:[[I:0000000000000000", with a zero hash and no SUID.
                sb.append(java.lang.reflect.Array.newInstance(element, 0).getClass().getName().substring(1));
                return sb.append(":0000000000000000").toString();
            }
            sb.append('L').append(escape(element.getName())).append(';');
        } else {
            sb.append(escape(clz.getName()));
        }
        long hash = getHash(element);
        sb.append(':').append(hex(hash));
        // The SUID is added only for serializable classes, and only when it differs from the hash,
        // so an id of the form "RMI:name:hash" means SUID equals hash.
        if (Serializable.class.isAssignableFrom(element) && !element.isInterface()) {
            long suid = ObjectStreamClass.lookup(element).getSerialVersionUID();
            if (suid != hash)
                sb.append(':').append(hex(suid));
        }
        return sb.toString();
    }

    /**
     * Whether a value of the local class cls, sent with the repository id repId, must be read
     * with the sender's description: true when the class differs from the sender's, an
     * InvalidClassException when their serialVersionUIDs differ.
     */
    public static boolean useFullValueDescription(Class cls, String repId, boolean oldSUID, PartnerVersion pv)
        throws IOException
    {
        RepositoryId local = cache.getId(createForAnyType(cls, oldSUID, pv));
        RepositoryId remote = cache.getId(repId);
        // Equal hash parts mean the class shapes match, so the local description is enough.
        if (local.getHash().equals(remote.getHash()))
            return false;
        // An id without a SUID part has a SUID equal to its hash, so the hash is compared instead.
        String localSUID = local.getSerialVersionUID() == null ? local.getHash() : local.getSerialVersionUID();
        String remoteSUID = remote.getSerialVersionUID() == null ? remote.getHash() : remote.getSerialVersionUID();
        if (!localSUID.equals(remoteSUID))
            throw new InvalidClassException(cls.getName(), "serialVersionUID " + remoteSUID
                + " of the stream does not match the local " + localSUID);
        return true;
    }

    public boolean isSequence() {
        // Matches only RMI array ids; IDL sequence ids give false.
        return id.startsWith("RMI:[");
    }

    public String getClassName() {
        return className;
    }

    public Class getClassFromType() throws ClassNotFoundException {
        // Uses the thread's context loader with no codebase, so a class not visible locally throws
        // ClassNotFoundException.
        return JDKBridge.loadClass(className, null, null);
    }

    public String getUnqualifiedName() {
        String name = className;
        int dims = 0;
        // For example, "[[Lfoo.Bar;" counts 2 dimensions and strips to "foo.Bar", giving
        // "seq2_Bar".
        while (name.startsWith("[")) {
            dims++;
            name = name.substring(1);
        }
        if (name.startsWith("L") && name.endsWith(";"))
            name = name.substring(1, name.length() - 1);
        name = name.substring(name.lastIndexOf('.') + 1);
        return dims == 0 ? name : "seq" + dims + "_" + name;
    }

    /** The id of the module (the package) that the type is defined in, or "". */
    public String getDefinedInId() {
        String name = className;
        while (name.startsWith("["))
            name = name.substring(1);
        int dot = name.lastIndexOf('.');
        // A name with no dot yields "", as for "[I" or a class in the default package.
        if (dot < 0)
            return "";
        if (name.startsWith("L"))
            name = name.substring(1);
        // For example, "[Lfoo.bar.Baz;" becomes "foo.bar.Baz;" and then "IDL:foo/bar:1.0".
        return "IDL:" + name.substring(0, name.lastIndexOf('.')).replace('.', '/') + ":1.0";
    }

    /** The serialVersionUID part of an RMI id, or null when the id has none. */
    public String getSerialVersionUID() {
        // The search starts at index 1 to skip the leading colon: ":HASH:SUID" gives SUID, while
        // ":HASH" or ":1.0" gives null.
        int colon = versionString.indexOf(':', 1);
        return colon < 0 ? null : versionString.substring(colon + 1);
    }

    /** What follows the class name: ":" hash [":" serialVersionUID], or ":1.0" for IDL ids. */
    public String getVersionString() {
        return versionString;
    }

    private String getHash() {
        int colon = versionString.indexOf(':', 1);
        // With no second colon, this returns everything after the leading colon; for an empty
        // versionString, Math.min keeps the range valid and returns "".
        return colon < 0 ? versionString.substring(Math.min(1, versionString.length())) : versionString.substring(1, colon);
    }

    public String toString() {
        return id;
    }

    /** 0 for interfaces and non-serializable classes, 1 for Externalizable classes, else the SHA hash. */
    private static long getHash(Class c) {
        return ((Long) hashes.get(c)).longValue();
    }

    private static long computeHash(Class c) {
        if (c.isInterface() || !Serializable.class.isAssignableFrom(c))
            return 0;
        if (Externalizable.class.isAssignableFrom(c))
            return 1;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Class sup = c.getSuperclass();
            // The superclass hash is written first, so the hash covers the whole serializable
            // chain; Object is not Serializable, so it contributes 0.
            out.writeLong(sup == null ? 0 : getHash(sup));
            // Writes 2 when the class has a writeObject used by serialization, and 1 otherwise.
            out.writeInt(sun.reflect.ReflectionFactory.getReflectionFactory().writeObjectForSerialization(c) == null ? 1 : 2);
            ObjectStreamField[] fields = ObjectStreamClass.lookup(c).getFields();
            fields = fields.clone();
            // Sorting by name keeps the hash independent of the order the fields are returned in.
            Arrays.sort(fields, new Comparator() {
                public int compare(Object a, Object b) {
                    return ((ObjectStreamField) a).getName().compareTo(((ObjectStreamField) b).getName());
                }
            });
            for (int i = 0; i < fields.length; i++) {
                out.writeUTF(fields[i].getName());
                out.writeUTF(signature(fields[i].getType()));
            }
            out.flush();
            byte[] sha = MessageDigest.getInstance("SHA").digest(bytes.toByteArray());
            long hash = 0;
            for (int i = 0; i < Math.min(8, sha.length); i++)
                hash += (long) (sha[i] & 0xff) << (i * 8);
            return hash;
        } catch (Exception e) {
            throw new org.omg.CORBA.INTERNAL("hash of " + c.getName() + ": " + e);
        }
    }

    private static String signature(Class c) {
        if (c.isArray())
            return "[" + signature(c.getComponentType());
        if (!c.isPrimitive())
            return "L" + c.getName().replace('.', '/') + ";";
        // A primitive gets its descriptor letter, for example int gives "I"; object types use the
        // slash form, as in "Ljava/lang/String;".
        return java.lang.reflect.Array.newInstance(c, 0).getClass().getName().substring(1);
    }

    private static String helperId(Class c) {
        try {
            // The class named after the type plus "Helper" is looked up in the type's own loader,
            // and its static id() supplies the id.
            Class helper = Class.forName(c.getName() + "Helper", false, c.getClassLoader());
            return (String) helper.getMethod("id").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    private static String hex(long v) {
        String s = Long.toHexString(v).toUpperCase();
        // Pads to 16 uppercase hex digits, so 0x1F becomes "000000000000001F"; a negative long
        // already gives 16 digits.
        return "0000000000000000".substring(s.length()) + s;
    }

    /** Characters outside ISO Latin 1 become \Uxxxx. */
    private static String escape(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // Chars up to 0xFF are copied as they are; above that, char 0x3A9 becomes "\U03A9".
            if (ch > 0xff) {
                String h = Integer.toHexString(ch).toUpperCase();
                sb.append("\\U").append("0000".substring(h.length())).append(h);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static String unescape(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            // Reverses escape: "\U" plus four hex digits becomes one char and skips six characters
            // (5 here, 1 from the loop). A "\U" too short at the end is copied unchanged.
            if (name.startsWith("\\U", i) && i + 6 <= name.length()) {
                sb.append((char) Integer.parseInt(name.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                sb.append(name.charAt(i));
            }
        }
        return sb.toString();
    }
}
