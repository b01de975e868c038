package com.bridelin.movilizer.client.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J16 through the app as its launcher starts it: the scripts of the L7 forms of demo.data run by
 * the real hosts (question screens, main menu, sync download, logout).
 */
public class ScriptJobsTest extends AppTest {

    /** Starts the app and opens the category of the script forms. */
    private void openScripts() {
        app.start();
        assertTrue(app.screenText(), app.waitFor("Scripts (", 30000));
        app.tapLine("Scripts (");
    }

    /** Awaits the sync's done screen, until its OK is the only button. */
    private void syncDone() {
        assertTrue(app.screenText(), app.waitFor("Synchronization successful.", 30000));
        for (int i = 0; i < 100 && app.screenText().contains("Cancel"); i++) {
            AppHarness.idle(100);
        }
    }

    /** Menu Sync until its done screen, then OK back to the menu. */
    private void sync() {
        app.back();
        app.tap("Synchronize");
        syncDone();
        app.tap("OK");
        assertTrue(app.screenText(), app.waitFor("Synchronize", 10000));
    }

    /**
     * An enter script sets a variable the screen shows, a restriction picks the next screen and
     * sets another, a leave script writes a data container that the form's sync uploads and the
     * server acknowledges; then a masterdata entry read by an enter script, and an online container
     * put by a leave script and fetched by the exchange (sync 49) for the next screen.
     */
    @Test
    public void formScriptsSetVariablesRouteWriteContainersAndReadMasterdataAndOnlineContainers() {
        openScripts();
        app.tap("Scripts: variables and data container");
        assertTrue(app.screenText(), app.waitFor("The sum is 5.", 10000));
        app.tap("OK");
        assertTrue(app.screenText(), app.waitFor("Which city? (by restriction)", 10000));
        app.type(0, "Berlin");
        app.tap("OK");
        syncDone();
        assertTrue(serverLog(), serverLog().contains("CONTAINER scripts.city (type 0, form 3600, "));
        assertTrue(serverLog(), serverLog().contains(") = \"Berlin\""));
        app.tap("OK");

        assertTrue(app.screenText(), app.waitFor("Scripts: masterdata and online container", 10000));
        app.tap("Scripts: masterdata and online container");
        assertTrue(app.screenText(), app.waitFor("Depot D1: North depot in Hamburg.", 10000));
        app.tap("OK");
        assertTrue(app.screenText(), app.waitFor("The sky is cloudy.", 30000));
        assertTrue(serverLog(), serverLog().contains("SYNC participant 1000 type 49\n"
                + "ONLINE scripts_weather (type 0, form 3601, "));
        app.tap("OK");
        // acknowledged: the container is not uploaded again
        sync();
        assertEquals(serverLog(), 1, serverLog().split("CONTAINER scripts.city").length - 1);
    }

    /**
     * The menu's scripts: a title computed by a script, a form shown only while logged in; a
     * form's script logs in for 3 s, the menu's timer logs out (231) and runs the logout function,
     * whose data container the next sync uploads; a held form with an expiry, once sent, starts
     * itself (232).
     */
    @Test
    public void menuScriptsLoginLogoutAndExpiryStart() {
        openScripts();
        assertTrue(app.screenText(), app.screenText().contains("Menu title: 42\n"));
        assertFalse(app.screenText(), app.screenText().contains("Members only"));
        app.tap("Scripts: log in");
        assertTrue(app.screenText(), app.waitFor("You are logged in for 3 seconds.", 10000));
        app.tap("OK");
        assertTrue(app.screenText(), app.waitFor("Members only", 10000));
        for (int i = 0; i < 100 && app.screenText().contains("Members only"); i++) {
            AppHarness.idle(100);
        }
        assertFalse(app.screenText(), app.screenText().contains("Members only"));

        server.sendForm(3605);
        // The controller drops an event that follows the logout's own within 50 ms.
        AppHarness.idle(200);
        app.back();
        app.tap("Synchronize");
        syncDone();
        assertTrue(serverLog(), serverLog().contains("CONTAINER club.logout (type 0, form 3602, "));
        app.tap("OK");
        assertTrue(app.screenText(), app.waitFor("This form started by itself.", 10000));
    }
}
