/*
 * Sorted view over a MutableRecord that also tracks which rows a ScreenFilter currently selects.
 * The superclass supplies the sort order array and the comparator, which here is the ScreenFilter.
 * After any re-sort or new filter, filterVisible rebuilds the visible array from the comparator's
 * selected rows, so visible positions always follow the current sort order. Callers move between a
 * visible position and a row number with getVisibleIndex and indexOfVisible.
 */
package com.bridelin.movilizer.client.common;

import com.bridelin.movilizer.client.data.MutableRecord;
import com.bridelin.movilizer.client.search.ScreenFilter;
import com.bridelin.movilizer.client.sorting.SortedIndex;

public final class SelectionFilter extends SortedIndex {
    /**
     * Instance initializers run after the superclass constructor returns, so order is already
     * filled when this array is sized.
     */
    private int[] visible = new int[order.length];

    public SelectionFilter(MutableRecord data) {
        super(data, new ScreenFilter(data));


        // Before any filter is applied, every sorted row is visible, in sort order.
        for (int i = 0; i < order.length; i++) {
            visible[i] = order[i];
        }
    }

    // Keeps the selected rows, in the current sort order.
    private void filterVisible(int[] selection) {
        // The outer loop walks the sort order, so output follows it: order {3,1,2} with selection
        // {1,3} gives visible {3,1}. Cost is order length times selection length.
        visible = new int[selection.length];
        int pos = 0;
        for (int i = 0; i < order.length; i++) {
            for (int k = 0; k < selection.length; k++) {
                if (selection[k] == order[i]) {
                    visible[pos++] = selection[k];
                }
            }
        }
    }

    public final int getVisibleCount() {
        // Taken from the comparator, not from the length of the visible array.
        return comparator.getVisibleCount();
    }

    public final int getVisibleIndex(int index) {
        return visible[index];
    }

    @Override
    public final void setSortColumn(int colId, String[][] order, boolean desc) {
        // The sort order has changed, so the visible list is rebuilt to follow it.
        super.setSortColumn(colId, order, desc);
        filterVisible(comparator.getVisibleRows());
    }

    public final void applyFilter(String[] filter, String[][] data, boolean append) {
        // The visible list is rebuilt after every filter change; append is passed straight through
        // to the comparator.
        comparator.applyFilter(filter, data, append);
        filterVisible(comparator.getVisibleRows());
    }

    public final int indexOfVisible(int logic) {
        // Linear search that gives the first visible position holding that row, or -1 when it is
        // not visible.
        for (int i = 0; i < visible.length; i++) {
            if (visible[i] == logic) {
                return i;
            }
        }
        return -1;
    }

    public final String[] getLabels() {
        return comparator.getLabels();
    }

    @Override
    public final boolean isTiedWithPrevious(int pos) {
        return super.isTiedWithPrevious(pos);
    }

    @Override
    public final boolean isTiedWithNext(int pos) {
        return super.isTiedWithNext(pos);
    }

    public final boolean isSelected(int row) {
        return comparator.isRowEnabled(row);
    }
}
