package com.bridelin.movilizer.client.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * J4, J6, J7 and J20 through the app as its launcher starts it: forms run to their end and
 * uploaded, next questions, restrictions, Back and abort, validations, several questions on one
 * screen (linear, and grid on a large screen) and rotation. The L3 forms of demo.data sit in the
 * category "Form runs"; the Hello form is the first commit's own.
 */
public class FormJobsTest extends AppTest {

    static final String CATEGORY = "Form runs (3)";

    /** Starts the app and opens a form of the L3 category, awaiting its first screen's text. */
    private void open(final String form, final String text) {
        app.start();
        assertTrue(app.waitFor(CATEGORY, 40000));
        app.tap(CATEGORY);
        assertTrue(app.waitFor(form, 10000));
        app.tap(form);
        assertTrue(app.waitFor(text, 10000));
    }

    /** Taps OK (the footer's, or the dialog's). */
    private void ok() {
        app.tap("OK");
    }

    /** @return whether the screen shows the text (awaited a while) */
    private boolean shows(final String text) {
        return app.waitFor(text, 10000);
    }

    /** @return whether no line of the screen is the text */
    private boolean gone(final String text) {
        return !app.screenText().contains(text + "\n");
    }

    /** Awaits the sync-done screen (the sync screen before it may show the status too, with Cancel). */
    private void syncDone() {
        assertTrue(app.waitFor("Synchronization successful", 30000));
        assertTrue(app.waitFor("\nOK\n", 10000));
    }

    /** @return the view's position on the screen */
    private int[] at(final String text) {
        final int[] xy = new int[2];
        app.find(text).getLocationOnScreen(xy);
        return xy;
    }

    /**
     * J4: the typed value is stored, the answer's action syncs when the form ends, the server
     * acknowledges the reply set and prints the value, and the form leaves the menu.
     */
    @Test
    public void formRunToItsEndIsUploadedAndLeavesTheMenu() {
        app.start();
        assertTrue(app.waitFor("Hello form", 40000));
        app.tap("Hello form");
        assertTrue(app.waitFor("Please type your name", 10000));
        app.type(0, "Alice");
        ok();
        syncDone();
        assertTrue(serverLog(), serverLog().contains("UPLOAD form 1001 \"Hello form\" reply set 1"));
        assertTrue(serverLog(), serverLog().contains("answer 1 \"Name\" = \"Alice\""));
        ok();
        assertTrue(app.screenText(), app.waitFor(CATEGORY, 20000));
        assertTrue(app.screenText(), gone("Hello form"));
    }

    /**
     * J4's rules: Back on the first question aborts; the answers' next questions, Back to the
     * previous question, restrictions in their order (the first that holds decides; next -2 keeps
     * the answer's), a repeatable form staying in the menu, and only the finished run uploaded.
     */
    @Test
    public void nextQuestionsRestrictionsBackAndAbort() {
        final String form = "Route: next questions and restrictions";
        open(form, "Which way did you take?");
        app.back();
        assertTrue(shows(form));
        assertTrue(gone("Which way did you take?"));

        app.tap(form);
        assertTrue(app.waitFor("Which way did you take?", 10000));
        app.tap("Long way");
        ok();
        assertTrue(shows("Why the long way?"));
        app.back();
        assertTrue(app.waitFor("Which way did you take?", 10000));
        app.tap("Short way");
        ok();
        assertTrue(shows("Type skip to skip the check"));
        app.type(0, "fine");
        ok();
        assertTrue(shows("The route was checked."));
        app.back();
        assertTrue(app.waitFor("Type skip to skip the check", 10000));
        app.type(0, "skip");
        ok();
        assertTrue(shows("The check was skipped."));
        ok();
        assertTrue(app.waitFor(form, 10000));

        app.back();
        app.tap("Synchronize");
        syncDone();
        final String log = serverLog();
        assertEquals(log, 1, log.split("UPLOAD form 3201 ").length - 1);
        assertTrue(log, log.contains("answer 11 \"Short way\" key short = \"Short way\" (type 0) next 3"));
        assertTrue(log, log.contains("= \"skip\" (type 0, 0 bytes of data) next 5"));
        assertFalse(log, log.contains("\"Detour\""));
    }

    /** J7: an error keeps the question; warnings, one after the other, let the user go on. */
    @Test
    public void validationErrorKeepsTheQuestionWarningsLetGoOn() {
        open("Validation: error and warning", "Type a four-digit code");
        ok();
        assertTrue(app.waitFor("Please type a code", 10000));
        assertTrue(shows("Validation error"));
        assertTrue(app.screenText(), app.screenText().endsWith("Back\n"));
        app.tap("Back");
        // the question's screen comes again
        AppHarness.idle(1500);
        assertTrue(shows("Type a four-digit code"));
        assertTrue(gone("Please type a code"));

        app.type(0, "0000");
        ok();
        assertTrue(app.waitFor("0000 is only a test code", 10000));
        ok();
        assertTrue(app.waitFor("Codes rarely start with 0", 10000));
        ok();
        assertTrue(app.waitFor("The code is stored.", 10000));
    }

    /** J6: questions sharing an attribute type show on one linear screen and are answered together. */
    @Test
    public void questionsShareOneLinearScreen() {
        open("Several questions on one screen", "Your last name");
        assertTrue(shows("First name, Last name"));
        // stacked, in their layout order
        assertEquals(at("Your first name")[0], at("Your last name")[0]);
        assertTrue(at("Your first name")[1] < at("Your last name")[1]);
        app.type(0, "Ada");
        app.type(1, "Lovelace");
        ok();
        assertTrue(shows("Both names are stored."));
        ok();
        app.back();
        app.tap("Synchronize");
        syncDone();
        assertTrue(serverLog(), serverLog().contains("= \"Ada\""));
        assertTrue(serverLog(), serverLog().contains("= \"Lovelace\""));
    }

    /** J6: on a large screen the same questions stand side by side in the grid screen. */
    @Test
    public void largeScreenShowsTheGrid() {
        RuntimeEnvironment.setQualifiers("xlarge-land");
        open("Several questions on one screen", "Your last name");
        assertEquals(at("Your first name")[1], at("Your last name")[1]);
        assertTrue(at("Your first name")[0] < at("Your last name")[0]);
        app.type(0, "Ada");
        app.type(1, "Lovelace");
        ok();
        assertTrue(shows("Both names are stored."));
    }

    /**
     * J20: turning the device keeps the activity (configChanges) and re-lays out the current
     * screen: in portrait the grid drops the side bar and its columns take the whole width.
     */
    @Test
    public void rotationRelaysOutTheCurrentScreen() {
        RuntimeEnvironment.setQualifiers("xlarge-land");
        open("Several questions on one screen", "Your last name");
        app.type(0, "Ada");
        assertTrue(shows("Side navigation"));
        final View first = app.find("Your first name");
        final int left = at("Your first name")[0];
        final int width = first.getWidth();
        final MovilizerClientMain41 activity = app.activity();

        RuntimeEnvironment.setQualifiers("+port");
        app.controller().configurationChange();
        AppHarness.idle(1000);
        assertSame(activity, app.activity());
        assertTrue(gone("Side navigation"));
        assertTrue(at("Your first name")[0] < left);
        assertTrue(first.getWidth() > width);
        assertTrue(shows("[Ada]"));
    }
}
