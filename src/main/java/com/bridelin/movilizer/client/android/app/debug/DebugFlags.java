package com.bridelin.movilizer.client.android.app.debug;

/**
 * Debug switches of the Android client. Off in this build; the code guards its debug logging with
 * them. The other names are the same switch as read by older files.
 */
public final class DebugFlags {
    /** Whether debug logging is on. */
    public static final boolean enabled = false;

    /** Same as {@link #enabled}. */
    public static final boolean ENABLED = enabled;

    /** Same as {@link #enabled}. */
    public static final boolean DEBUG = enabled;

    /** Same as {@link #enabled}. */
    public static final boolean debug = enabled;

    /** Same as {@link #enabled}. */
    public static final boolean logEnabled = enabled;

    /** Same as {@link #enabled}. */
    public static final boolean logging = enabled;

    private DebugFlags() {
    }
}
