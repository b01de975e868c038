package com.bridelin.movilizer.client.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridelin.movilizer.client.app.AppController;
import com.bridelin.movilizer.client.app.StartupDelegate;
import com.bridelin.movilizer.client.connection.ServerEndpoint;
import com.bridelin.movilizer.client.diagnostics.SelfTests;
import com.bridelin.movilizer.client.list.PreparedItem;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.settings.ManagerFactory;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * J8, J10, J11 through the app as its launcher starts it: the menu's categories (the L8 forms of
 * demo.data, three levels deep), the jump dialog, the search bar, the list/grid switch, Back and
 * the large screen's side bar; the Options screen and the self tests, whose menu entries this
 * flavor's fixed AppConfig hides, reached by their events as the hidden entries would send them.
 */
public class MenuJobsTest extends AppTest {

    private static final String CATEGORY = "Menu navigation (7)";

    /** J8: sub-categories, Back to the parent, the jump dialog, the search bar and the switch. */
    @Test
    public void menuNavigatesCategoriesJumpsSearchesAndSwitchesToGrid() {
        startMenu();
        app.tap(CATEGORY);
        assertTrue(app.waitFor("Vegetables (1)", 10000));
        app.tap("Fruit (3)");
        app.tap("Apples (2)");
        assertTrue(app.waitFor("Red apple", 10000));
        app.back();
        assertTrue(app.waitFor("Banana", 10000));
        app.tap("Apples (2)");
        assertTrue(app.waitFor("Green apple", 10000));
        // the jump dialog lists the path from the root down to this level
        app.tap("Jump to");
        final String screen = app.screenText();
        assertTrue(screen, screen.contains("--- dialog ---\nJump to\nMenu\nMenu navigation\nFruit\nApples\n"));
        app.tap("Menu navigation");
        assertTrue(app.waitFor("Cheese", 10000));
        // five rows reach MinSearchItems: the search bar filters them by label
        app.type(0, "CH ");
        assertTrue(app.waitFor("[CH ]", 5000));
        AppHarness.idle(2000);
        assertFalse(app.screenText(), app.screenText().contains("Bread"));
        assertTrue(app.screenText().contains("Cheese\n"));
        // the switch (220) turns this level into a grid: short labels, counts in badges
        app.tap("Switch");
        assertTrue(app.waitFor("Fruit\n", 10000));
        assertFalse(app.screenText().contains("Fruit (3)"));
        app.back();
        assertTrue(app.waitFor("Hello form", 10000));
        assertTrue(app.screenText().contains(CATEGORY));
    }

    /** J8 on a large screen: the side bar's tree opens a category and unfolds its children. */
    @Test
    public void sideBarTreeOpensCategoryOnLargeScreen() {
        RuntimeEnvironment.setQualifiers("xlarge-land");
        startMenu();
        assertTrue(app.screenText().startsWith("Side navigation\n"));
        assertFalse(app.screenText().contains("Fruit (3)"));
        // the side bar comes first: this taps its node, not the content's row
        app.tap(CATEGORY);
        assertTrue(app.waitFor("Jump to", 10000));
        final String screen = app.screenText();
        assertTrue(screen, screen.contains(CATEGORY + "\nFruit (3)\nVegetables (1)\n"));
        assertTrue(screen, screen.contains("Menu navigation\nSwitch\n[]\nBread\nCheese\nFruit (3)\n"));
    }

