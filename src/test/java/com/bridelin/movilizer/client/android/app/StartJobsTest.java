package com.bridelin.movilizer.client.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.activities.SplashScreen;
import com.bridelin.movilizer.client.android.demo.app.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * J1, J9, J12, J14, J21 through the app as its launcher starts it: the start and its main
 * menu, Info, Exit, the autosync and the customization sent by the server (the L1 forms
 * of demo.data set timers and theme from their enter scripts).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest extends AppTest {

    static final String CATEGORY = "Start and theme (3)";

    /** J1: splash, install check with first contact, then the main menu: tool bar and forms. */
    @Test
    public void startShowsMainMenuWithToolBarAndForms() {
        app.start();
        assertTrue(app.waitFor("Hello form", 30000));
        final String screen = app.screenText();
        for (String entry : new String[] {"Synchronize", "Info", "Exit", "Minimize", "Demo (1)", CATEGORY}) {
            assertTrue(entry + " missing in\n" + screen, screen.contains(entry + "\n"));
        }
        // the install check on the empty store asked the server for a participant
        assertTrue(serverLog(), serverLog().contains("PARTICIPANT 1000 assigned"));
        // the tool bar buttons show their placeholder art (icon 1, light blue)
        assertEquals(0xFF9EC9F0, iconPixel("Synchronize"));
    }

    /** J9: the Info rows show the device's, the app's and the sync's data; Back returns. */
    @Test
    public void infoShowsDeviceAppAndSyncRows() {
        app.start();
        assertTrue(app.waitFor("Hello form", 30000));
        app.tap("Info");
        assertTrue(app.waitFor("UserID", 10000));
        final String screen = app.screenText();
        final Matcher participant = Pattern.compile("PARTICIPANT (\\d+)").matcher(serverLog());
        assertTrue(participant.find());
        for (String row : new String[] {"Version\n1.0.0", "System\nDevelopment (this machine)", "InstallID\n1",
                "UserID\n" + participant.group(1), "Sync Protocol\nHTTP"}) {
            assertTrue(row + " missing in\n" + screen, screen.contains(row + "\n"));
        }
        // the first contact just happened: seconds since the last sync, not "-"
        assertTrue(screen, Pattern.compile("Last Sync\n00:00:\\d\\d\n").matcher(screen).find());
        app.back();
        assertTrue(app.waitFor("Hello form", 10000));
    }

    /** J12: Exit ends the app through the lifecycle: the activity finishes. */
    @Test
    public void exitFinishesTheActivity() {
        app.start();
        assertTrue(app.waitFor("Hello form", 30000));
        app.tap("Exit");
        AppHarness.idle(1000);
        assertTrue(app.activity().isFinishing());
    }

    /** J14: on the main menu the AutosyncInterval timer starts a silent sync (type 17). */
    @Test
    public void autosyncRunsOnTheMenuTimer() {
        app.start();
        assertTrue(app.waitFor("Hello form", 30000));
        runForm(app, "Autosync every 2 s");
        final int before = serverLog().length();
        AppHarness.idle(5000);
        assertTrue(serverLog(), serverLog().substring(before).contains(" type 17\n"));
        assertTrue(app.waitFor("Hello form", 10000));
    }

    /** J21: the server's customization values theme the menu, its Sync icon and the splash. */
    @Test
    public void serverCustomizationThemesMenuIconsAndSplash() {
        app.start();
        assertTrue(app.waitFor("Hello form", 30000));
        runForm(app, "Theme: colours, icons, splash");
        assertTrue(app.waitFor("Themed menu", 10000));
        // gradient 1 (plain): the menu's background; colour 3: its text
        final View frame = app.activity().findViewById(R.id.MainMenuCategoryScreenFrameLayout);
        assertEquals(0xFF3366CC, ((ColorDrawable) frame.getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) app.find("Hello form")).getCurrentTextColor());
        // gradient 2 (top to bottom): the tool bar
        final Drawable bar = ((View) app.find("Synchronize").getParent().getParent()).getBackground();
        final Bitmap bars = Bitmap.createBitmap(4, 100, Bitmap.Config.ARGB_8888);
        bar.setBounds(0, 0, 4, 100);
        bar.draw(new Canvas(bars));
        assertNear(0xFFCC00, bars.getPixel(2, 0));
        assertNear(0xCC3300, bars.getPixel(2, 99));
        // icon 1: the Sync button
        assertEquals(0xFFE07020, iconPixel("Synchronize"));
        // icon 98: the splash image on the next start
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        final Drawable image = ((ImageView) splash.findViewById(R.id.SplashImageView)).getDrawable();
        assertNotNull(image);
        assertEquals(60, ((BitmapDrawable) image).getBitmap().getWidth());
        assertEquals(0xFF339966, ((BitmapDrawable) image).getBitmap().getPixel(30, 20));
    }

    /** Opens one of the L1 forms, passes its single message screen and returns to the root menu. */
    static void runForm(final AppHarness app, final String title) {
        app.tap(CATEGORY);
        assertTrue(app.waitFor(title, 10000));
        app.tap(title);
        assertTrue(app.waitFor("Done", 10000));
        app.tap("OK");
        assertTrue(app.waitFor("Jump to", 10000));
        app.back();
        assertTrue(app.waitFor("Hello form", 10000));
    }

    private static void assertNear(final int rgb, final int pixel) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(pixel), Math.abs((rgb >> shift & 255) - (pixel >> shift & 255)) < 4);
        }
    }

    /** @return the centre pixel of the icon a tool bar button shows */
    private int iconPixel(final String button) {
        final Bitmap icon = ((BitmapDrawable) app.find(button).getBackground().getCurrent()).getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }
}
