/*
 * Declares a Record with table-style access: a row count, a column index, flags, a root object, a
 * two-argument cell lookup, per-index names, labels, formats, units, descriptions, types, path-key
 * value types and values, and loaded, active, empty and set states.
 */
package com.bridelin.movilizer.client.data;

import com.bridelin.movilizer.client.list.PathKey;

public interface TableAccessor extends Record {
    Object getValueAt(int index);

    boolean isLoaded();

    String getNameOf(int index);

    boolean isActive();

    String getLabelOf(int index);

    int getFlags();

    Object getData(int index);

    String getFormat(int index);

    Object getObjectOf(int index);

    int getTypeOf(int index);

    int getColumnIndex();

    boolean isEmpty();

    String getUnit(int index);

    PathKey getValueType(int index);

    Object getRoot();

    String getDescription(int index);

    Object getCell(int p0, boolean p1);

    boolean isSet();

    int getRowCount();
}
