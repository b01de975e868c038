package com.bridelin.movilizer.client.customization;

/**
 * Reads icons by numeric id through CustomizationManager.getIcon. With a null manager every getter
 * returns null. Ids outside the preloaded ranges, such as 48, 49 or 55 to 58, are loaded on first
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

    public Object getValue94(final boolean showInOld) {
        return this.getValue((short) 94, showInOld);
    }

    public Object getValue96(final boolean showInOld) {
        return this.getValue((short) 96, showInOld);
    }

    public Object getValue50() {
        return getValue((short) 50);
    }

    public Object getValue11(final boolean showInOld) {
        return this.getValue((short) 11, showInOld);
    }

    public Object getValue71() {
        return this.getValue((short) 71);
    }

    public Object getValue13(final boolean showInOld) {
        return this.getValue((short) 13, showInOld);
    }

    public Object getValue76() {
        return this.getValue((short) 76);
    }

    public Object getValue15(final boolean showInOld) {
        return this.getValue((short) 15, showInOld);
    }

    public Object getValue17(final boolean showInOld) {
        return this.getValue((short) 17, showInOld);
    }

    public Object getValue19(final boolean showInOld) {
        return this.getValue((short) 19, showInOld);
    }

    public Object getValue21(final boolean showInOld) {
        return this.getValue((short) 21, showInOld);
    }

    public Object getValue25(final boolean showInOld) {
        return this.getValue((short) 25, showInOld);
    }

    public Object getValue27(final boolean showInOld) {
        return this.getValue((short) 27, showInOld);
    }

    public Object getValue29(final boolean showInOld) {
        return this.getValue((short) 29, showInOld);
    }

    public Object getValue48(final boolean showInOld) {
        return this.getValue((short) 48, showInOld);
    }

    public Object getValue61(final boolean showInOld) {
        return this.getValue((short) 61, showInOld);
    }

    public Object getValue63(final boolean showInOld) {
        return this.getValue((short) 63, showInOld);
    }

    public Object getValue55(final boolean showInOld) {
        return this.getValue((short) 55, showInOld);
    }

    public Object getValue57(final boolean showInOld) {
        return this.getValue((short) 57, showInOld);
    }

    public Object getValue65(final boolean showInOld) {
        return this.getValue((short) 65, showInOld);
    }

    public Object getValue67(final boolean showInOld) {
        return this.getValue((short) 67, showInOld);
    }

    public Object getValue69(final boolean showInOld) {
        return this.getValue((short) 69, showInOld);
    }

    public Object getValue72(final boolean showInOld) {
        return this.getValue((short) 72, showInOld);
    }

    public Object getValue74(final boolean showInOld) {
        return this.getValue((short) 74, showInOld);
    }

    public Object getValue80(final boolean showInOld) {
        return this.getValue((short) 80, showInOld);
    }

    public Object getValue82(final boolean showInOld) {
        return this.getValue((short) 82, showInOld);
    }

    public Object getValue84(final boolean showInOld) {
        return this.getValue((short) 84, showInOld);
    }

    public Object getValue86(final boolean showInOld) {
        return this.getValue((short) 86, showInOld);
    }

    public Object getValue88(final boolean showInOld) {
        return this.getValue((short) 88, showInOld);
    }

    public Object getValue90(final boolean showInOld) {
        return this.getValue((short) 90, showInOld);
    }

    public Object getValue92(final boolean showInOld) {
        return this.getValue((short) 92, showInOld);
    }
}
