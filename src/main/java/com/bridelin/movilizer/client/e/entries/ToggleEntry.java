/*
 * Entry showing an on or off text after its label; enabled is set only in the constructor.
 */
package com.bridelin.movilizer.client.e.entries;

public final class ToggleEntry extends Entry {
    private final String offText;
    private boolean enabled;


    public ToggleEntry(int id, String label, boolean enabled, String onText, String offText) {
        super(id, label);
        this.enabled = enabled;
        this.onText = onText;
        this.offText = offText;
    }

    public final boolean isDisabled() {
        return !enabled;
    }

    private final String onText;

    @Override
    public final String render() {
        // Label "Sound" enabled with onText "on" gives "Sound: on", and offText is shown
        // otherwise.
        return enabled ? getLabel() + ": " + onText : getLabel() + ": " + offText;
    }
}
