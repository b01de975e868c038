/*
 * Sort key for one table row that compares cell text as numbers or as text, depending on a
 * constraint code, in ascending or descending direction. SortedIndex creates one key per row and
 * QuickSorter orders them, after which index maps each sorted key back to its row.
 */
package com.bridelin.movilizer.client.sorting;

public final class StringSortKey implements Sortable {
        protected final int index;
        private String value;
        private final boolean descending;
        private int constraint;

        public StringSortKey(final int index, final String text, final boolean ascending, final int constraint) {
                super();
                this.index = index;
                this.value = text;
                this.descending = !ascending;
                // Both branches end with constraint & 0x7F, e.g. 133 is stored as 5 and selects
                // decimal comparison.
                if ((constraint & 0xFFFFFF80) == 0) {
                        this.constraint = constraint;
                } else {
                        this.constraint = constraint & 0x7F;
                }
        }

        public final int compareTo(final Object other) {
                int result = 0;
                // Only this key's constraint and direction are used; the target's are ignored.
                final StringSortKey target = (StringSortKey) other;

                if (this.value == null) {
                        // Null values sort after non-null ones in ascending order and before them
                        // in descending order; the sign is set here directly rather than negated
                        // below.
                        if (target == null || target.value == null) {
                                result = 0;
                        } else {
                                result = descending ? -1 : 1;
                        }
                } else {
                        if (target != null && target.value != null) {
                                // integer comparison
                                if (constraint == 2) {
                                        try {
                                                final int number = Integer.parseInt(value);
                                                final int tvNumber = Integer.parseInt(target.value);
                                                result = number < tvNumber ? -1 : (number > tvNumber ? 1 : 0);
                                        } catch (final NumberFormatException e) {
                                                result = value.compareTo(target.value);
                                        }
                                // decimal comparison
                                } else if (constraint == 5) {
                                        // Constraint 5 does the same with float values.
                                        try {
                                                final float number = Float.parseFloat(value);
                                                final float tvNumber = Float.parseFloat(target.value);
                                                if (number < tvNumber)
                                                        result = -1;
                                                else if (number > tvNumber)
                                                        result = 1;
                                                else
                                                        result = 0;
                                        } catch (final NumberFormatException e) {
                                                result = value.compareTo(target.value);
                                        }
                                } else {
                                        // Any other constraint uses String.compareTo, which is
                                        // case-sensitive.
                                        result = value.compareTo(target.value);
                                }

                                // Descending order is applied by negating a non-zero result.
                                if (result != 0 && descending) {
                                        result = -result;
                                }
                        } else
                                result = descending ? 1 : -1;
                }
                return result;
        }

        public final String toString() {
                final StringBuffer buffer = new StringBuffer();
                buffer.append("Index: ");
                buffer.append(index);
                buffer.append(", value: ");
                buffer.append(value);
                buffer.append(", constraint: ");
                buffer.append(constraint);
                buffer.append(", sorting: ");
                buffer.append(descending ? "descending" : "ascending");
                return buffer.toString();
        }
}
