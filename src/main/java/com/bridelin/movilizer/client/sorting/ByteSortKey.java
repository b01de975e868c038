/*
 * Sort key pairing a row index with a byte value for QuickSorter: larger values sort first, and
 * equal values keep their index order.
 */
package com.bridelin.movilizer.client.sorting;

public final class ByteSortKey implements Sortable {
        private final int index;
        private final byte value;

        public ByteSortKey(final int index, final byte value) {
                this.index = index;
                this.value = value;
        }

        public final int getIndex() {
                return index;
        }

        public final int compareTo(final Object other) {
                int result = 0;
                final ByteSortKey target = (ByteSortKey) other;

                if (target.value != value) {
                        // Reversed subtraction gives descending order, e.g. value 3 against target
                        // 7 yields 4, so 3 sorts after 7; the byte range keeps the difference
                        // within plus or minus 255.
                        result = target.value - value;
                } else {
                        result = index - target.index;
                }
                return result;
        }

        public final String toString() {
                final StringBuffer buffer = new StringBuffer();
                buffer.append("Index: ");
                buffer.append(index);
                buffer.append(", value: ");
                buffer.append(value);
                return buffer.toString();
        }
}
