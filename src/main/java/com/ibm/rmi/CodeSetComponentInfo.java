/*
 * Describes the char and wchar code sets an ORB uses natively and can convert to, carries them in
 * CDR form, and picks the transmission code sets for a connection. read and write share one
 * layout: a native set, then a count-prefixed list of conversion sets, first for char and then for
 * wchar. negotiate runs the same selection once for char and once for wchar against a server's
 * sets and wraps the two results in a CodeSetContext, whose write emits the chosen ids.
 */
package com.ibm.rmi;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The code sets an ORB speaks (the TAG_CODE_SETS component), and their negotiation.
 */
public class CodeSetComponentInfo
{
    public static final int ISO_8859_1 = 0x00010001;
    public static final int UTF_8 = 0x05010001;
    public static final int UTF_16 = 0x00010109;

    /**
     * Each character kind has a native set and a conversion list; the arrays are used as given,
     * and an empty array means no conversions.
     */
    public int charNative;
    public int[] charConversion;
    public int wcharNative;
    public int[] wcharConversion;

    /** The code sets of this ORB. */
    public CodeSetComponentInfo()
    {
        // Defaults to ISO_8859_1 native with UTF_8 as the only char conversion, and UTF_16 native
        // for wchar with no conversions.
        this(ISO_8859_1, new int[] { UTF_8 }, UTF_16, new int[0]);
    }

    public CodeSetComponentInfo(int charNative, int[] charConversion, int wcharNative, int[] wcharConversion)
    {
        this.charNative = charNative;
        this.charConversion = charConversion;
        this.wcharNative = wcharNative;
        this.wcharConversion = wcharConversion;
    }

    /** The code sets chosen for a connection, sent as service context 1. */
    public static class CodeSetContext
    {
        public int char_data;
        public int wchar_data;

        public CodeSetContext(int charData, int wcharData)
        {
            char_data = charData;
            wchar_data = wcharData;
        }

        public void write(OutputStream out)
        {
            // Char set first, then wchar set, as two ulongs.
            out.write_ulong(char_data);
            out.write_ulong(wchar_data);
        }
    }

    private static boolean contains(int[] list, int value)
    {
        for (int i = 0; i < list.length; i++)
            if (list[i] == value)
                return true;
        return false;
    }

    /** The code set both sides can use, or 0. */
    private static int choose(int clientNative, int[] clientConv, int serverNative, int[] serverConv)
    {
        // Preference order is a shared native set, then the client's native if the server converts
        // to it, then the server's native if the client converts to it, then the first client
        // conversion set the server also lists. Example: client ISO_8859_1 with {UTF_8} against
        // server UTF_8 with {} fails the first two tests and returns UTF_8 at the third.
        if (clientNative == serverNative)
            return clientNative;
        if (contains(serverConv, clientNative))
            return clientNative;
        if (contains(clientConv, serverNative))
            return serverNative;
        for (int i = 0; i < clientConv.length; i++)
            if (contains(serverConv, clientConv[i]))
                return clientConv[i];
        return 0;
    }

    /** Chooses the transmission code sets with a server; null when there is no common one. */
    public CodeSetContext negotiate(CodeSetComponentInfo server)
    {
        // Only a missing char set makes negotiation return null; a wchar result of 0 is kept in
        // the context as it is.
        int c = choose(charNative, charConversion, server.charNative, server.charConversion);
        int w = choose(wcharNative, wcharConversion, server.wcharNative, server.wcharConversion);
        if (c == 0)
            return null;
        return new CodeSetContext(c, w);
    }

    private static int[] readList(InputStream in)
    {
        // The element count comes first on the wire and sizes the array.
        int[] list = new int[in.read_ulong()];
        for (int i = 0; i < list.length; i++)
            list[i] = in.read_ulong();
        return list;
    }

    public static CodeSetComponentInfo read(InputStream in)
    {
        int cn = in.read_ulong();
        int[] cc = readList(in);
        int wn = in.read_ulong();
        int[] wc = readList(in);
        return new CodeSetComponentInfo(cn, cc, wn, wc);
    }

    /**
     * Same layout that read expects: native id, list length, list entries, for char and then for
     * wchar.
     */
    public void write(OutputStream out)
    {
        out.write_ulong(charNative);
        out.write_ulong(charConversion.length);
        for (int i = 0; i < charConversion.length; i++)
            out.write_ulong(charConversion[i]);
        out.write_ulong(wcharNative);
        out.write_ulong(wcharConversion.length);
        for (int i = 0; i < wcharConversion.length; i++)
            out.write_ulong(wcharConversion[i]);
    }
}
