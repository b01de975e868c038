package com.bridelin.movilizer.client.android.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's driver: launches the app from its launcher activity in Robolectric and reads commands
 * on standard input, printing the visible text of the screen (and of an open dialog) after each.
 * It ends on end of input. Commands:
 * <pre>
 * tap TEXT           tap the view showing TEXT (a list row taps through its list)
 * row N              choose row N of the list shown
 * type [N] TEXT      type TEXT into the focused field, else into the N-th field shown (default 0)
 * back               press Back
 * wait [MS]          let the app work for MS milliseconds (default 1000)
 * shot FILE          save a PNG screenshot of the screen
 * rotate             turn the device (portrait and landscape)
 * scan TEXT          answer the barcode scanner app's request with TEXT
 * cancel             answer the pending request of another app with "cancelled"
 * camera             take the picture in the camera activity the app opened
 * location LAT LON   give the device a GPS fix
 * pause / resume     send the app to the background and bring it back
 * text               print the screen again
 * </pre>
 * Run with -Dlarge=true for a large (tablet) screen. The device has a camera (Robolectric's, taking
 * a plain picture), GPS and no scanner app of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceCamera.class)
public class AppDriver {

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
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        final AppHarness app = new AppHarness();
        app.start();
        print(app);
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
            print(app);
        }
    }

    private static void run(final AppHarness app, final String command, final String arg) throws Exception {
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
            app.camera(true);
            break;
        case "location":
            final String[] at = arg.split("\\s+");
            final Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(at[0]));
            fix.setLongitude(Double.parseDouble(at[1]));
            fix.setAccuracy(10f);
            app.location(fix);
            break;
        case "pause":
            app.controller().pause().stop();
            AppHarness.idle(300);
            break;
        case "resume":
            app.controller().restart().start().resume();
            AppHarness.idle(300);
            break;
        case "text":
            break;
        default:
            throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private static void print(final AppHarness app) {
        System.out.println(app.screenText());
        System.out.flush();
    }
}
