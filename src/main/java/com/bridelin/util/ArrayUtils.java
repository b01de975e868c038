package com.bridelin.util;

import com.bridelin.movilizer.client.sorting.QuickSorter;
import com.bridelin.movilizer.client.sorting.Sortable;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Null-safe helpers for byte arrays, enumerations, tables and vectors.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * @return true when data is null or has no bytes
     */
    public static boolean isEmpty(final byte[] data) {
        return data == null || data.length == 0;
    }

    /**
     * @return true when data holds at least one byte
     */
    public static boolean isNotEmpty(final byte[] data) {
        return !isEmpty(data);
    }

    /**
     * @return the length of data, 0 for null
     */
    public static int lengthOf(final byte[] data) {
        return data == null ? 0 : data.length;
    }

    /**
     * Joins the parts in order; a null part adds nothing.
     */
    public static byte[] concat(final byte[]... parts) {
        byte[] result = new byte[0];
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                final int start = result.length;
                result = Arrays.copyOf(result, start + parts[i].length);
                System.arraycopy(parts[i], 0, result, start, parts[i].length);
            }
        }
        return result;
    }

    /**
     * @return a copy of data with one byte appended (the way keys and IVs get their suffixes)
     */
    public static byte[] appendByte(final byte[] data, final byte suffix) {
        return concat(data, new byte[] { suffix });
    }

    /**
     * @return true when both are null or hold the same bytes
     */
    public static boolean equals(final byte[] a, final byte[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * Overwrites the bytes with zeros; null is ignored.
     */
    public static void wipe(final byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * Writes value big-endian into 8 bytes of dest from offset.
     */
    public static void putLong(final long value, final byte[] dest, final int offset) {
        for (int i = 0; i < 8; i++) {
            dest[offset + i] = (byte) (value >> (56 - 8 * i));
        }
    }

    /**
     * Writes value big-endian into 4 bytes of dest from offset.
     */
    public static void putInt(final int value, final byte[] dest, final int offset) {
        for (int i = 0; i < 4; i++) {
            dest[offset + i] = (byte) (value >> (24 - 8 * i));
        }
    }

    /**
     * @return an enumeration over a copy of the elements, safe while the source changes
     */
    public static Enumeration copyEnumeration(final Enumeration source) {
        final Vector copy = new Vector();
        while (source.hasMoreElements()) {
            copy.addElement(source.nextElement());
        }
        return copy.elements();
    }

    /**
     * @return the elements (all {@link Sortable}) in the order of their compareTo
     */
    public static Enumeration sortedEnumeration(final Enumeration source) {
        final Vector copy = new Vector();
        while (source.hasMoreElements()) {
            copy.addElement(source.nextElement());
        }
        final Sortable[] items = new Sortable[copy.size()];
        copy.copyInto(items);
        QuickSorter.sort(items);
        return new Vector(Arrays.asList(items)).elements();
    }

    /**
     * @return the table's keys (strings) sorted ascending, or descending when ascending is false
     */
    public static String[] sortKeys(final Hashtable table, final boolean ascending) {
        final String[] keys = new String[table.size()];
        int i = 0;
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            keys[i++] = (String) e.nextElement();
        }
        Arrays.sort(keys);
        if (!ascending) {
            for (int j = 0; j < keys.length / 2; j++) {
                final String key = keys[j];
                keys[j] = keys[keys.length - 1 - j];
                keys[keys.length - 1 - j] = key;
            }
        }
        return keys;
    }

    /**
     * @return a copy of the table in which nested tables are copied too
     */
    public static Hashtable deepCopy(final Hashtable table) {
        final Hashtable copy = new Hashtable();
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            final Object key = e.nextElement();
            final Object value = table.get(key);
            copy.put(key, value instanceof Hashtable ? deepCopy((Hashtable) value) : value);
        }
        return copy;
    }

    /**
     * Adds the elements of from that to does not hold yet.
     */
    public static void merge(final Vector from, final Vector to) {
        for (int i = 0; i < from.size(); i++) {
            if (!to.contains(from.elementAt(i))) {
                to.addElement(from.elementAt(i));
            }
        }
    }

    /**
     * Puts every entry of from into to.
     */
    public static void copyEntries(final Hashtable from, final Hashtable to) {
        to.putAll(from);
    }
}
