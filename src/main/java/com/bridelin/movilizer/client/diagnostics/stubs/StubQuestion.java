/*
 * Implements NamedRecord with constant answers and no fields: getTitle gives "title", getName
 * gives "text", the record is never valid, and every object lookup, including getSelection,
 * returns null.
 */
package com.bridelin.movilizer.client.diagnostics.stubs;

import com.bridelin.movilizer.client.data.NamedRecord;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;

/**
 * Stub model item returning fixed placeholder values.
 */
public final class StubQuestion implements NamedRecord
{
    /**
     * Null whatever typeIndex is passed.
     */
    @Override
    public Object getValue(final int typeIndex)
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
     * No selection is ever reported, so callers always see null here.
     */
    @Override
    public Object getSelection()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return "text";
    }
}
