/*
 * Keeps the named values of an argument list in insertion order in an ArrayList, so an item's
 * index is its position there and removing one shifts every later index down by one. add and
 * add_item give each new item a fresh Any from the ORB, while add_value keeps the Any it is given.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;

import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

/**
 * The argument list of a dynamic invocation, or the one a dynamic (DSI) servant gives its
 * ServerRequest: named values with their modes (ARG_IN, ARG_OUT, ARG_INOUT).
 */
public class NVListImpl extends NVList
{
    private final org.omg.CORBA.ORB orb;
    private final ArrayList items = new ArrayList();

    public NVListImpl(org.omg.CORBA.ORB orb)
    {
        this.orb = orb;
    }

    /** A named value of the list. */
    public static class Item extends NamedValue
    {
        private final String name;
        private final Any value;
        private final int flags;

        public Item(String name, Any value, int flags)
        {
            this.name = name;
            this.value = value;
            this.flags = flags;
        }

        public String name() { return name; }
        public Any value() { return value; }
        public int flags() { return flags; }
    }

    public int count()
    {
        return items.size();
    }

    public NamedValue add(int flags)
    {
        return add_value("", orb.create_any(), flags);
    }

    public NamedValue add_item(String name, int flags)
    {
        return add_value(name, orb.create_any(), flags);
    }

    public NamedValue add_value(String name, Any value, int flags)
    {
        NamedValue nv = new Item(name, value, flags);
        items.add(nv);
        return nv;
    }

    public NamedValue item(int index) throws Bounds
    {
        // Bounds, the checked CORBA exception, marks any index outside 0 to count()-1; with three
        // items, index 3 throws.
        if (index < 0 || index >= items.size())
            throw new Bounds();
        return (NamedValue) items.get(index);
    }

    public void remove(int index) throws Bounds
    {
        // Called only for its bounds check, so a bad index throws Bounds before the list changes.
        item(index);
        items.remove(index);
    }
}
