/*
 * Exercises the "Capture" category's question kinds end to end under Robolectric: camera picture,
 * scanner code, GPS fix with its map, typed capture, and unsupported kinds. Each answer is checked
 * in the server log after the form's closing sync. start sets whether the device reports a camera
 * before launching. That choice decides which kinds take a device action and which fall back to
 * typed input or the not-supported screen. DeviceCamera.noBackCamera is static, so the @Before
 * method resets it for every test. Every test follows the order start, open, optionally action,
 * then finish.
 */
package com.bridelin.movilizer.client.android.screens.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.bridelin.movilizer.client.android.activities.GoogleMapsActivity;
import com.bridelin.movilizer.client.android.app.AppHarness;
import com.bridelin.movilizer.client.android.app.AppTest;
import com.bridelin.movilizer.client.android.app.DeviceCamera;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.map.PositionOverlay;
import com.google.android.maps.MapView;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * J5, the capture kinds (demo data block L6, category "Capture"): the picture taken in the app's
 * camera activity, the scanner app's code, the GPS fix and its map, the typed capture, and the
 * not-supported screen; each answer reaches the server on the sync that ends the form.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceCamera.class)
public class CaptureKindsTest extends AppTest {

    /**
     * Resets the static flag that cancelledScanAndCameraErrorLeaveNoAnswer sets to true, since
     * static state would otherwise carry into later tests in the same JVM.
     */
    @Before
    public void backCamera() {
        DeviceCamera.noBackCamera = false;
    }

    /** Starts the app on a device with or without a camera and opens the category "Capture". */
    private void start(final boolean camera) {
        // FEATURE_CAMERA must be set before app.start(). Without it the barcode kind is typed by
        // hand and the image kind shows the not-supported screen, as
        // withoutCameraCodesAreTypedAndUnknownKindsNotSupported checks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
        app.start();
        assertTrue(app.waitFor("Capture (", 30000));
        app.tapLine("Capture (");
    }

    /** Opens a form of the category. */
    private void open(final String form) {
        assertTrue(app.screenText(), app.waitFor(form, 5000));
        app.tap(form);
    }

    /** Taps the screen's action button (camera, scanner, location). */
    private void action() {
        app.tap(app.activity().findViewById(R.id.FooterBarActionButton));
    }

    /** Ends the form with OK and waits for the sync's message and for what the server printed. */
    private void finish(final String printed) {
        app.tap("OK");
        assertTrue(app.waitFor("Synchronization successful", 10000));
        // Polls up to 50 × 100 ms = 5 s for OK to show again, then checks that the server printed
        // the expected text anywhere in its log.
        for (int i = 0; i < 50 && app.find("OK") == null; i++) {
            AppHarness.idle(100);
        }
        assertTrue(serverLog(), serverLog().contains(printed));
    }

    @Test
    public void pictureOfTheCameraActivityIsUploaded() {
        start(true);
        open("Kind 10: capture image");
        action();
        // The camera activity must finish with RESULT_OK for a picture to be stored.
        assertEquals(Activity.RESULT_OK, app.camera(true).getResultCode());
        assertTrue(app.waitFor("Image size: 0 kB", 3000));
        finish("UPLOAD form 3500");
        // (?s) lets .* span the log's newlines. The file name must be IMG_ followed by 8 digits,
        // "_", 6 digits and ".jpg". The byte count must be non-zero, since its first digit is 1–9.
        assertTrue(serverLog(), serverLog().matches("(?s).*\"Photo\" = \"IMG_\\d{8}_\\d{6}\\.jpg\" \\(type 0, [1-9]\\d* bytes of data\\).*"));
    }

