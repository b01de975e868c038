/*
 * Implements MultiRecord with constant answers and no fields, so its results never change between
 * calls. It reports kind 5, complete and active, not enabled, read-only, valid, closed or
 * filterable, and 10 entries by length. Text lookups add the index to a fixed prefix; other index
 * lookups ignore their argument and give 0, false, null, BytePair.DEFAULT or a new empty array.
 */
package com.bridelin.movilizer.client.diagnostics.stubs;

import com.bridelin.movilizer.client.model.AnswerItem;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.MultiRecord;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.list.PathKey;
import com.bridelin.movilizer.client.list.PreparedMenuHierarchy;

/**
 * Stub model item returning fixed placeholder values.
 */
public final class StubSelectItem implements MultiRecord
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
     * getPart and getBytePair both give BytePair.DEFAULT for any index.
     */
    @Override
    public BytePair getPart(final int index)
    {
        return BytePair.DEFAULT;
    }

    @Override
    public BytePair getBytePair(final int index)
    {
        return BytePair.DEFAULT;
    }

    @Override
    public boolean isComplete()
    {
        return true;
    }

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
        // Kind 5; getKindAt gives 0 for every index, where the menu and text stubs give 1.
        return (byte) 5;
    }

    @Override
    public byte getKindAt(final int index)
    {
        return (byte) 0;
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
    public String getHint(final int line)
    {
        return "val" + line;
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
        return false;
    }

    @Override
    public String getStringAt(final int index)
    {
        return "text" + index;
    }

    /**
     * Ten entries, though getIntAt and isEnabledAt give 0 and false for every index, in range or
     * not.
     */
    @Override
    public int getLength()
    {
        return 10;
    }

    /**
     * Drops the flag: after setFlag(i, true), isFlagSet(i) still returns false.
     */
    @Override
    public void setFlag(final byte index, final boolean flag)
    {
    }

    @Override
    public boolean isFlagSet(final byte index)
    {
        return false;
    }

    @Override
    public int getIntAt(final int index)
    {
        return 0;
    }

    @Override
    public boolean isEnabledAt(final int index)
    {
        return false;
    }

    /**
     * A new zero-length array on every call, never null, unlike getColumnTypes.
     */
    @Override
    public AnswerItem[] getParts(final int lineIndex)
    {
        return new AnswerItem[0];
    }

    /**
     * Priority -1 for any item, the only negative byte this record returns.
     */
    @Override
    public byte getPriority(final int itemIndex)
    {
        return (byte) -1;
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

    @Override
    public byte getByteAtIndex(final int index)
    {
        return (byte) 0;
    }

    /**
     * Short 0 for every record index.
     */
    @Override
    public short getShortOf(final int recordIndex)
    {
        return (short) 0;
    }

    /**
     * Null for any entry, though getStringAt gives text for the same index.
     */
    @Override
    public String getTextOf(final int entryIndex)
    {
        return null;
    }

    /**
     * A new empty int array for any selector, so loops over it run zero times.
     */
    @Override
    public int[] getIntsFor(final byte selectorIndex)
    {
        return new int[0];
    }

    @Override
    public Object getObjectAt(int id)
    {
        return null;
    }

}
