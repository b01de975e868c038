/*
 * Implements TaggedRecord with constant answers and no fields. Layout bytes and flags are zero or
 * false, the record reports complete and active but not enabled, read-only or valid, and getKind
 * is 3. Index lookups ignore their argument: byte pairs give BytePair.DEFAULT, bytes give 0 and
 * values null.
 */
package com.bridelin.movilizer.client.diagnostics.stubs;

import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.TaggedRecord;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.list.PathKey;
import com.bridelin.movilizer.client.list.PreparedMenuHierarchy;

/**
 * Stub model item returning fixed placeholder values.
 */
public final class StubPropertyItem implements TaggedRecord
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
     * Ignores the index and returns BytePair.DEFAULT.
     */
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

    /**
     * Timestamp 1, the same as the menu, select and text stubs.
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

    /**
     * Zero for any index, like getByteAt on the sibling stubs.
     */
    @Override
    public byte getByteAtIndex(final int index)
    {
        return 0;
    }

    /**
     * Kind 3; the sibling stubs here return 9, 4, 5 and 0.
     */
    @Override
    public byte getKind()
    {
        return (byte) 3;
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

    /**
     * "valuetext" from getLabel, while getLabelText returns "qtext".
     */
    @Override
    public String getLabel()
    {
        return "valuetext";
    }

    @Override
    public boolean isActive()
    {
        return true;
    }

    /**
     * Both getColumnTypes and getSortOrder give null, not empty values, so callers must check
     * before use.
     */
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
}
