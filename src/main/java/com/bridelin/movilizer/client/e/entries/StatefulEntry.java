/*
 * Entry whose label may gain a numbered suffix by id, with an optional badge in its rendered text.
 * It holds fixed primary, secondary and detail strings plus a value that only setValue changes;
 * render does not use the value.
 */
package com.bridelin.movilizer.client.e.entries;

public final class StatefulEntry extends Entry {
    private final String primary;
    private final String secondary;
    private final String detail;
    private final String badge;
    private final boolean badgeShown;


    /**
     * The value field starts as null and changes only through setValue.
     */
    public StatefulEntry(int entryId, String label, String primary, String secondary, String detail, String badge, String value3,
                         boolean badgeShown, String value4) {
        // value3 and value4 are accepted but not stored.
        super(entryId, label);
        this.primary = primary;
        this.secondary = secondary;
        this.detail = detail;
        this.badge = badge;
        this.badgeShown = badgeShown;
        this.value = null;
    }

    // Ids 5 to 7 get a numbered suffix on the label.
    private String getStartLabel(int entryId) {
        String label = getLabel();
        String text;
        // Label "Slot" with id 6 gives "Slot 2"; any id outside 5 to 7 keeps the bare label.
        switch (entryId) {
            case 5:
                text = label + " 1";
                break;

            case 6:
                text = label + " 2";
                break;

            case 7:
                text = label + " 3";
                break;

            default:
                text = label;
        }
        return text;
    }

    private String value;

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final String getDisplayLabel() {
        // Same text as render but never with the badge.
        return getStartLabel(getId());
    }

    public final String getPrimary() {
        return primary;
    }

    public final String getSecondary() {
        return secondary;
    }

    @Override
    public final String render() {
        // Label "Slot" with id 5 and badge "new" shown gives "Slot 1 (new)".
        return badgeShown ? getStartLabel(getId()) + " (" + badge + ")" : getStartLabel(getId());
    }

    public final String getDetail() {
        return detail;
    }
}
