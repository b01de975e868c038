/*
 * Cyclic entry that shows a name from a parallel labels array instead of the number itself.
 */
package com.bridelin.movilizer.client.e.entries;

public final class IndexedEntry extends CyclicEntry {
    private String[] labels;

    public IndexedEntry(int entryId, String label, int[] values, int current, String[] labels) {
        super(entryId, label, values, current, "");
        this.current = current;
        this.labels = labels;
    }

    @Override
    public final String render() {
        // Stays empty when current is not in values, so render then returns "".
        String name = "";
        int size = values.length;
        for (int i = 0; i < size; i++) {
            if (values[i] == current) {
                // labels must have at least as many elements as values for the matching position
                // to be readable.
                name = getLabel() + ": " + labels[i];
                break;
            }
        }

        return name.trim();
    }
}
