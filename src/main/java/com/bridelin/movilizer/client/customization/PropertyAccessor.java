package com.bridelin.movilizer.client.customization;

/**
 * Reads icons by numeric id through CustomizationManager.getIcon; each getter is named after the
 * icon its id holds (1-49 button icons, 50 the search icon, 51-58 toolbar, 60-79 list, 80-97 view
 * switch icons). With a null manager every getter returns null. Ids outside the preloaded ranges, such as 48, 49 or 55 to 58, are loaded on first
 * call.
 */
public final class PropertyAccessor {
    private final CustomizationManager manager;

    /**
     * With flag set, every id in the four inclusive ranges is requested once, 30 + 5 + 16 + 18 =
     * 69 lookups. This fills the manager's icon cache up front. A bad stored icon therefore fails
     * here with ProtocolException 416, not on first use.
     */
    public PropertyAccessor(final CustomizationManager manager, final boolean flag) {
        this.manager = manager;
        if (flag) {
            loadRange((short) 1, (short) 30);
            loadRange((short) 50, (short) 54);
            loadRange((short) 61, (short) 76);
            loadRange((short) 80, (short) 97);
        }
    }

    private Object getValue(final short id) {
        return (manager == null) ? null : manager.getIcon(id);
    }

    // the alternative variant of an icon is stored under the following id
    private Object getValue(final short id, final boolean showInOld) {
        // The id is cast back to short, so 94 with showInOld reads 95.
        return showInOld ? getValue((short) (id + 1)) : getValue(id);
    }

    /**
     * endId must stay below Short.MAX_VALUE, or i <= endId never turns false and the loop does not
     * end.
     */
    private void loadRange(final short startId, final short endId) {
        for (short i = startId; i <= endId; i++) {
            this.getValue(i);
        }
    }

    public Object getPreviewIcon(final boolean showInOld) {
        return this.getValue((short) 94, showInOld);
    }

    public Object getOverviewIcon(final boolean showInOld) {
        return this.getValue((short) 96, showInOld);
    }

    public Object getBitmap() {
        return getValue((short) 50);
    }

    public Object getBackIcon(final boolean showInOld) {
        return this.getValue((short) 11, showInOld);
    }

    public Object getDefaultBitmap() {
        return this.getValue((short) 71);
    }

    public Object getOkIcon(final boolean showInOld) {
        return this.getValue((short) 13, showInOld);
    }

    public Object getSelectedPlaceholderImage() {
        return this.getValue((short) 76);
    }

    public Object getCameraIcon(final boolean showInOld) {
        return this.getValue((short) 15, showInOld);
    }

    public Object getSignatureIcon(final boolean showInOld) {
        return this.getValue((short) 17, showInOld);
    }

    public Object getLocationIcon(final boolean showInOld) {
        return this.getValue((short) 19, showInOld);
    }

    public Object getScanImage(final boolean showInOld) {
        return this.getValue((short) 21, showInOld);
    }

    public Object getActionIcon(final boolean showInOld) {
        return this.getValue((short) 25, showInOld);
    }

    public Object getPreviousRowIcon(final boolean showInOld) {
        return this.getValue((short) 27, showInOld);
    }

    public Object getNextRowIcon(final boolean showInOld) {
        return this.getValue((short) 29, showInOld);
    }

    public Object getCategoryJumpIcon(final boolean showInOld) {
        return this.getValue((short) 48, showInOld);
    }

    public Object getBitmap(final boolean showInOld) {
        return this.getValue((short) 61, showInOld);
    }

    public Object getDisabledBitmap(final boolean showInOld) {
        return this.getValue((short) 63, showInOld);
    }

    public Object getExpandedIcon(final boolean showInOld) {
        return this.getValue((short) 55, showInOld);
    }

    public Object getCollapsedIcon(final boolean showInOld) {
        return this.getValue((short) 57, showInOld);
    }

    public Object getStateImage(final boolean showInOld) {
        return this.getValue((short) 65, showInOld);
    }

    public Object getExpandedImage(final boolean showInOld) {
        return this.getValue((short) 67, showInOld);
    }

    public Object getCollapsedImage(final boolean showInOld) {
        return this.getValue((short) 69, showInOld);
    }

    public Object getIconBackground(final boolean showInOld) {
        return this.getValue((short) 72, showInOld);
    }

    public Object getPlaceholderImage(final boolean showInOld) {
        return this.getValue((short) 74, showInOld);
    }

    public Object getGridIcon(final boolean showInOld) {
        return this.getValue((short) 80, showInOld);
    }

    public Object getListIcon(final boolean showInOld) {
        return this.getValue((short) 82, showInOld);
    }

    public Object getMapIcon(final boolean showInOld) {
        return this.getValue((short) 84, showInOld);
    }

    public Object getMonthViewImage(final boolean showInOld) {
        return this.getValue((short) 86, showInOld);
    }

    public Object getDayViewImage(final boolean showInOld) {
        return this.getValue((short) 88, showInOld);
    }

    public Object getSwitchToFormIcon(final boolean showInOld) {
        return this.getValue((short) 90, showInOld);
    }

    public Object getSwitchToListIcon(final boolean showInOld) {
        return this.getValue((short) 92, showInOld);
    }
}
