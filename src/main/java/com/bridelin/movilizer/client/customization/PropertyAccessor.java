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
     * With preload set, every id in the four inclusive ranges is requested once, 30 + 5 + 16 + 18 =
     * 69 lookups. This fills the manager's icon cache up front. A bad stored icon therefore fails
     * here with ProtocolException 416, not on first use.
     */
    public PropertyAccessor(final CustomizationManager manager, final boolean preload) {
        this.manager = manager;
        if (preload) {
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
    private Object getValue(final short id, final boolean alternative) {
        // The id is cast back to short, so 94 with alternative reads 95.
        return alternative ? getValue((short) (id + 1)) : getValue(id);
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

    public Object getPreviewIcon(final boolean alternative) {
        return this.getValue((short) 94, alternative);
    }

    public Object getOverviewIcon(final boolean alternative) {
        return this.getValue((short) 96, alternative);
    }

    public Object getBitmap() {
        return getValue((short) 50);
    }

    public Object getBackIcon(final boolean alternative) {
        return this.getValue((short) 11, alternative);
    }

    public Object getDefaultBitmap() {
        return this.getValue((short) 71);
    }

    public Object getOkIcon(final boolean alternative) {
        return this.getValue((short) 13, alternative);
    }

    public Object getSelectedPlaceholderImage() {
        return this.getValue((short) 76);
    }

    public Object getCameraIcon(final boolean alternative) {
        return this.getValue((short) 15, alternative);
    }

    public Object getSignatureIcon(final boolean alternative) {
        return this.getValue((short) 17, alternative);
    }

    public Object getLocationIcon(final boolean alternative) {
        return this.getValue((short) 19, alternative);
    }

    public Object getScanImage(final boolean alternative) {
        return this.getValue((short) 21, alternative);
    }

    public Object getActionIcon(final boolean alternative) {
        return this.getValue((short) 25, alternative);
    }

    public Object getPreviousRowIcon(final boolean alternative) {
        return this.getValue((short) 27, alternative);
    }

    public Object getNextRowIcon(final boolean alternative) {
        return this.getValue((short) 29, alternative);
    }

    public Object getCategoryJumpIcon(final boolean alternative) {
        return this.getValue((short) 48, alternative);
    }

    public Object getBitmap(final boolean alternative) {
        return this.getValue((short) 61, alternative);
    }

    public Object getDisabledBitmap(final boolean alternative) {
        return this.getValue((short) 63, alternative);
    }

    public Object getExpandedIcon(final boolean alternative) {
        return this.getValue((short) 55, alternative);
    }

    public Object getCollapsedIcon(final boolean alternative) {
        return this.getValue((short) 57, alternative);
    }

    public Object getStateImage(final boolean alternative) {
        return this.getValue((short) 65, alternative);
    }

    public Object getExpandedImage(final boolean alternative) {
        return this.getValue((short) 67, alternative);
    }

    public Object getCollapsedImage(final boolean alternative) {
        return this.getValue((short) 69, alternative);
    }

    public Object getIconBackground(final boolean alternative) {
        return this.getValue((short) 72, alternative);
    }

    public Object getPlaceholderImage(final boolean alternative) {
        return this.getValue((short) 74, alternative);
    }

    public Object getGridIcon(final boolean alternative) {
        return this.getValue((short) 80, alternative);
    }

    public Object getListIcon(final boolean alternative) {
        return this.getValue((short) 82, alternative);
    }

    public Object getMapIcon(final boolean alternative) {
        return this.getValue((short) 84, alternative);
    }

    public Object getMonthViewImage(final boolean alternative) {
        return this.getValue((short) 86, alternative);
    }

    public Object getDayViewImage(final boolean alternative) {
        return this.getValue((short) 88, alternative);
    }

    public Object getSwitchToFormIcon(final boolean alternative) {
        return this.getValue((short) 90, alternative);
    }

    public Object getSwitchToListIcon(final boolean alternative) {
        return this.getValue((short) 92, alternative);
    }
}
