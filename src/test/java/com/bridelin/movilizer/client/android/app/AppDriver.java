package com.bridelin.movilizer.client.android.app;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.bridelin.movilizer.client.android.activities.CameraActivity;
import com.bridelin.movilizer.client.android.demo.app.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's driver: launches the app from its launcher activity in Robolectric and reads commands
 * on standard input, printing the visible text of the screen (and of an open dialog) after each.
 * Before it, lines starting with "* " tell what the app did beyond its screen since the last command:
 * an activity of its own opened or closed, the app ended or went to the background, a notification
 * shown or removed, a toast shown. It ends on end of input. Commands:
 * <pre>
 * tap TEXT           tap the view showing TEXT (a list row taps through its list)
 * row N              choose row N of the list shown
 * type [N] TEXT      type TEXT into the focused field, else into the N-th field shown (default 0)
 * touch X Y [X Y]... press at the first point of the screen, move through the others, release at the last
 * back               press Back
 * wait [MS]          let the app work for MS milliseconds (default 1000)
 * shot FILE          save a PNG screenshot of the screen
 * rotate             turn the device (portrait and landscape)
 * scan TEXT          answer the barcode scanner app's request with TEXT
 * cancel             answer the pending request of another app with "cancelled"
 * camera             take the picture in the camera activity the app opened
 * location LAT LON   give the device a GPS fix
 * printer TEXT       the Bluetooth printer answers the line TEXT
 * pause / resume     send the app to the background and bring it back
 * start              launch the app from its launcher again (its store kept), as a user reopens it
 * text               print the screen again
 * </pre>
 * Run with -Dlarge=true for a large (tablet) screen. The device is set up as the tests set theirs: a
 * camera (Robolectric's, taking a plain picture), GPS, the Maps add-on, mounted storage, Bluetooth
 * with a printer, an app that takes geo: intents, no scanner app of its own, and the private file
 * "peripherals" of the peripheral forms, written from {@value #PERIPHERALS}, whose socket entry
 * points at a line echo that the driver runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceCamera.class, DevicePrinter.class})
public class AppDriver {

    /** The device settings of the peripheral forms, beside the demo data. */
    static final String PERIPHERALS = "stubs/server/data/peripherals";

    /** Whether the app has ended. */
    private boolean ended;
    /** Whether the app is in the background. */
    private boolean background;
    /** The notifications shown after the last command. */
    private final List<Notification> notifications = new ArrayList<Notification>();
    /** How many toasts were shown before. */
    private int toasts;

