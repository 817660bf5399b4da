/*
 * Holds one IIOP profile: GIOP version, host, port, object key, an ordered list of tagged
 * components, and the Connection attached to it. readBody and writeBody handle the encapsulated
 * body in the same field order, and they read or write the component list only when the minor
 * version is above 0. Components are looked up by tag. getStreamFormatVersion and
 * getCodeSetComponentInfo decode two specific components from their raw bytes.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.Connection;

import java.util.ArrayList;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An IIOP profile (TAG_INTERNET_IOP): version, host, port, object key and the
 * tagged components (GIOP 1.1 and up).
 */
public class Profile implements com.ibm.CORBA.iiop.Profile
{
    public static final int TAG_CODE_SETS = 1;
    public static final int TAG_RMI_CUSTOM_MAX_STREAM_FORMAT = 38;

    /**
     * Version 1.2 is the default for profiles built locally; readBody overwrites both parts with
     * the received version.
     */
    private byte major = 1;
    private byte minor = 2;
    private String host;
    private int port;
    private ObjectKey key;
    private final ArrayList components = new ArrayList();
    /**
     * Set through setConnection and read through getConnection, both synchronized on the profile.
     */
    private Connection connection;

    /** A tagged component of the profile: a tag and its encapsulated data. */
    public static class TaggedComponent
    {
        public final int tag;
        public final byte[] data;

        public TaggedComponent(int tag, byte[] data)
        {
            this.tag = tag;
            this.data = data;
        }
    }

    Profile()
    {
    }

    public Profile(String host, int port, ObjectKey key)
    {
        this.host = host;
        this.port = port;
        this.key = key;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public ObjectKey getObjectKeyObject()
    {
        return key;
    }

    public byte getMajor()
    {
        return major;
    }

    public byte getMinor()
    {
        return minor;
    }

    public synchronized Connection getConnection()
    {
        return connection;
    }

    public synchronized void setConnection(Connection connection)
    {
        this.connection = connection;
    }

    public void addComponent(int tag, byte[] data)
    {
        components.add(new TaggedComponent(tag, data));
    }

    public byte[] getComponent(int tag)
    {
        // Linear search that returns the first component with the tag, so a later component with
        // the same tag is not reached.
        for (int i = 0; i < components.size(); i++)
            if (((TaggedComponent) components.get(i)).tag == tag)
                return ((TaggedComponent) components.get(i)).data;
        return null;
    }

    /** The stream format version the profile allows (0 when it does not say). */
    public byte getStreamFormatVersion()
    {
        byte[] data = getComponent(TAG_RMI_CUSTOM_MAX_STREAM_FORMAT);
        // Index 0 of an encapsulation is its byte-order flag, so the version is the octet after
        // it; absent or one-byte data gives 0.
        return (data != null && data.length > 1) ? data[1] : 0;
    }

    public CodeSetComponentInfo getCodeSetComponentInfo(com.ibm.CORBA.iiop.ORB orb)
    {
        byte[] data = getComponent(TAG_CODE_SETS);
        // Parsed on every call; null when the profile has no code-set component.
        return data == null ? null : CodeSetComponentInfo.read(CDRInputStream.encapsulation(orb, data));
    }

    /** Reads the profile body from an encapsulation. */
    void readBody(InputStream in)
    {
        major = in.read_octet();
        minor = in.read_octet();
        host = in.read_string();
        // The port travels as an unsigned short, and the mask undoes sign extension. A port of
        // 65535 written as (short)-1 reads back as 65535.
        port = in.read_ushort() & 0xffff;
        int length = in.read_ulong();
        // The key length is checked against the bytes left before allocating, so a corrupt length
        // fails with MARSHAL instead of allocating an oversized array.
        if (length < 0 || length > ((CDRInputStream) in).available())
            throw new MARSHAL("bad object key length " + length, 1229125809, CompletionStatus.COMPLETED_MAYBE);
        byte[] bytes = new byte[length];
        in.read_octet_array(bytes, 0, bytes.length);
        key = new ObjectKey(bytes);
        // Version 1.0 bodies have no component list; for later versions the list is also skipped
        // when the body ends right after the key.
        if (minor > 0 && ((CDRInputStream) in).available() > 0) {
            int n = in.read_ulong();
            for (int i = 0; i < n; i++) {
                int tag = in.read_ulong();
                byte[] data = new byte[in.read_ulong()];
                in.read_octet_array(data, 0, data.length);
                addComponent(tag, data);
            }
        }
    }

    /** Writes the profile body into an encapsulation. */
    void writeBody(OutputStream out)
    {
        out.write_octet(major);
        out.write_octet(minor);
        // A null host is written as an empty string, which IOR.isHeadless treats as headless.
        out.write_string(host == null ? "" : host);
        // The cast keeps the low 16 bits, matching the mask in readBody.
        out.write_ushort((short) port);
        byte[] bytes = key.getBytes();
        out.write_ulong(bytes.length);
        out.write_octet_array(bytes, 0, bytes.length);
        if (minor > 0) {
            out.write_ulong(components.size());
            for (int i = 0; i < components.size(); i++) {
                TaggedComponent c = (TaggedComponent) components.get(i);
                out.write_ulong(c.tag);
                out.write_ulong(c.data.length);
                out.write_octet_array(c.data, 0, c.data.length);
            }
        }
    }

    public String toString()
    {
        return "IIOP " + major + "." + minor + " " + host + ":" + port + " " + key;
    }
}
