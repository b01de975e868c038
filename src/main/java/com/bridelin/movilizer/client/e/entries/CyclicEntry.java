/*
 * Entry that steps through a fixed list of int values, showing the current one with an optional
 * unit. nextValue only computes the following value and leaves current unchanged; subclasses can
 * read values and current directly.
 */
package com.bridelin.movilizer.client.e.entries;

import com.bridelin.util.StringUtils;

public class CyclicEntry extends Entry {
    private final String unit;
    protected final int[] values;

    protected int current;

    public CyclicEntry(int id, String label, int[] values, int current, String unit) {
        super(id, label);
        this.values = values;
        this.current = current;
        this.unit = unit;
    }

    /**
     * Copies the boxed values into a new int array, unboxing each element.
     */
    public CyclicEntry(int id, String label, Integer[] values, int current, String unit) {
        super(id, label);
        this.current = current;
        this.unit = unit;

        int size = values.length;
        this.values = new int[size];
        for (int i = 0; i < size; i++) {
            this.values[i] = values[i].intValue();
        }
    }

    // Value following the current one, wrapping around to the start.
    public final int nextValue() {
        // An empty values array makes the modulo below throw ArithmeticException.
        int size = values.length;
        int pos = 0;
        for (int i = 0; i < size; i++) {
            if (values[i] == current) {
                pos = i;
                break;
            }
        }

        // Values {5,10,15} with current 15 give (2 + 1) % 3 = 0, so 5; a current value not in the
        // list gives values[1].
        pos = (pos + 1) % size;
        return values[pos];
    }

    @Override
    public String render() {
        // A null, empty or blank unit is left out, giving "Volume: 3" instead of "Volume: 3 dB".
        if (!StringUtils.isBlank(unit)) {
            return (getLabel() + ": " + current + " " + unit).trim();
        } else {
            return (getLabel() + ": " + current).trim();
        }
    }
}
