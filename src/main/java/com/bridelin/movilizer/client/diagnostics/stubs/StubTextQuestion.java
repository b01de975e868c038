/*
 * Implements IndexedRecord with constant answers and no fields: title "title", text "text", index
 * 10, labels built from the index, and null for raw data, values and every object lookup.
 */
package com.bridelin.movilizer.client.diagnostics.stubs;

import com.bridelin.movilizer.client.data.IndexedRecord;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;

/**
 * Stub model item returning fixed placeholder values.
 */
public final class StubTextQuestion implements IndexedRecord
{
    @Override
    public Object getRaw()
    {
        return null;
    }

    @Override
    public String getTitle()
    {
        return "title";
    }

    @Override
    public boolean isValid()
    {
        return false;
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
     * Index 10 on every call, not tied to any argument.
     */
    @Override
    public int getIndex()
    {
        return 10;
    }

    @Override
    public Object getValue(final int pos)
    {
        return null;
    }

    @Override
    public String getText()
    {
        return "text";
    }

    /**
     * Index 4 gives "text4"; the number always follows, so no label equals getText's plain "text".
     */
    @Override
    public String getLabel(final int index)
    {
        return "text" + index;
    }
}
