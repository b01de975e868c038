package com.bridelin.movilizer.client.android.ui.table;

/**
 * Interface for data model of table view
 */
public interface TableDataModel {

    /**
     * Returns screen values of table view as a two dimensional array.
     */
    String[][] getScreenValues();
    /**
     * Single-cell access; every accessor takes the row first, then the column.
     */
    String     getScreenValue(int row, int column);
    void       setScreenValue(int row, int column, String value);
}
