/*
 * Gives the value input stream the java.io.ObjectInputStream face that a class's readObject method
 * sees. It is built with the protected no-argument constructor, which puts ObjectInputStream in
 * subclass mode, so readFields has to be supplied here. A subclass reads the current class's
 * fields into a name-to-value map through readClassFields. readFields wraps that map in a GetField
 * whose typed getters look values up by name.
 */
package com.ibm.rmi.io;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * The java.io.ObjectInputStream face of the value input stream. It runs in subclass mode, so it
 * supplies readFields itself, over the field values that the subclass reads off the wire.
 */
public abstract class InputStreamHook extends ObjectInputStream {

    public InputStreamHook() throws IOException {
        super();
    }

    /** Reads the serializable fields of the current class, by name. */
    protected abstract HashMap readClassFields() throws IOException, ClassNotFoundException;

    /**
     * Each call builds a new map through readClassFields; the returned GetField only consults that
     * map and does not read the stream again.
     */
    public ObjectInputStream.GetField readFields() throws IOException, ClassNotFoundException {
        return new HookGetFields(readClassFields());
    }

    private static final class HookGetFields extends ObjectInputStream.GetField {
        private final HashMap fields;

        HookGetFields(HashMap fields) {
            this.fields = fields;
        }

        public java.io.ObjectStreamClass getObjectStreamClass() {
            return null;
        }

        /**
         * Only a name absent from the map counts as defaulted; a name mapped to null is present,
         * so get returns null and not the caller's default.
         */
        public boolean defaulted(String name) {
            return !fields.containsKey(name);
        }

        /**
         * The primitive getters box the default, go through the Object getter and unbox the
         * result. A stored value of another wrapper type, such as an Integer asked for as a long,
         * fails the cast with ClassCastException.
         */
        public boolean get(String name, boolean val) {
            return ((Boolean) get(name, Boolean.valueOf(val))).booleanValue();
        }

        public byte get(String name, byte val) {
            return ((Byte) get(name, Byte.valueOf(val))).byteValue();
        }

        public char get(String name, char val) {
            return ((Character) get(name, Character.valueOf(val))).charValue();
        }

        public short get(String name, short val) {
            return ((Short) get(name, Short.valueOf(val))).shortValue();
        }

        public int get(String name, int val) {
            return ((Integer) get(name, Integer.valueOf(val))).intValue();
        }

        public long get(String name, long val) {
            return ((Long) get(name, Long.valueOf(val))).longValue();
        }

        public float get(String name, float val) {
            return ((Float) get(name, Float.valueOf(val))).floatValue();
        }

        public double get(String name, double val) {
            return ((Double) get(name, Double.valueOf(val))).doubleValue();
        }

        public Object get(String name, Object val) {
            return fields.containsKey(name) ? fields.get(name) : val;
        }
    }
}
