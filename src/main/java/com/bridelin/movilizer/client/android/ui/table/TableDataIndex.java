/*
 * Immutable pair of a data index and a list position; only the data index has a getter, and the
 * position is used only in toString.
 */
package com.bridelin.movilizer.client.android.ui.table;

/**
 * Data index and position of a table entry
 */
public final class TableDataIndex {

    private final int dataIdx;
    private final int position;

    public TableDataIndex(final int dataIdx, final int position) {

        this.dataIdx  = dataIdx;
        this.position = position;
    }

    public final int getDataIdx() {

        return this.dataIdx;
    }

    @Override
    public final String toString() {

        return ("DataIdx:" + this.dataIdx + " Position:" + this.position);
    }
}
