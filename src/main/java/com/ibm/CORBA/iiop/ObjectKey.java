/*
 * Parses or builds object keys laid out as big-endian ints: the magic number, the server id, then
 * the POA name and the user key, each prefixed by its length. A key that does not parse is kept as
 * foreign, and equality, hashing and getBytes go by the full byte array.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.UserKeyImpl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * An object key made by this ORB: a magic number, the transient server id,
 * the POA name and the object id (user key). Keys made by other ORBs are kept
 * as plain bytes; their server id is -1 and they have no POA name.
 */
public class ObjectKey
{
    public static final int MAGIC = 0x49424D4B;

    private final byte[] bytes;
    private int serverId = -1;
    private byte[] poaName;
    private byte[] userKey;

    public ObjectKey(byte[] bytes)
    {
        this.bytes = bytes;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // The magic number is checked first; a key shorter than four bytes ends in
            // EOFException and stays foreign.
            if (in.readInt() == MAGIC) {
                int sid = in.readInt();
                byte[] name = new byte[readLength(in)];
                in.readFully(name);
                byte[] uk = new byte[readLength(in)];
                in.readFully(uk);
                // Fields are set only after every read succeeds, so a key truncated partway keeps
                // server id -1 and null POA name and user key; bytes after the user key are
                // ignored.
                serverId = sid;
                poaName = name;
                userKey = uk;
            }
        } catch (IOException e) {
            // a foreign key: only the bytes are known
        }
    }

    public ObjectKey(int serverId, byte[] poaName, byte[] userKey)
    {
        this(encode(serverId, poaName, userKey));
    }

    /**
     * Rejects a negative length or one past the remaining bytes, so a corrupt key fails as
     * IOException instead of allocating a huge array; for example, length 10 with 6 bytes left
     * throws.
     */
    private static int readLength(DataInputStream in) throws IOException
    {
        int n = in.readInt();
        if (n < 0 || n > in.available())
            throw new IOException("bad length " + n);
        return n;
    }

    /**
     * poaName and userKey must not be null; writing to an in-memory stream does not fail in
     * practice, so an IOException is rethrown unchecked.
     */
    private static byte[] encode(int serverId, byte[] poaName, byte[] userKey)
    {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            out.writeInt(MAGIC);
            out.writeInt(serverId);
            out.writeInt(poaName.length);
            out.write(poaName);
            out.writeInt(userKey.length);
            out.write(userKey);
            out.flush();
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getServerId()
    {
        return serverId;
    }

    public byte[] getPOAName()
    {
        return poaName;
    }

    public UserKey getUserKeyObject()
    {
        return new UserKeyImpl(getUserKey());
    }

    public byte[] getUserKey()
    {
        // A foreign key has no parsed user key, so its whole byte array serves as the object id.
        return userKey == null ? bytes : userKey;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public boolean equals(Object other)
    {
        return (other instanceof ObjectKey) && java.util.Arrays.equals(bytes, ((ObjectKey) other).bytes);
    }

    public int hashCode()
    {
        return java.util.Arrays.hashCode(bytes);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("ObjectKey[serverId=" + serverId + ",poa=");
        sb.append(poaName == null ? "null" : new String(poaName));
        sb.append(",bytes=");
        // Two hex digits per byte, masked per nibble so that negative bytes print correctly: byte
        // -1 gives ff.
        for (int i = 0; i < bytes.length; i++)
            sb.append(Integer.toHexString((bytes[i] >> 4) & 0xf)).append(Integer.toHexString(bytes[i] & 0xf));
        return sb.append(']').toString();
    }
}
