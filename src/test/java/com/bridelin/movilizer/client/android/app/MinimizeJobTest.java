package com.bridelin.movilizer.client.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.bridelin.movilizer.client.android.demo.app.R;

import java.util.List;

import org.junit.Test;

/**
 * J13 through the app as its launcher starts it, with the server as push host: Minimize sends the
 * app to the back, where it syncs on its own timer and shows an announced form in a notification;
 * reopened it shows the main menu again.
 */
public class MinimizeJobTest extends AppTest {

    /** The server is push host, so that it can announce a form to the minimized app. */
    public MinimizeJobTest() {
        push = true;
    }

    /** J13: minimize, the minimized sync, the notification and the return to the menu. */
    @Test
    public void minimizeSyncsInTheBackgroundNotifiesAndReturnsToTheMenu() {
        app.start();
        assertTrue(app.waitFor("Hello form", 30000));
        StartJobsTest.runForm(app, "Minimized sync every 2 s");
        minimize();
        final int before = serverLog().length();
        AppHarness.idle(5000);
        // the minimized state's timer (MinimizedInterval): a sync of type 1 without a screen
        assertTrue(serverLog(), serverLog().substring(before).contains(" type 1\n"));
        // reopened, the screen sends 255: the menu state comes back with a new view
        final View menu = app.activity().findViewById(R.id.MainMenuCategoryScreen);
        app.controller().restart().resume();
        AppHarness.idle(1000);
        assertNotSame(menu, app.activity().findViewById(R.id.MainMenuCategoryScreen));
        assertTrue(app.waitFor("Hello form", 10000));

        minimize();
        for (int i = 0; i < 100 && !serverLog().contains("PUSH keep-alive from participant"); i++) {
            AppHarness.idle(100);
        }
        server.announce(3003, 2);
        AppHarness.idle(3000);
        final NotificationManager nm = (NotificationManager) app.activity().getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertTrue(String.valueOf(shown.get(0).tickerText), String.valueOf(shown.get(0).tickerText).contains("Announced while minimized"));
    }

    private void minimize() {
        app.tap("Minimize");
        assertTrue(shadowOf(app.activity()).isTaskMovedToBack());
        app.controller().pause().stop();
    }
}
