/*
 * Base for list entries, holding a fixed id and label, with each subclass supplying its own
 * display text through render.
 */
package com.bridelin.movilizer.client.e.entries;

public abstract class Entry {
    private final int id;
    protected final String label;

    public Entry(int entryId, String label) {
        this.id = entryId;
        this.label = label;
    }

    public abstract String render();

    public final int getId() {
        return id;
    }

    protected final String getLabel() {
        return label;
    }
}
