/*
 * Maintains order, a permutation of the table's row indices sorted by a single column, and answers
 * neighbour queries over that sorted order. Each row is wrapped in a StringSortKey carrying the
 * cell text, the column's ascending flag and the cell's getDiffAt value. The keys are sorted with
 * QuickSorter, and their indices are copied into order. setSortColumn selects a column and flips
 * its direction before rebuilding. lastTiedIndex and firstTiedIndex then walk order, skipping rows
 * the ScreenFilter reports as disabled.
 */
package com.bridelin.movilizer.client.sorting;

import com.bridelin.movilizer.client.data.MutableRecord;
import com.bridelin.movilizer.client.layout.grid.PositionException;
import com.bridelin.movilizer.client.search.ScreenFilter;

public class SortedIndex {
        
        private final MutableRecord table;
        /**
         * order[k] is the table row shown at sorted position k.
         */
        protected int[] order;
        /**
         * At most one entry is true after setSortColumn; rebuildIndex uses the first true one.
         */
        private boolean[] sortColumns;
        private boolean[] ascending;
        protected final ScreenFilter comparator;

        public SortedIndex(final MutableRecord table, final ScreenFilter comparator) {
                super();
                final int width = table.getWidth();
                this.table = table;
                sortColumns = new boolean[width];
                ascending = new boolean[width];
                // Sized from the height at construction; rebuildIndex resizes it to the current
                // height and fills one slot per row.
                order = new int[table.getHeight()];
                this.comparator = comparator;

                for (int i = 0; i < width; i++) {
                        // The initial sort column is the one whose index equals table.getDepth();
                        // if none matches, order stays the identity.
                        sortColumns[i] = table.getDepth() == i;
                        // Flagged columns start in descending order.
                        ascending[i] = !table.isFlaggedAt(i);
                }
                rebuildIndex(null, false);
        }

        private static StringSortKey createKey(final int index, final String text, final boolean ascending, final int constraint) {
                return new StringSortKey(index, text, ascending, constraint);
        }

        private void rebuildIndex(final String[][] localizedText, final boolean includeHeader) {
                // Resizes order for rows added or removed since the last build.
                if (order.length != table.getHeight()) {
                        order = new int[table.getHeight()];
                }
                int sortColumn = -1;

                for (int i = 0; i < sortColumns.length; i++) {
                        if (sortColumns[i]) {
                                sortColumn = i;
                                break;
                        }
                }

                if (sortColumn != -1) {
                        final StringSortKey[] sortKeys = new StringSortKey[table.getHeight()];
                        for (int i = 0; i < table.getHeight(); i++) {
                                try {
                                        final int constraint = table.getDiffAt(i, sortColumn);
                                        String value = null;
                                        // When includeHeader is true, the caller-supplied
                                        // localizedText must have a row for every table row and
                                        // must cover sortColumn.
                                        if (includeHeader) {
                                                value = localizedText[i][sortColumn];
                                        } else {
                                                value = table.getRangeText(i, sortColumn);
                                        }
                                        sortKeys[i] = createKey(i, value, ascending[sortColumn], constraint);
                                } catch (final PositionException e) {
                                        // A row whose cell cannot be read sorts as a null value,
                                        // which StringSortKey places last in ascending order and
                                        // first in descending order.
                                        sortKeys[i] = createKey(i, null, ascending[sortColumn], 0);
                                }
                        }

                        QuickSorter.sort(sortKeys);

                        for (int i = 0; i < sortKeys.length; i++) {
                                order[i] = sortKeys[i] != null ? sortKeys[i].index : i;
                        }
                } else {
                        for (int i = 0; i < table.getHeight(); i++) {
                                order[i] = i;
                        }
                }
        }

        public void setSortColumn(final int index, final String[][] translations, final boolean includeHeader) {
                for (int i = 0; i < sortColumns.length; i++) {
                        if (i != index) {
                                sortColumns[i] = false;
                        } else {
                                sortColumns[i] = true;
                                // Re-selecting the current column reverses its direction;
                                // selecting another column flips that column's own stored
                                // direction.
                                ascending[i] = !ascending[i];
                        }
                }
                rebuildIndex(translations, includeHeader);
        }

        public boolean isTiedWithPrevious(final int row) {
                // True when some enabled row precedes row in sorted order.
                return firstTiedIndex(row) != row;
        }

        public boolean isTiedWithNext(final int row) {
                return lastTiedIndex(row) != row;
        }

        /**
         * Returns the row at the next sorted position after row, skipping a run of disabled rows.
         * It returns row itself if row is last, if every following row is disabled, or if row is
         * not in order. E.g. with order [4,2,7,1] and row 7 disabled, lastTiedIndex(2) gives 1.
         */
        public final int lastTiedIndex(final int row) {
                int index = row;
                lastTiedIndex: for (int i = 0; i < order.length; i++) {
                        if (order[i] == row) {
                                // skip following rows that are not enabled
                                for (int j = i; j < order.length - 1; j++) {
                                        if (!comparator.isRowEnabled(order[j + 1]))
                                                i = j + 1;
                                        else
                                                break;
                                }
                                if (i < order.length - 1) {
                                        index = order[i + 1];
                                }
                                break lastTiedIndex;
                        }
                }
                return index;
        }

        /**
         * Mirror of lastTiedIndex toward earlier positions, e.g. with order [4,2,7,1] and row 2
         * disabled, firstTiedIndex(7) gives 4.
         */
        public final int firstTiedIndex(final int row) {
                int index = row;
                for (int i = 0; i < order.length; i++) {
                        if (order[i] == row) {
                                // skip preceding rows that are not enabled
                                for (int j = i; j > 0; j--) {
                                        if (!comparator.isRowEnabled(order[j - 1]))
                                                i = j - 1;
                                        else
                                                break;
                                }
                                if (i > 0) {
                                        index = order[i - 1];
                                }
                                break;
                        }
                }
                return index;
        }
}
