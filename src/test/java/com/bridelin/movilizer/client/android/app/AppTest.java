package com.bridelin.movilizer.client.android.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.server.SyncServer;

/**
 * Base of the job tests: the replacement server on the port that the app's SyncURL setting names
 * (serving stubs/server/data/demo.data), and the app started from its launcher by {@link AppHarness}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** What the server printed. */
    protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /** The server. */
    protected SyncServer server;
    /** The app. */
    protected final AppHarness app = new AppHarness();
    /** Whether the server is push host too (its UDP port is fixed, so only the push test sets it). */
    protected boolean push;

    /**
     * Starts the server where the app's setting points.
     *
     * @throws Exception if it can't start
     */
    @Before
    public void startServer() throws Exception {
        ShadowLog.stream = System.out;
        final Properties settings = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/res/raw/properties.properties")) {
            settings.load(in);
        }
        final int port = URI.create(settings.getProperty("SyncURL")).getPort();
        server = new SyncServer(port, Path.of("stubs/server/data/demo.data"), push, new PrintStream(printed, true));
        server.start();
    }

    /** Ends the app and stops the server. */
    @After
    public void stopServer() {
        if (app.controller() != null && !app.activity().isFinishing()) {
            // As the menu's Exit ends it: the managers, the push threads, then the activity.
            app.managers().getErrorDelegate().exit();
            AppHarness.idle(200);
        }
        server.stop();
    }

    /** @return what the server printed so far */
    protected String serverLog() {
        return printed.toString();
    }
}
