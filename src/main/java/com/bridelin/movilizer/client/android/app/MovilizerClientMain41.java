/*
 * Concrete launch activity. It builds one static AppConfig when the class loads and hands that
 * same instance to the base activity, the platform and the screen factory, so all three share one
 * configuration.
 */
package com.bridelin.movilizer.client.android.app;

import com.bridelin.movilizer.client.android.image.AndroidPlatform;
import com.bridelin.movilizer.client.android.screens.ScreenFactory;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.common.ConsoleLogger;

public class MovilizerClientMain41 extends AndroidClientMain {
    private static final AppConfig config;
   
    static {
        new ConsoleLogger();
        config = new AppConfig(
                null,
                false,
                true,
                true,
                1,
                true,
                false,
                false,
                false,
                true,
                true,
                false,
                (byte) 11
        );
    }

    /**
     * Constructor.
     */
    public MovilizerClientMain41() {
        // The base constructor takes its logger from this config, so the config must exist before
        // any instance is created.
        super(config);
    }
    
    @Override
    protected final AndroidPlatform createPlatform(final ActivityHelper helper) {        
        // Called in onCreate after the screen manager is built; the base class then takes its
        // record store from the platform.
        return new AndroidPlatform(helper, config);
    }

    @Override
    protected final ScreenFactory createScreen(final ActivityHelper helper) {
        // Called in onCreate before the screen manager and platform are built.
        return new ClientScreen(helper, config);
    }
}
