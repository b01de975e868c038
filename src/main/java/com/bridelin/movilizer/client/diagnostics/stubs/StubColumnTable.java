/*
 * Implements MutableRecord with fixed answers and no fields, so every call gives the same result
 * and nothing a caller does changes it. Size methods report a 5 by 5 grid, with getIndices listing
 * 0 to 4 and getLength 10, while getColumnCount is 0 and hasColumn is false. Per-cell text methods
 * build strings from the row and column they are given, object and array lookups give null or
 * empty arrays, and the two mutators do nothing.
 */
package com.bridelin.movilizer.client.diagnostics.stubs;

import com.bridelin.movilizer.client.model.AnswerItem;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.MutableRecord;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.list.PathKey;
import com.bridelin.movilizer.client.list.PreparedMenuHierarchy;

/**
 * Stub table model item with a fixed 5x5 layout and placeholder values.
 */
public final class StubColumnTable implements MutableRecord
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
     * Reports complete and, through isActive, active, while isEnabled, isReadOnly and isValid are
     * all false.
     */
    @Override
    public boolean isComplete()
    {
        return true;
    }

    @Override
    public long getTimestamp()
    {
        return 0;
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

    /**
     * Capitalised "Title", where the other record stubs in this package return "title".
     */
    @Override
    public String getTitle()
    {
        return "Title";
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
     * Kind 9 separates this record from its siblings here, which return 4, 3, 5 and 0 from
     * getKind.
     */
    @Override
    public byte getKind()
    {
        return (byte) 9;
    }

    @Override
    public String getLabelText()
    {
        return "Question text";
    }

    @Override
    public boolean isValid()
    {
        return false;
    }

    /**
     * Null for any item index, so callers get no value object.
     */
    @Override
    public Object getValue(final int itemIndex)
    {
        return null;
    }

    @Override
    public boolean isActive()
    {
        return true;
    }

    /**
     * Null rather than an empty array; a caller that iterates the result must check for null
     * first.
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

    @Override
    public boolean isClosed()
    {
        return false;
    }

    @Override
    public int getNumberAt(final int itemIndex)
    {
        return 0;
    }

    @Override
    public boolean isFilterable()
    {
        return false;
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
    public int getOffset()
    {
        return 0;
    }

    /**
     * Ten entries by length, though getIndices lists only five.
     */
    @Override
    public int getLength()
    {
        return 10;
    }

    @Override
    public String getHeaderAt(final int colIndex)
    {
        // "ColumnH" plus the column: column 2 gives "ColumnH2". getQualifier returns "dummy" for
        // every column.
        return "ColumnH" + colIndex;
    }

    @Override
    public String getQualifier(final int colIndex)
    {
        return "dummy";
    }

    /**
     * Height and width of 5 match the five entries getIndices returns.
     */
    @Override
    public int getHeight()
    {
        return 5;
    }

    @Override
    public int getWidth()
    {
        return 5;
    }

    @Override
    public int getIntAt(final int rowIndex)
    {
        return 0;
    }

    /**
     * A new zero-length array on each call, so callers can loop over it without a null check.
     */
    @Override
    public AnswerItem[] getRanges(final int rowIndex)
    {
        return new AnswerItem[0];
    }

    @Override
    public boolean isFlaggedAt(final int rowIndex)
    {
        return false;
    }

    @Override
    public boolean isEnabledAt(final int rowIndex)
    {
        return false;
    }

    /**
     * Depth -1, a negative value, unlike the zero or positive counts the other size methods give.
     */
    @Override
    public int getDepth()
    {
        return -1;
    }

    /**
     * Built anew on each call, so a caller that edits the returned array does not change what the
     * next call returns.
     */
    @Override
    public int[] getIndices()
    {
        return new int[]{0, 1, 2, 3, 4};
    }

    @Override
    public int getDiffAt(final int row, final int col)
    {
        return 0;
    }

    /**
     * Does nothing; after clearAt or resetAt every getter still returns the same fixed value.
     */
    @Override
    public void clearAt(final int index)
    {
    }

    @Override
    public void resetAt(final int index)
    {
    }

    @Override
    public byte getColumnSizeType(final int typeIndex)
    {
        return (byte) 1;
    }

    @Override
    public byte getLabelAlignment(final int padSelect)
    {
        return (byte) 0;
    }

    @Override
    public byte getValueAlignment(final int row)
    {
        return (byte) 0;
    }

    @Override
    public byte getColType(final int ignored)
    {
        return (byte) 0;
    }

    @Override
    public boolean isMarked(final int itemIndex)
    {
        // Every item reports marked, while isFlaggedAt and isEnabledAt are false.
        return true;
    }

    @Override
    public byte getColPriority(final int idx)
    {
        return (byte) 0;
    }

    /**
     * The same "Dummy" for any index, unlike the pair methods below, which put the row and column
     * in their text.
     */
    @Override
    public String getStringAt(final int ignored)
    {
        return "Dummy";
    }

    @Override
    public String getTextOf(final int entryIndex)
    {
        return null;
    }

    @Override
    public byte getColWidth(final int idx)
    {
        return (byte) 0;
    }

    @Override
    public AnswerItem[] getSubRanges(final int index, final int partIndex)
    {
        return new AnswerItem[0];
    }

    @Override
    public short getShortOf(final int row)
    {
        return (short) 0;
    }

    @Override
    public byte getCodeAtPair(final int row, final int index)
    {
        // Code 1 for every row and index, the same constant as getColumnSizeType.
        return (byte) 1;
    }

    /**
     * BytePair.DEFAULT for every cell, as getZone and getZoneAt also return.
     */
    @Override
    public BytePair getHolderAt(final int row, final int col)
    {
        return BytePair.DEFAULT;
    }

    @Override
    public boolean isBetween(final int row, final int col)
    {
        return false;
    }

    /**
     * Row 2, column 3 gives "text2_3"; the underscore keeps row 1, column 23 ("text1_23") apart
     * from row 12, column 3 ("text12_3").
     */
    @Override
    public String getPairText(final int row, final int col)
    {
        return "text" + row + "_" + col;
    }

    /**
     * Row 2, column 3 gives 23. Codes are unique only while col stays within 0 to 9, since row 1,
     * column 13 also gives 23, and the cast to short wraps results above 32767.
     */
    @Override
    public short getShortPair(final int row, final int col)
    {
        return (short) (row * 10 + col);
    }

    @Override
    public boolean isPairValid(final int row, final int col)
    {
        return false;
    }

    /**
     * Same pattern as getPairText with the prefix "val": row 0, column 4 gives "val0_4".
     */
    @Override
    public String getRangeText(final int row, final int col)
    {
        return "val" + row + "_" + col;
    }

    /**
     * Row 3, column 1 gives "clientkey3_1".
     */
    @Override
    public String getPairLabel(final int row, final int col)
    {
        return "clientkey" + row + "_" + col;
    }

    @Override
    public int getPairIndex(final int index, final int part)
    {
        return 0;
    }

    @Override
    public byte getEdgeAt(final int row, final int col)
    {
        return 0;
    }

    @Override
    public byte getFlagAt(final int row, final int col)
    {
        return 0;
    }

    /**
     * Null for every row and column.
     */
    @Override
    public Object getObjectAt(final int row, final int col)
    {
        return null;
    }

    @Override
    public BytePair getZone(final int row)
    {
        return BytePair.DEFAULT;
    }

    @Override
    public BytePair getZoneAt(final int row, final int col)
    {
        return BytePair.DEFAULT;
    }
}
