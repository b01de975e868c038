/*
 * Implements TextRecord with constant answers and no state: text and hint lookups add the
 * requested line number to a fixed prefix, getColumnCount reports 10, and every object lookup
 * returns null.
 */
package com.bridelin.movilizer.client.diagnostics.stubs;

import com.bridelin.movilizer.client.data.TextRecord;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;

/**
 * Stub model item returning fixed placeholder values.
 */
public final class StubListItem implements TextRecord
{
    @Override
    public Object getValue(final int zone)
    {
        return null;
    }

    @Override
    public String getText(final int line)
    {
        return "label" + line;
    }

    @Override
    public String getHint(final int line)
    {
        return "value" + line;
    }

    @Override
    public String getTitle()
    {
        return "title";
    }

    /**
     * Not valid, even though its title, header and texts are all non-null.
     */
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

    @Override
    public String getHeader()
    {
        return "text";
    }

    @Override
    public int getColumnCount()
    {
        return 10;
    }
}
