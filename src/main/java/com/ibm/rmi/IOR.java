/*
 * Holds an object reference as a type id plus tagged profiles. The first IIOP profile is parsed
 * into a Profile, and every other profile is kept as a raw tag and bytes so that write can send it
 * back unchanged. References for this server are built by the private constructor, which adds the
 * code-set component and then lets the interceptor manager add its own components. read and write
 * handle the CDR form, while stringify hex-encodes an encapsulated write into the "IOR:" form and
 * caches it; destringify reverses that. Equality and hashing both go through the stringified form.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.poa.POAImpl;

import java.util.ArrayList;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An object reference: a repository id and tagged profiles, of which the IIOP
 * profile is used. Other profiles are kept as they came.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR
{
    public static final int TAG_INTERNET_IOP = 0;

    private final ORB orb;
    private String typeId = "";
    private Profile profile;
    /**
     * Parallel lists: entry i of otherTags is the tag for the raw profile bytes at entry i of
     * otherData.
     */
    private final ArrayList otherTags = new ArrayList();
    private final ArrayList otherData = new ArrayList();
    /**
     * Caches stringify's result; it is built on the first call and reused afterwards.
     */
    private String stringified;

    public IOR(org.omg.CORBA.ORB orb)
    {
        this.orb = (ORB) orb;
    }

    /** A reference to host:port for the given key (a callback reference). */
    public IOR(org.omg.CORBA.ORB orb, String typeId, String host, int port, ObjectKey key, ConnectionKey connectionKey)
    {
        this(orb, typeId, host, port, key, connectionKey, null, null);
    }

    /** A reference to an object of this server: the server profile's host and port with the key. */
    public IOR(org.omg.CORBA.ORB orb, String typeId, com.ibm.CORBA.iiop.Profile serverProfile, ObjectKey key,
               Object target, POAImpl poa)
    {
        this(orb, typeId, serverProfile.getHost(), serverProfile.getPort(), key, null, target, poa);
    }

    /** A new reference; the IOR interceptors add their components to its profile. */
    private IOR(org.omg.CORBA.ORB orb, String typeId, String host, int port, ObjectKey key, ConnectionKey connectionKey,
                Object target, POAImpl poa)
    {
        this.orb = (ORB) orb;
        this.typeId = typeId;
        this.profile = new Profile(host, port, key);
        // Added before the interceptors run, so the code-set component comes first in the
        // profile's component list.
        addCodeSets();
        this.orb.getInterceptorManager().establishComponents(profile, target, poa, connectionKey);
    }

    private void addCodeSets()
    {
        CDROutputStream out = new CDROutputStream(orb);
        out.putEndian();
        new CodeSetComponentInfo().write(out);
        profile.addComponent(Profile.TAG_CODE_SETS, out.toByteArray());
    }

    public com.ibm.CORBA.iiop.Profile getProfile()
    {
        return profile;
    }

    public String getTypeId()
    {
        return typeId;
    }

    public boolean isNull()
    {
        // True only for a reference with no profiles at all, IIOP or other.
        return profile == null && otherTags.isEmpty();
    }

    /** A reference without an address, completed later by getCallbackIOR. */
    public boolean isHeadless()
    {
        // A null host and an empty host both count as headless.
        return profile != null && (profile.getHost() == null || profile.getHost().length() == 0);
    }

    public boolean isBootstrap()
    {
        return false;
    }

    public Object getCodeSetComponentInfo()
    {
        // Decoded afresh from the profile's TAG_CODE_SETS component on each call; null when there
        // is no IIOP profile.
        return profile == null ? null : profile.getCodeSetComponentInfo(orb);
    }

    public short getPartnerExtended()
    {
        return -1;
    }

    public void read(InputStream in)
    {
        typeId = in.read_string();
        // The profile count precedes the tagged profiles.
        int n = in.read_ulong();
        for (int i = 0; i < n; i++)
            readTaggedProfile(in);
    }

    private void readTaggedProfile(InputStream in)
    {
        int tag = in.read_ulong();
        byte[] data = new byte[in.read_ulong()];
        in.read_octet_array(data, 0, data.length);
        // Only the first IIOP profile is parsed; a second IIOP profile and all other tags go into
        // the raw lists.
        if (tag == TAG_INTERNET_IOP && profile == null) {
            Profile p = new Profile();
            // The profile body is its own encapsulation, so it is read through a separate stream
            // over the bytes.
            p.readBody(CDRInputStream.encapsulation(orb, data));
            profile = p;
        } else {
            otherTags.add(Integer.valueOf(tag));
            otherData.add(data);
        }
    }

    /** Reads a single tagged profile (the ProfileAddr target of GIOP 1.2). */
    public void readProfile(InputStream in)
    {
        readTaggedProfile(in);
    }

    public void writeProfile(OutputStream out)
    {
        // The body is encapsulated with its byte-order flag first, then framed in the outer stream
        // by tag and byte length.
        CDROutputStream body = new CDROutputStream(orb);
        body.putEndian();
        profile.writeBody(body);
        byte[] data = body.toByteArray();
        out.write_ulong(TAG_INTERNET_IOP);
        out.write_ulong(data.length);
        out.write_octet_array(data, 0, data.length);
    }

    public void write(OutputStream out)
    {
        out.write_string(typeId);
        // The count includes the IIOP profile when present. That profile is written ahead of the
        // raw ones, so a reference whose raw profiles came first is reordered on output.
        out.write_ulong((profile == null ? 0 : 1) + otherTags.size());
        if (profile != null)
            writeProfile(out);
        for (int i = 0; i < otherTags.size(); i++) {
            byte[] data = (byte[]) otherData.get(i);
            out.write_ulong(((Integer) otherTags.get(i)).intValue());
            out.write_ulong(data.length);
            out.write_octet_array(data, 0, data.length);
        }
    }

    public synchronized String stringify()
    {
        if (stringified == null) {
            CDROutputStream out = new CDROutputStream(orb);
            out.putEndian();
            write(out);
            byte[] bytes = out.toByteArray();
            StringBuffer sb = new StringBuffer("IOR:");
            // Each byte becomes two lower-case hex digits, high nibble first. For example,
            // (byte)0xA5 becomes "a5"; the mask keeps the sign bits of a negative byte out of the
            // high digit.
            for (int i = 0; i < bytes.length; i++) {
                sb.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16));
                sb.append(Character.forDigit(bytes[i] & 0xf, 16));
            }
            stringified = sb.toString();
        }
        return stringified;
    }

    /** Parses the "IOR:" hex form. */
    public static IOR destringify(ORB orb, String str)
    {
        // The prefix is matched regardless of case. Because "IOR:" has four characters, the total
        // length must be even for the hex digits to pair up, and a null, short or odd-length
        // string gets BAD_PARAM.
        if (str == null || !str.regionMatches(true, 0, "IOR:", 0, 4) || (str.length() % 2) != 0)
            throw new BAD_PARAM("Bad stringified reference: " + str, 1330446345, CompletionStatus.COMPLETED_NO);
        // Example: "IOR:00ff" gives two bytes, 0x00 and 0xff.
        byte[] bytes = new byte[(str.length() - 4) / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(str.charAt(4 + 2 * i), 16);
            int lo = Character.digit(str.charAt(5 + 2 * i), 16);
            // Character.digit returns -1 for any character that is not a hex digit.
            if (hi < 0 || lo < 0)
                throw new BAD_PARAM("Bad stringified reference: " + str, 1330446345, CompletionStatus.COMPLETED_NO);
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        IOR ior = new IOR(orb);
        // The decoded bytes are an encapsulation, opened the same way stringify wrote them.
        ior.read(CDRInputStream.encapsulation(orb, bytes));
        return ior;
    }

    public boolean equals(Object other)
    {
        // Compares encoded forms, so two references are equal when they marshal to the same bytes;
        // hashCode agrees with this.
        return (other instanceof IOR) && stringify().equals(((IOR) other).stringify());
    }

    public int hashCode()
    {
        return stringify().hashCode();
    }

    public String toString()
    {
        return "IOR[" + typeId + ", " + profile + "]";
    }
}
