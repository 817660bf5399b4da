package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * A GIOP service context: an id and its encapsulated data.
 */
public abstract class ServiceContext
{
    public int context_id;
    public byte[] context_data;

    public ServiceContext(int id, byte[] data)
    {
        context_id = id;
        context_data = data;
    }

    public int getId()
    {
        return context_id;
    }

    public byte[] getContextData()
    {
        return context_data;
    }

    public static ServiceContext read(InputStream in)
    {
        int id = in.read_ulong();
        byte[] data = new byte[in.read_ulong()];
        in.read_octet_array(data, 0, data.length);
        return new com.ibm.rmi.ServiceContext(id, data);
    }

    public void write(OutputStream out)
    {
        out.write_ulong(context_id);
        out.write_ulong(context_data.length);
        out.write_octet_array(context_data, 0, context_data.length);
    }

    /** The context of the id in the list (which may be null), or null. */
    public static ServiceContext find(ServiceContext[] list, int id)
    {
        if (list != null) {
            for (int i = 0; i < list.length; i++)
                if (list[i].getId() == id)
                    return list[i];
        }
        return null;
    }

    /**
     * Puts the context into the list: in place of the one of its id when replace is true, at the
     * end when there is none. False when the list holds one of its id and replace is false.
     */
    public static boolean set(java.util.List list, ServiceContext sc, boolean replace)
    {
        for (int i = 0; i < list.size(); i++) {
            if (((ServiceContext) list.get(i)).getId() == sc.getId()) {
                if (!replace)
                    return false;
                list.set(i, sc);
                return true;
            }
        }
        list.add(sc);
        return true;
    }

    public static ServiceContext[] readList(InputStream in)
    {
        ServiceContext[] list = new ServiceContext[in.read_ulong()];
        for (int i = 0; i < list.length; i++)
            list[i] = read(in);
        return list;
    }

    public static void writeList(ServiceContext[] list, OutputStream out)
    {
        if (list == null) {
            out.write_ulong(0);
            return;
        }
        out.write_ulong(list.length);
        for (int i = 0; i < list.length; i++)
            list[i].write(out);
    }
}