    /** J10: every kind of Options entry changes its setting; the reset wipes the forms. */
    @Test
    public void optionsEntriesChangeTheirSettings() throws Exception {
        startMenu();
        post(202);
        assertTrue(app.waitFor("Options", 10000));
        for (String entry : new String[] {"Automatic synchronization: 10 min", "Push: Yes", "Ringtone: Yes",
                "Minimum items for search: 5", "Main screen style: Variable menu style"}) {
            app.tap(entry);
            AppHarness.idle(300);
        }
        assertTrue(app.waitFor("Main screen style: List", 5000));
        app.tap("Encryption password 1");
        app.type(0, "secret");
        app.tap("OK");
        app.tap("Code page: Default");
        app.type(0, "UTF-8");
        app.tap("OK");
        app.tap("Proxy settings");
        app.tap("Use proxy");
        app.type(0, "proxy.local");
        app.type(1, "3128");
        app.tap("OK");
        assertTrue(app.waitFor("Code page: UTF-8", 5000));
        final ManagerFactory managers = app.managers();
        final AppSettings settings = managers.getSettings();
        assertEquals(Integer.valueOf(30 * 60000), settings.getAutosyncInterval());
        assertFalse(settings.isPushEnabled());
        assertFalse(settings.isRingtoneEnabled());
        assertEquals(10, settings.getMinSearchItems());
        assertFalse(settings.isMainMenuStyleVariable());
        assertEquals(16, managers.getSlot(0).length);
        assertEquals("UTF-8", settings.getEncodingCodepage());
        final ServerEndpoint proxy = settings.getProxy();
        assertTrue(proxy.isUsable());
        assertEquals("proxy.local:3128", proxy.getHost() + ":" + proxy.getPort());
        assertTrue(app.screenText().contains("Encryption password 1 (Active)\n"));
        // the action dialog: the reset asks, then wipes the forms and returns to Options
        app.tap("Reset");
        assertTrue(app.screenText().contains("The application will be reset. Continue?"));
        app.tap("Yes");
        assertTrue(app.waitFor("Reset (Active)", 10000));
        app.back();
        assertTrue(app.waitFor("Synchronize", 10000));
        assertFalse(app.screenText().contains("Hello form"));
    }

    /**
     * J11: event 205 opens the self-test report. This flavor's fixed AppConfig (showDebug false)
     * keeps the tests from running (they would wipe the store): the report stays empty and the
     * forms stay.
     */
    @Test
    public void selfTestEventShowsReportWithoutRunningTests() throws Exception {
        startMenu();
        post(205);
        assertTrue(app.waitFor("Test results:", 10000));
        assertTrue(app.screenText().startsWith("SPI Tests\n"));
        assertFalse(app.screenText().contains("T: "));
        assertTrue(inRootMenu("Hello form"));
    }

    /**
     * The self tests of the data, HTTP and MEL parts (the report ControllerStateMenuTest lists in
     * test mode) run against the app's own store and managers and report OK.
     */
    @Test
    public void selfTestsReportOkOnTheAppsStore() throws Exception {
        startMenu();
        final ManagerFactory mf = app.managers();
        final Vector<Object> report = new Vector<Object>();
        SelfTests.runDataTest(mf.getSpiFactory(), mf.getAppConfig(), report);
        SelfTests.runHttpTest(mf.getSpiFactory(), mf, report);
        SelfTests.runMelTest(mf, report);
        final String[] heads = new String[report.size()];
        for (int i = 0; i < heads.length; i++) {
            heads[i] = String.valueOf(report.get(i)).replaceAll(":? \\d+$", "").replaceAll("^used=.*", "used");
        }
        assertArrayEquals(report.toString(), new String[] {"fillErrorRecord OK", "used", "DataAccess OK",
            "HTTP OK", "MEL OK"}, heads);
    }

    private void startMenu() {
        app.start();
        assertTrue(app.waitFor("Hello form", 30000));
    }

    /** @return whether the stored menu's root lists the form */
    private boolean inRootMenu(final String title) throws Exception {
        for (PreparedItem item : app.managers().getListManager().getItems(new String[0])) {
            if (title.equals(item.getDisplayName(false))) {
                return true;
            }
        }
        return false;
    }

    /** Posts an event to the app's controller as a main menu entry would. */
    private void post(final int event) throws Exception {
        final Field startup = AndroidClientMain.class.getDeclaredField("startup");
        startup.setAccessible(true);
        final Field field = StartupDelegate.class.getDeclaredField("controller");
        field.setAccessible(true);
        final AppController controller = (AppController) field.get(startup.get(app.activity()));
        controller.postFastEvent(controller.getTrackId(), event, null);
        AppHarness.idle(500);
    }
}
