/*
 * Implements TableAccessor with constant answers and no fields. Row lookups for labels, names and
 * values derive their result from the row number, type lookups echo the row, and getRowCount
 * reports 13 rows; units, descriptions, formats, cells and other objects are always null.
 */
package com.bridelin.movilizer.client.diagnostics.stubs;

import com.bridelin.movilizer.client.data.TableAccessor;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.list.PathKey;

/**
 * Menu list stub returning fixed placeholder values.
 */
public final class StubMenuItem implements TableAccessor
{
    @Override
    public Object getValue(final int cell)
    {
        return null;
    }

    /**
     * Null whether cached is true or false.
     */
    @Override
    public Object getCell(final int column, final boolean cached)
    {
        return null;
    }

    /**
     * Row 4 gives "text4"; getNameOf gives "menu item text4", with no space before the number.
     */
    @Override
    public String getLabelOf(final int row)
    {
        return "text" + row;
    }

    @Override
    public String getUnit(final int row)
    {
        return null;
    }

    @Override
    public Object getObjectOf(final int elementRef)
    {
        return null;
    }

    @Override
    public String getNameOf(final int row)
    {
        return "menu item text" + row;
    }

    /**
     * Boxes the row as a new Long on each call: row 4 gives a Long holding 4, and two calls never
     * return the same instance.
     */
    @Override
    public Object getValueAt(final int row)
    {
        return new Long(row);
    }

    @Override
    public String getDescription(final int row)
    {
        return null;
    }

    /**
     * Returns the row index itself, so row 6 reports type 6.
     */
    @Override
    public int getTypeOf(final int rowIndex)
    {
        return rowIndex;
    }

    @Override
    public String getFormat(final int row)
    {
        return null;
    }

    @Override
    public Object getData(final int elementRef)
    {
        return null;
    }

    @Override
    public Theme getKey()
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
    public PathKey getValueType(final int row)
    {
        return null;
    }

    @Override
    public Object getRoot()
    {
        return null;
    }

    /**
     * Column index 20, independent of getRowCount's 13.
     */
    @Override
    public int getColumnIndex()
    {
        return 20;
    }

    @Override
    public boolean isSet()
    {
        return false;
    }

    @Override
    public int getFlags()
    {
        return 0;
    }

    @Override
    public boolean isActive()
    {
        return false;
    }

    /**
     * Neither empty nor loaded nor set, and isActive is false.
     */
    @Override
    public boolean isEmpty()
    {
        return false;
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
    public boolean isLoaded()
    {
        return false;
    }

    @Override
    public int getRowCount()
    {
        return 13;
    }
}
