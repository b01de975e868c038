package com.bridelin.movilizer.client.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.Test;

import stubs.server.SyncServer;

/**
 * J2, J3 and J15 through the app as its launcher starts it: the main menu's Sync (event 200)
 * against the replacement server, with the server reachable, stopped, and after an error.
 */
public class SyncJobsTest extends AppTest {

    /**
     * Menu Sync until its done screen shows the text, then OK back to the menu.
     *
     * @return the done screen's text
     */
    private String sync(final String done) {
        app.tap("Synchronize");
        // The sync screen shows the status too; the done screen has OK.
        assertTrue(app.screenText(), app.waitFor(done, 30000) && app.waitFor("\nOK\n", 5000));
        final String shown = app.screenText();
        app.tap("OK");
        assertTrue(app.screenText(), app.waitFor("Synchronize", 10000));
        return shown;
    }

    /**
     * J2: the first contact made by the menu's Sync gets a participant and the forms, which the
     * menu then lists; the sync screen shows the progress while the server works, the done screen
     * the status and a message the server sends.
     */
    @Test
    public void menuSyncGetsParticipantAndFormsAndShowsProgressStatusAndMessages() throws Exception {
        // No server while the app starts: its start-up sync fails without a word.
        final int port = server.getPort();
        server.stop();
        app.start();
        assertTrue(app.screenText(), app.waitFor("Synchronize", 30000));
        assertFalse(app.screenText().contains("Hello form"));
        server = new SyncServer(port, Path.of("stubs/server/data/demo.data"), false, new PrintStream(printed, true));
        server.start();
        // The looper runs without its clock going on, so the sync screen shows before its poll.
        app.find("Synchronize").performClick();
        final long end = System.currentTimeMillis() + 10000;
        while (!app.screenText().contains("Cancel") && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The sync screen: its title, the engine's status with its counts, and Cancel.
        assertTrue(app.screenText(), app.screenText().matches("(?s)Synchronization\n[^\n]+ \\(S=\\d.*Cancel\n.*"));
        assertTrue(app.screenText(), app.waitFor("Synchronization successful.", 30000) && app.waitFor("\nOK\n", 5000));
        app.tap("OK");
        assertTrue(app.screenText(), app.waitFor("Hello form", 10000));
        assertTrue(serverLog(), serverLog().contains("PARTICIPANT 1000 assigned"));

        server.sendMessage("Please call the office.");
        assertTrue(sync("Please call the office.").contains("Synchronization finished with warnings."));
        assertTrue(serverLog(), serverLog().contains("SYNC participant 1000 type 1"));
    }

    /** J3: with the server stopped the done screen says so, and OK leads back to the menu. */
    @Test
    public void syncWithoutServerShowsNotConnectedAndGoesOn() {
        app.start();
        assertTrue(app.screenText(), app.waitFor("Hello form", 30000));
        server.stop();
        sync("No connection to the server.");
        assertTrue(app.screenText().contains("Hello form"));
    }

    /**
     * J15: a form whose answer leads to a question it lacks makes the engine fail: the error
     * screen shows the code, OK ends the app, and the next sync uploads the journal's record,
     * once.
     */
    @Test
    public void errorShowsErrorScreenAndNextSyncUploadsItsRecordOnce() {
        app.start();
        assertTrue(app.screenText(), app.waitFor("Sync and push (1)", 30000));
        app.tap("Sync and push (1)");
        app.tap("Error: next question missing");
        assertTrue(app.screenText(), app.waitFor("Broken route", 10000));
        app.tap("OK");
        assertTrue(app.screenText(), app.waitFor("An error has occurred.", 10000));
        assertTrue(app.screenText(), app.screenText().contains("Code: 211"));
        app.tap("OK");
        assertTrue(app.activity().isFinishing());

        app.start();
        assertTrue(app.screenText(), app.waitFor("Synchronize", 30000));
        sync("Synchronization successful.");
        assertTrue(serverLog(), serverLog().contains("ERROR 211 severity 4 at "));
        assertTrue(serverLog(), serverLog().contains(" form 3100: 99 "));
        sync("Synchronization successful.");
        assertEquals(serverLog(), 1, serverLog().split("ERROR 211").length - 1);
    }
}
