package com.bridelin.movilizer.client.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * J17 through the app as its launcher starts it: the forms the server sent encrypted (formats 1-5,
 * demo.data's L7 block) open once a form's script has set their password.
 */
public class EncryptedFormTest extends AppTest {

    /** Runs the form whose leave script sets the typed text as an encryption password. */
    private void setPassword(final String password) {
        app.tap("Scripts: set password");
        assertTrue(app.screenText(), app.waitFor("Type the password of the encrypted forms", 10000));
        app.type(0, password);
        app.tap("OK");
        assertTrue(app.screenText(), app.waitFor("Scripts: set password", 10000));
    }

    /**
     * Hidden while no slot's password fits (a wrong one fills the first slot) and a notification
     * asks for one; listed with their decrypted titles once the right one is in the next slot,
     * the notification gone; a form opens with its question,
     * validation text decrypted, and its answer goes to the server encrypted.
     */
    @Test
    public void encryptedFormsOpenWithTheirPassword() {
        app.start();
        assertTrue(app.screenText(), app.waitFor("Scripts (", 30000));
        app.tapLine("Scripts (");
        assertFalse(app.screenText(), app.screenText().contains("Encrypted"));
        final ShadowNotificationManager notes = shadowOf(
                (NotificationManager) app.activity().getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals("A password is needed to decrypt the data", String.valueOf(notes.getNotification(1).tickerText));
        setPassword("wrong");
        assertFalse(app.screenText(), app.screenText().contains("Encrypted"));
        setPassword("open sesame");
        assertTrue(app.screenText(), app.waitFor("Encrypted: format 5", 10000));
        for (int format = 1; format <= 5; format++) {
            assertTrue(app.screenText(), app.screenText().contains("Encrypted: format " + format + "\n"));
        }
        assertNull(notes.getNotification(1));
        app.tap("Encrypted: format 2");
        assertTrue(app.screenText(), app.waitFor("Decrypted with format 2", 10000));
        app.tap("OK");
        assertTrue(app.screenText(), app.waitFor("Type a word", 10000));
        app.back();
        app.type(0, "fish");
        app.tap("OK");
        assertTrue(app.screenText(), app.waitFor("Synchronization successful.", 30000));
        assertTrue(serverLog(), serverLog().contains("UPLOAD form 3608 \"Encrypted: format 2\" reply set 1"));
        assertTrue(serverLog(), serverLog().contains("question 1 \"Secret 2\": <encrypted, format 2>"));
    }
}
