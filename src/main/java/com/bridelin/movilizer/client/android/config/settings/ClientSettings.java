package com.bridelin.movilizer.client.android.config.settings;

/**
 * Settings of the Android client that no server setting carries: the JPEG quality a captured
 * image is stored with.
 */
public final class ClientSettings {
    private static final ClientSettings INSTANCE = new ClientSettings();

    private ClientSettings() {
    }

    /**
     * Returns the shared instance.
     *
     * @return the settings.
     */
    public static ClientSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the JPEG quality (0 to 100) of captured images: 85, as BitmapCodec.encodeJpeg uses.
     *
     * @return the JPEG quality.
     */
    public int getImageQuality() {
        return 85;
    }
}
