/*
 * Entry offering a fixed list of string options with one current selection; both are set only at
 * construction.
 */
package com.bridelin.movilizer.client.e.entries;

public final class ChoiceEntry extends Entry {
    private final String selected;
    private final String[] values;


    public ChoiceEntry(int entryId, String label, String[] values, String selected) {
        super(entryId, label);
        this.values = values;
        this.selected = selected;
    }

    // Option following the selected one, wrapping around to the start.
    public final String nextOption() {
        // An empty values array makes the modulo below divide by zero and throw
        // ArithmeticException.
        int numValues = values.length;
        int current = 0;
        for (int i = 0; i < numValues; i++) {
            if (values[i].equals(selected)) {
                current = i;
                break;
            }
        }

        // Values {"A","B","C"} with "C" selected give (2 + 1) % 3 = 0, so "A"; a selection not in
        // the list leaves current at 0 and gives values[1]. The entry itself is not changed.
        current = (current + 1) % numValues;
        return values[current];
    }

    @Override
    public final String render() {
        // trim drops the trailing space when the selection is empty, so "Mode: " renders as
        // "Mode:".
        return (getLabel() + ": " + selected).trim();
    }
}