    @Test
    public void codeOfTheScannerAppIsUploaded() {
        start(true);
        open("Kind 22: barcode");
        action();
        // The action must request the scanner intent in one-dimensional mode. The test then
        // answers that request itself with a SCAN_RESULT extra.
        final IntentForResult request = shadowOf(app.activity()).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.CaptureActivity.SCAN", request.intent.getAction());
        assertEquals("ONE_D_MODE", request.intent.getStringExtra("SCAN_MODE"));
        shadowOf(app.activity()).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "4006381333931"));
        assertTrue(app.waitFor("[4006381333931]", 3000));
        finish("UPLOAD form 3503");
        assertTrue(serverLog(), serverLog().contains("\"Code\" = \"4006381333931\""));
    }

    @Test
    public void gpsFixIsShownOnTheMapAndUploaded() {
        // Reports the maps shared library as installed, which the map screen opened from the
        // header button relies on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addSystemSharedLibraryName("com.google.android.maps");
        // No camera: the location kind does not depend on it.
        start(false);
        open("Kind 20: location");
        action();
        assertTrue(app.waitFor("Determining location...", 3000));
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137154);
        fix.setLongitude(11.576124);
        fix.setAccuracy(10f);
        app.location(fix);
        // The screen rounds to four decimals (48.137154 → 48.1372, 11.576124 → 11.5761), while the
        // upload keeps all six.
        assertTrue(app.waitFor("48.1372:11.5761", 5000));

        app.tap(app.activity().findViewById(R.id.HeaderBarActionButton));
        final Intent map = shadowOf(app.activity()).getNextStartedActivity();
        // The delta of 0 requires the latitude extra to match exactly.
        assertEquals(48.137154, map.getDoubleExtra("latitude", 0), 0);
        // Builds the map screen from the started intent and checks that its first overlay marks
        // the position.
        final GoogleMapsActivity maps = Robolectric.buildActivity(GoogleMapsActivity.class, map).setup().get();
        assertTrue(((MapView) maps.findViewById(R.id.mapview)).getOverlays().get(0) instanceof PositionOverlay);

        finish("UPLOAD form 3501");
        assertTrue(serverLog(), serverLog().contains("\"Position\" = \"48.137154:11.576124\""));
    }

    @Test
    public void withoutCameraCodesAreTypedAndUnknownKindsNotSupported() {
        start(false);
        open("Kind 21: typed capture");
        app.type(0, "TAG-42");
        finish("UPLOAD form 3502");
        assertTrue(serverLog(), serverLog().contains("\"Tag\" = \"TAG-42\""));
        // Each OK dismisses the post-sync OK so the next form of the category can be opened.
        app.tap("OK");
        open("Kind 22: barcode");
        // With no camera, the barcode kind shows an empty "[]" value and no action button; the
        // code is typed instead.
        assertTrue(app.screenText().contains("1D Barcode\n[]"));
        app.type(0, "4006381333931");
        finish("UPLOAD form 3503");
        app.tap("OK");

        open("Kind 10: capture image");
        assertTrue(app.screenText().contains("This screen type is not supported."));
        // Unsupported kinds still sync; the server reports the question type number instead of an
        // answer.
        finish("Encountered question type: 10");
        app.tap("OK");
        open("Kind 30: not supported");
        assertTrue(app.screenText().contains("This screen type is not supported."));
        finish("Encountered question type: 30");
    }

    @Test
    public void cancelledScanAndCameraErrorLeaveNoAnswer() {
        start(true);
        open("Kind 22: barcode");
        action();
        IntentForResult request = shadowOf(app.activity()).getNextStartedActivityForResult();
        // A cancelled scan returns no data intent. The screen then keeps no code, and the upload
        // carries an empty "Code".
        shadowOf(app.activity()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        AppHarness.idle(300);
        assertTrue(app.screenText().contains("1D Barcode\nAction\nOK"));
        finish("UPLOAD form 3503");
        assertTrue(serverLog(), serverLog().contains("\"Code\" = \"\""));
        app.tap("OK");

        // Makes the camera shadow act as if the device has no back camera, so the camera activity
        // ends with RESULT_CANCELED and the photo is uploaded empty with 0 bytes.
        DeviceCamera.noBackCamera = true;
        open("Kind 10: capture image");
        action();
        assertEquals(Activity.RESULT_CANCELED, app.camera(false).getResultCode());
        assertTrue(app.waitFor("The camera could not be started.", 3000));
        finish("UPLOAD form 3500");
        assertTrue(serverLog(), serverLog().contains("\"Photo\" = \"\" (type 0, 0 bytes of data)"));
    }

    @Test
    public void gpsLeftOffInTheSettingsGivesNoPosition() {
        // Switched off before start, so the location action opens the system location settings
        // instead of waiting for a fix. Returning from settings with RESULT_CANCELED must end with
        // no position.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start(false);
        open("Kind 20: location");
        action();
        final IntentForResult request = shadowOf(app.activity()).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
        shadowOf(app.activity()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(app.screenText(), app.waitFor("The location could not be determined.", 5000));
        finish("UPLOAD form 3501");
        assertTrue(serverLog(), serverLog().contains("\"Position\" = \"\""));
    }
}
