package com.bridelin.movilizer.client.android.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J18 through the app as its launcher starts it, with the replacement server as push host.
 */
public class PushJobTest extends AppTest {

    /** The server is push host too (its UDP port is fixed). */
    public PushJobTest() {
        push = true;
    }

    /** Waits until the server has printed the text. */
    private boolean serverPrints(final String text, final long millis) {
        final long end = System.currentTimeMillis() + millis;
        while (!serverLog().contains(text) && System.currentTimeMillis() < end) {
            AppHarness.idle(100);
        }
        return serverLog().contains(text);
    }

    /** Starts the app and waits for its keep-alive at the push host. */
    private void startAndKeepAlive() {
        app.start();
        assertTrue(app.screenText(), app.waitFor("Sync and push (1)", 30000));
        assertFalse(serverLog(), serverLog().contains("PUSH host not available"));
        assertTrue(serverLog(), serverPrints("PUSH keep-alive from participant 1000", 10000));
        assertFalse(serverLog().contains("FORM 3101"));
    }

    /**
     * J18: the first sync assigns the push host, the app's keep-alive reaches it over UDP, an
     * announced form appears in the menu and is fetched (sync 18 asking for it) when chosen.
     */
    @Test
    public void announcedFormAppearsAndIsFetchedWhenChosen() {
        startAndKeepAlive();
        server.announce(3101, 2);
        assertTrue(app.screenText(), app.waitFor("Sync and push (2)", 10000));
        app.tap("Sync and push (2)");
        app.tap("Pushed form");
        assertTrue(app.screenText(), app.waitFor("This form was announced over UDP", 30000));
        assertTrue(serverLog(), serverLog().contains("SYNC participant 1000 type 18\nREQUEST for form 3101\n"));
        assertTrue(serverLog(), serverLog().contains("FORM 3101 \"Pushed form\" sent"));
    }

    /** An announcement of priority 4 makes the next visit of the menu fetch the form (sync 20). */
    @Test
    public void urgentAnnouncementIsFetchedOnTheNextMenuVisit() {
        startAndKeepAlive();
        server.announce(3101, 4);
        assertTrue(app.screenText(), app.waitFor("Sync and push (2)", 10000));
        app.tap("Info");
        app.back();
        assertTrue(serverLog(), serverPrints("FORM 3101 \"Pushed form\" sent", 20000));
        assertTrue(serverLog(), serverLog().contains("SYNC participant 1000 type 20\nREQUEST for form 3101\n"));
    }
}
