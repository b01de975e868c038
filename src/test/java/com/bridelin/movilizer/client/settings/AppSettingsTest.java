/*
 * Boots the client activity under Robolectric and reaches its managers through reflection, then
 * runs two checks against the SQLite record store. The first checks that settings written through
 * one AppSettings come back through a fresh AppSettings and that an unknown custom option throws.
 * The second checks that a slot of the wrong length fails when read as a long. The @Before step
 * fills managers, and both tests depend on it.
 */
package com.bridelin.movilizer.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridelin.movilizer.client.android.app.AndroidClientMain;
import com.bridelin.movilizer.client.android.app.MovilizerClientMain41;
import com.bridelin.movilizer.client.app.StartupDelegate;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.core.store.RecordStore;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings of the started client, kept in the SQLite record store.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private ManagerFactory managers;

    @Before
    public void startClient() throws Exception {
        // setup() drives the activity through its lifecycle, so the private startup field has been
        // filled by the time it is read below.
        final AndroidClientMain activity = Robolectric.buildActivity(MovilizerClientMain41.class).setup().get();
        // The field is looked up by name; if it were renamed, getDeclaredField would throw and
        // every test would fail in setup.
        final Field startup = AndroidClientMain.class.getDeclaredField("startup");
        startup.setAccessible(true);
        managers = ((StartupDelegate) startup.get(activity)).getManagers();
    }

    @Test
    public void settingsAreWrittenAndReloaded() {
        final AppSettings settings = managers.getSettings();
        // first start: no user yet, so the install check registers the client
        assertTrue(settings.getUserId() < 0L);

        settings.setUserCredentials(1234L, 99L);
        settings.setMainMenuTitle("Forms");
        settings.setRingtoneEnabled(false);
        settings.setProxyHost("proxy.local");
        settings.setProxyPort(8080);

        // A separate instance built from the same managers reads the values, so the asserts check
        // what the setters left behind rather than the first object's own state.
        final AppSettings reloaded = new AppSettings(managers);
        assertEquals(1234L, reloaded.getUserId());
        assertEquals(99L, reloaded.getSecret());
        assertEquals("Forms", reloaded.getMainMenuTitle());
        assertFalse(reloaded.isRingtoneEnabled());
        // Host and port were set separately but come back together as one proxy object.
        assertEquals("proxy.local", reloaded.getProxy().getHost());
        assertEquals(8080, reloaded.getProxy().getPort());

        try {
            settings.setCustomOption("NoSuchOption", Boolean.TRUE);
            fail("only the platform's options can be set");
        } catch (RuntimeException expected) {
            // MEL's setNamedValue reports it as error 418
        }
    }

    @Test
    public void slotOfWrongLengthIsReportedAsReadError() {
        final RecordStore store = managers.getDataAccess();
        // Slot 4 gets a single byte, while getLong needs eight, so the read below must throw
        // ProtocolException with code 10 instead of returning the default 0L.
        store.putBytes(4, new byte[] { 1 });
        try {
            store.getLong(4, 0L);
            fail("a long slot holds 8 bytes");
        } catch (ProtocolException expected) {
            assertEquals(10, expected.getCode());
        }
    }
}