    /**
     * Runs the driver.
     *
     * @param args none
     */
    public static void main(final String[] args) {
        System.exit(new JUnitCore().run(AppDriver.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Reads and runs the commands.
     *
     * @throws Exception when reading fails
     */
    @Test
    public void drive() throws Exception {
        if (Boolean.getBoolean("large")) {
            RuntimeEnvironment.setQualifiers("xlarge-land");
        }
        device();
        final AppHarness app = new AppHarness();
        app.start();
        report(app);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            final String[] parts = line.split("\\s+", 2);
            final String arg = parts.length > 1 ? parts[1] : "";
            try {
                run(app, parts[0], arg);
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            report(app);
        }
    }

    /**
     * Sets the device up as the tests set theirs: camera, the Maps add-on, storage, Bluetooth, an
     * app for geo: intents, and the private file "peripherals", whose socket entry's port gets a
     * line echo.
     */
    private static void device() throws IOException {
        final Application application = RuntimeEnvironment.getApplication();
        final ShadowPackageManager packages = shadowOf(application.getPackageManager());
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        packages.addSystemSharedLibraryName("com.google.android.maps");
        final ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
        packages.addActivityIfNotPresent(maps);
        final IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        packages.addIntentFilterForActivity(maps, geo);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final byte[] settings = Files.readAllBytes(Path.of(PERIPHERALS));
        try (OutputStream out = application.openFileOutput("peripherals", Context.MODE_PRIVATE)) {
            out.write(settings);
        }
        final Properties peripherals = new Properties();
        peripherals.load(new ByteArrayInputStream(settings));
        final ServerSocket echo = new ServerSocket(URI.create(peripherals.getProperty("socket")).getPort());
        final Thread lines = new Thread(() -> {
            while (true) {
                try (Socket s = echo.accept()) {
                    final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        s.getOutputStream().write((line + "\n").getBytes("UTF-8"));
                    }
                } catch (IOException e) {
                    // the peer went away; wait for the next
                }
            }
        });
        lines.setDaemon(true);
        lines.start();
    }

    private void run(final AppHarness app, final String command, final String arg) throws Exception {
        final Activity activity = app.activity();
        final ShadowActivity shadow = shadowOf(activity);
        switch (command) {
        case "tap":
            app.tap(arg);
            break;
        case "row":
            app.row(Integer.parseInt(arg));
            break;
        case "type":
            final String[] t = arg.split("\\s+", 2);
            if (t.length == 2 && t[0].matches("\\d+")) {
                app.type(Integer.parseInt(t[0]), t[1]);
            } else {
                app.type(0, arg);
            }
            break;
        case "touch":
            touch(app, arg.split("\\s+"));
            break;
        case "back":
            app.back();
            break;
        case "wait":
            AppHarness.idle(arg.isEmpty() ? 1000 : Long.parseLong(arg));
            break;
        case "shot":
            app.screenshot(arg);
            System.out.println("saved " + arg);
            break;
        case "rotate":
            final boolean land = activity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
            app.controller().configurationChange();
            AppHarness.idle(300);
            break;
        case "scan":
        case "cancel":
            final ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
            if (request == null) {
                throw new IllegalStateException("no other app was asked");
            }
            final Intent result = new Intent();
            if ("scan".equals(command)) {
                result.putExtra("SCAN_RESULT", arg);
            }
            shadow.receiveResult(request.intent, "scan".equals(command) ? Activity.RESULT_OK
                    : Activity.RESULT_CANCELED, result);
            AppHarness.idle(300);
            break;
        case "camera":
            if (!(app.shown() instanceof CameraActivity)) {
                throw new IllegalStateException("no camera activity shows");
            }
            app.tap(app.shown().findViewById(R.id.captureButton));
            break;
        case "location":
            final String[] at = arg.split("\\s+");
            final Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(at[0]));
            fix.setLongitude(Double.parseDouble(at[1]));
            fix.setAccuracy(10f);
            app.location(fix);
            break;
        case "printer":
            if (DevicePrinter.connected == null) {
                throw new IllegalStateException("no printer is connected");
            }
            DevicePrinter.connected.getInputStreamFeeder().write((arg + "\n").getBytes("UTF-8"));
            AppHarness.idle(500);
            break;
        case "pause":
            activity.moveTaskToBack(true);
            break;
        case "start":
            if (ended) {
                app.start();
                ended = false;
                break;
            }
            if (!background) {
                throw new IllegalStateException("the app is running");
            }
            // the launcher brings the app back from the background
        case "resume":
            // the app's minimized cycles may have moved it to the back again meanwhile
            ReflectionHelpers.setField(shadowOf(app.activity()), "isTaskMovedToBack", false);
            app.controller().restart().start().resume();
            background = false;
            AppHarness.idle(300);
            break;
        case "text":
            break;
        default:
            throw new IllegalArgumentException("unknown command " + command);
        }
    }

    /**
     * Presses at the first point of the topmost window, moves through the others and releases at
     * the last.
     */
    private static void touch(final AppHarness app, final String[] xy) {
        final List<View> roots = app.roots();
        final View root = roots.get(roots.size() - 1);
        final long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            final int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            event(root, down, action, xy[i], xy[i + 1]);
        }
        event(root, down, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    private static void event(final View root, final long down, final int action, final String x, final String y) {
        final MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, Float.parseFloat(x),
                Float.parseFloat(y), 0);
        root.dispatchTouchEvent(e);
        e.recycle();
        AppHarness.idle(100);
    }

    /**
     * Prints what the app did beyond its screen since the last command, then the screen. An
     * activity that the app ended is destroyed, and one that it sent to the background stopped, as
     * on a device.
     */
    private void report(final AppHarness app) throws ClassNotFoundException {
        final String opened = app.follow();
        if (opened != null) {
            System.out.println("* " + opened);
        }
        final MovilizerClientMain41 main = app.activity();
        if (!ended && main.isFinishing()) {
            (background ? app.controller() : app.controller().pause().stop()).destroy();
            ended = true;
            System.out.println("* the app has ended");
        }
        if (!ended && !background && shadowOf(main).isTaskMovedToBack()) {
            ReflectionHelpers.setField(shadowOf(main), "isTaskMovedToBack", false);
            app.controller().pause().stop();
            background = true;
            System.out.println("* the app went to the background");
        }
        final List<Notification> shown = shadowOf((NotificationManager) main.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification n : notifications) {
            if (!shown.contains(n)) {
                System.out.println("* notification removed: " + n.tickerText);
            }
        }
        for (Notification n : shown) {
            if (!notifications.contains(n)) {
                System.out.println("* notification: " + n.tickerText);
            }
        }
        notifications.clear();
        notifications.addAll(shown);
        final List<Toast> made = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < made.size(); toasts++) {
            System.out.println("* toast: " + AppHarness.text(made.get(toasts).getView()).trim());
        }
        System.out.println(ended ? "(the app is not running)\n" : background ? "(the app is in the background)\n"
                : app.screenText());
        System.out.flush();
    }
}
