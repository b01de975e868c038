/*
 * Implements KeyedRecord with constant answers and no fields; nothing a caller does changes later
 * results. Index lookups either ignore the index (bytes 0, kind 1, numbers 0, texts and objects
 * null) or compute from it (item text, a short code and an even-number grant test), and getLength
 * reports 10 entries.
 */
package com.bridelin.movilizer.client.diagnostics.stubs;

import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.KeyedRecord;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.list.PathKey;
import com.bridelin.movilizer.client.list.PreparedMenuHierarchy;

/**
 * Stub model item returning fixed placeholder values.
 */
public final class StubMenuEntry implements KeyedRecord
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
     * BytePair.DEFAULT for every index.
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
     * Timestamp 1, where the table stub reports 0.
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
        // Kind 4; getKindAt gives 1 for every index, whatever getKind is.
        return (byte) 4;
    }

    @Override
    public byte getKindAt(final int index)
    {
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

    @Override
    public boolean isClosed()
    {
        return false;
    }

    @Override
    public int getNumberAt(final int index)
    {
        return 0;
    }

    @Override
    public boolean isFilterable()
    {
        // Reports filterable, unlike the select and table stubs, which report not filterable.
        return true;
    }

    /**
     * Id 7 gives "item7"; negative ids keep their sign, as in "item-1".
     */
    @Override
    public String getStringAt(final int id)
    {
        return "item" + id;
    }

    /**
     * Ten entries, while getIntAt and isEnabledAt answer 0 and false for any id, in or out of that
     * range.
     */
    @Override
    public int getLength()
    {
        return 10;
    }

    @Override
    public int getIntAt(final int id)
    {
        return 0;
    }

    @Override
    public boolean isEnabledAt(final int id)
    {
        return false;
    }

    /**
     * Id 5 gives 15. The cast to short wraps once id + 10 passes 32767, so id 32758 gives -32768.
     */
    @Override
    public short getShortOf(final int id)
    {
        return (short) (id + 10);
    }

    /**
     * Grants even kinds only: 2 and 0 give true, 3 gives false. Java's % keeps the sign, so -4
     * gives true and -3 gives -1, hence false.
     */
    @Override
    public boolean isGranted(final int rightKind)
    {
        return rightKind % 2 == 0;
    }

    @Override
    public byte getModeA()
    {
        return (byte) 0;
    }

    @Override
    public byte getModeB()
    {
        return (byte) 0;
    }

    /**
     * Null for any entry, as getObjectAt is, even though getStringAt returns text for the same
     * index.
     */
    @Override
    public String getTextOf(int entryIndex)
    {
        return null;
    }

    @Override
    public Object getObjectAt(int entryIndex)
    {
        return null;
    }

}
