/*
 * Entry holding editable text plus fixed caption, hint, tag and fallback strings. setText is the
 * only mutator, and render shows the fallback whenever the text is null.
 */
package com.bridelin.movilizer.client.e.entries;

public final class EditableEntry extends Entry {
    private final String tag;
    private final String caption;
    private final String hint;
    private final String fallback;

    /**
     * The caption parameter becomes the Entry label, while the label parameter is stored as the
     * caption field and label2 as the fallback.
     */
    public EditableEntry(int entryId, String text, String caption, String label, String placeholder, String tag, String label2) {
        super(entryId, caption);
        this.text = text;
        this.caption = label;
        this.hint = placeholder;
        this.tag = tag;
        this.fallback = label2;
    }

    private String text;

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final String getCaption() {
        // Returns the Entry label, which came from the constructor's caption parameter.
        return getLabel();
    }

    public final String getLabelText() {
        return caption;
    }

    public final String getHint() {
        return hint;
    }

    @Override
    public final String render() {
        String shown = text == null ? fallback : text;
        // Unlike the other entries the result is not trimmed; label "Name" with null text and
        // fallback "none" gives "Name: none".
        return this.label + ": " + shown;
    }

    public final String getTag() {
        return tag;
    }
}
