package com.bridelin.movilizer.client.android.app;

import com.bridelin.movilizer.client.android.screens.Screen;
import com.bridelin.movilizer.client.android.screens.ScreenFactory;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.data.Record;

/**
 * Factory to create screen instances for the actual bridelin client.
 */
public final class ClientScreen extends ScreenFactory {
    /**
     * Constructor.
     * 
     * @param helper the activity helper
     * @param config the configuration
     */
    public ClientScreen(final ActivityHelper helper, final AppConfig config) {
        // Passes the helper and config unchanged to ScreenFactory.
        super(helper, config);
    }
    /**
     * Creates a screen instance from the given source using the specified size(s).
     * 
     * @param visualSrc the visual source
     * @param rec the data record
     * @param size the available size
     * @return the screen
     */
    @Override
    protected final Screen createScreen(final int visualSrc, final Record rec, final Size size) {
        // Adds no behaviour. Being final, it stops subclasses from overriding the base factory
        // method again.
        return super.createScreen(visualSrc, rec, size);
    }
}
