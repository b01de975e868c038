/*
 * Immutable row and column pair that identifies a table cell; equality and hashing go by both
 * values, so equal coordinates can stand in for each other as keys.
 */
package com.bridelin.movilizer.client.android.ui.table;

/**
 * Coordinate class for cell coordinate of table view
 */
public final class TableCellCoordinate {

    private int row;
    private int column;

    public TableCellCoordinate(final int row, final int column) {

        this.row    = row;
        this.column = column;
    }

    public final int getRow() {

        return this.row;
    }

    public final int getColumn() {

        return this.column;
    }

    @Override
    public final boolean equals(final Object obj) {

        // True only for another coordinate with the same row and column; null or any other type
        // gives false.
        return (obj != null && obj instanceof TableCellCoordinate ? ((((TableCellCoordinate)obj).row == this.row) && (((TableCellCoordinate)obj).column == this.column))  : false);
    }

    @Override
    public final int hashCode() {

        // For example, (1, 2) hashes to 33, but so does (0, 33); equals tells such pairs apart.
        return (31 * this.row + this.column);
    }

    @Override
    public final String toString() {

        return ("[" + this.row + ", " + this.column + "]");
    }
}
