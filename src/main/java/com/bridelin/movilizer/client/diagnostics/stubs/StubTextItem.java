/*
 * Implements IndexedValues with constant answers and no fields. It reports kind 0, 10 entries by
 * length, and texts built from the index, while numbers and bytes are 0, byte pairs are
 * BytePair.DEFAULT and values, objects, column types and sort order are null. The record is
 * complete and active but not enabled, read-only or valid.
 */
package com.bridelin.movilizer.client.diagnostics.stubs;

import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.IndexedValues;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.list.PathKey;
import com.bridelin.movilizer.client.list.PreparedMenuHierarchy;

/**
 * Stub model item returning fixed placeholder values.
 */
public final class StubTextItem implements IndexedValues
{
    @Override
    public int getColumnCount()
    {
        return 0;
    }

    @Override
    public boolean hasColumn(final int index)
    {
        return false;
    }

    @Override
    public byte getLayoutX()
    {
        return (byte) 0;
    }

    @Override
    public byte getLayoutY()
    {
        return (byte) 0;
    }

    @Override
    public byte getDispVariant()
    {
        return (byte) 0;
    }

    @Override
    public byte getDispMode()
    {
        return (byte) 0;
    }

    @Override
    public boolean isDispBit()
    {
        return false;
    }

    /**
     * BytePair.DEFAULT for any index.
     */
    @Override
    public BytePair getPart(final int index)
    {
        return BytePair.DEFAULT;
    }

    @Override
    public boolean isComplete()
    {
        return true;
    }

    /**
     * Timestamp 1, unlike the 0 of the table stub.
     */
    @Override
    public long getTimestamp()
    {
        return 1L;
    }

    @Override
    public boolean isEnabled()
    {
        return false;
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    public String getTitle()
    {
        return "title";
    }

    @Override
    public Theme getKey()
    {
        return null;
    }

    @Override
    public PropertyAccessor getSpec()
    {
        return null;
    }

    @Override
    public Object getExtra()
    {
        return null;
    }

    @Override
    public byte getByteAt(final int index)
    {
        return 0;
    }

    @Override
    public byte getKind()
    {
        // Kind 0, the lowest among the record stubs here, which also use 3, 4, 5 and 9.
        return (byte) 0;
    }

    @Override
    public byte getKindAt(final int index)
    {
        // 1 for every index, independent of getKind.
        return (byte) 1;
    }

    @Override
    public String getLabelText()
    {
        return "qtext";
    }

    @Override
    public boolean isValid()
    {
        return false;
    }

    @Override
    public Object getValue(final int index)
    {
        return null;
    }

    @Override
    public boolean isActive()
    {
        return true;
    }

    @Override
    public PathKey[] getColumnTypes()
    {
        return null;
    }

    @Override
    public PreparedMenuHierarchy getSortOrder()
    {
        return null;
    }

    /**
     * Ten entries; getStringAt, getNumberAt and getObjectAt accept any index, including ones past
     * this length.
     */
    @Override
    public int getLength()
    {
        return 10;
    }

    @Override
    public int getNumberAt(final int index)
    {
        return 0;
    }

    /**
     * Index 0 gives "text0" and index 9, the last within getLength, gives "text9".
     */
    @Override
    public String getStringAt(final int index)
    {
        return "text" + index;
    }

    /**
     * Null for any id.
     */
    @Override
    public Object getObjectAt(final int id)
    {
        return null;
    }
}
