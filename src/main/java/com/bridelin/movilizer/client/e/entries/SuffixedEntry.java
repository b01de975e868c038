/*
 * Entry with fixed title, subtitle, summary and note strings, rendered as its label with an
 * optional suffix in parentheses.
 */
package com.bridelin.movilizer.client.e.entries;

public final class SuffixedEntry extends Entry {
    private final boolean suffixShown;
    private final String subtitle;
    private final String title;
    private final String suffix;
    private final String summary;
    private final String note;


    /**
     * The extra parameter is accepted but not stored.
     */
    public SuffixedEntry(int id, String label, String title, String subtitle, String summary, String note, String suffix, String extra, boolean suffixShown) {
        super(id, label);
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;
        this.note = note;
        this.suffix = suffix;
        this.suffixShown = suffixShown;
    }

    public final String getTitle() {
        return title;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final String getSummary() {
        return summary;
    }

    public final String getNote() {
        return note;
    }

    @Override
    public final String render() {
        // Label "Report" with suffix "draft" shown gives "Report (draft)"; with suffixShown false
        // the suffix is ignored even when set.
        return suffixShown ? getLabel() + " (" + suffix + ")" : getLabel();
    }
}
