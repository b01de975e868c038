/*
 * Drives the app through the forms of the "Peripherals" category and checks what each form shows
 * and what the server logs after the form's closing sync. Each test first sets up the far end on
 * this machine: a one-shot echo socket, the harness's server for HTTP, the DevicePrinter shadow
 * for Bluetooth, or Robolectric's location and package-manager shadows. It then calls open, which
 * writes the "peripherals" settings file and navigates to the form. Server-log assertions come
 * only after finish, which waits for the sync's success message. DevicePrinter.connected is static
 * and outlives a test, so the printer test resets it before use.
 */
package com.bridelin.movilizer.client.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;

import com.bridelin.movilizer.client.android.app.AppHarness;
import com.bridelin.movilizer.client.android.app.AppTest;
import com.bridelin.movilizer.client.android.app.DevicePrinter;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * J19: the L6 forms of the "Peripherals" category, whose enter scripts open connections (the
 * device's "peripherals" settings point them at this machine), show what came back and put it in
 * data containers that the form's sync uploads.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DevicePrinter.class)
public class ScriptConnectionsTest extends AppTest {

    /** Writes the device's settings, starts the app and opens the form. */
    private void open(final String form, final String settings) throws IOException {
        // MODE_PRIVATE replaces any earlier settings file, so each test starts from only the lines
        // it passes. The file is written before app.start(), so it is in place when the app
        // starts.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("peripherals",
                Context.MODE_PRIVATE)) {
            out.write(settings.getBytes("UTF-8"));
        }
        app.start();
        // The app gets 30 s to reach the main menu before the test fails.
        assertTrue(app.waitFor("Capture (", 30000));
        app.tapLine("Capture (");
        app.tapLine("Peripherals (");
        app.tap(form);
    }

    /** Ends the form and waits for the sync that uploads it. */
    private void finish() {
        app.tap("OK");
        assertTrue(app.waitFor("Synchronization successful", 10000));
        // After the success message, this polls up to 50 × 100 ms = 5 s for an "OK" to appear. It
        // stops early once find returns one and asserts nothing if none shows.
        for (int i = 0; i < 50 && app.find("OK") == null; i++) {
            AppHarness.idle(100);
        }
    }

    @Test
    public void fileHttpAndSocketOnThisMachine() throws Exception {
        // External storage is reported mounted so the script's file write can land in the
        // directory read back after the form.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port. The socket stays open until the socket reply
        // has been seen on screen.
        try (ServerSocket echo = new ServerSocket(0)) {
            // Serves exactly one connection: it reads one line and answers "PONG " plus that line,
            // so "PING" becomes "PONG PING\n". An IOException only ends this thread, and the test
            // then fails on the wait below.
            final Thread answer = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    final String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    new PrintStream(s.getOutputStream(), true).print("PONG " + line + "\n");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            // Started before the form opens, so accept() is already waiting when the script
            // connects.
            answer.start();
            // Settings are key=value lines joined by "\n". "http" points at the harness server and
            // "socket" at the echo port.
            open("Peripherals: file, HTTP, socket", "http=http://localhost:" + server.getPort()
                    + "/\nsocket=socket://localhost:" + echo.getLocalPort() + "\n");
            assertTrue(app.screenText(), app.waitFor("Socket: PONG PING", 10000));
        }
        // The file must hold exactly this text, newline included.
        assertEquals("written by MEL\n", new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "l6-peripherals.txt").toPath()), "UTF-8"));
        finish();
        // These checks are on the whole log, so each asserts only that the line appears somewhere
        // in it.
        assertTrue(serverLog(), serverLog().contains(") = \"written by MEL\n\""));
        assertTrue(serverLog(), serverLog().contains(") = \"sync server: POST the sync request"));
        assertTrue(serverLog(), serverLog().contains("CONTAINER devices.socket (type 0, form 3510, "));
        assertTrue(serverLog(), serverLog().contains(") = \"PONG PING\""));
    }

    @Test
    public void bluetoothPrinterGetsTheMergedImagesAsPcx() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Cleared so the poll below waits for this test's connection, not one left by an earlier
        // test.
        DevicePrinter.connected = null;
        open("Peripherals: Bluetooth printer", "printer=btspp://0011223344AA:1\n");
        // Waits up to 100 × 100 ms = 10 s for the app to open the printer connection.
        for (int i = 0; i < 100 && DevicePrinter.connected == null; i++) {
            AppHarness.idle(100);
        }
        // Reads back the bytes the app wrote to the shadow printer, in order: first the 6-byte
        // "PRINT\n" command, then the 128-byte PCX header.
        final DataInputStream printed = new DataInputStream(DevicePrinter.connected.getOutputStreamSink());
        final byte[] command = new byte[6];
        printed.readFully(command);
        assertEquals("PRINT\n", new String(command, "UTF-8"));
        final byte[] header = new byte[128];
        printed.readFully(header);
        // a PCX picture: maker 10, run-length encoded, 1 bit a pixel, 40 x 20 pixels
        assertEquals(10, header[0]);
        assertEquals(1, header[2]);
        assertEquals(1, header[3]);
        // In the PCX header, bytes 8 and 10 are the low bytes of Xmax and Ymax, which are size
        // minus one: 40 − 1 = 39 and 20 − 1 = 19. `& 0xff` reads the signed byte as 0..255, and
        // only the low bytes are checked.
        assertEquals(39, header[8] & 0xff);
        assertEquals(19, header[10] & 0xff);
        // Plays the printer's reply; the script shows it and stores it in the devices.printer
        // container.
        DevicePrinter.connected.getInputStreamFeeder().write("PRINTED\n".getBytes("UTF-8"));
        assertTrue(app.screenText(), app.waitFor("to the printer: PRINTED", 15000));
        finish();
        assertTrue(serverLog(), serverLog().contains("CONTAINER devices.printer (type 0, form 3511, "));
        assertTrue(serverLog(), serverLog().contains(") = \"PRINTED\""));
        assertTrue(serverLog(), serverLog().contains("CONTAINER devices.pcx (type 0, form 3511, "));
    }

    @Test
    public void gpsPositionAndExecIntent() throws Exception {
        // Registers a maps activity for this exact geo intent so that an activity with this data
        // can be resolved and started by the exec form later in the test.
        final Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:48.137154,11.576124"));
        final ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.example.maps";
        maps.activityInfo.name = "com.example.maps.MapActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(geo, maps);
        // Empty settings: the GPS form needs no peripheral address.
        open("Peripherals: GPS", "");
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137154);
        fix.setLongitude(11.576124);
        fix.setAccuracy(10f);
        // Re-sends the fix on every pass, up to 50 × 200 ms = 10 s, so it arrives whenever the app
        // starts listening; the loop ends as soon as the position is on screen.
        for (int i = 0; i < 50 && !app.screenText().contains("Position: 48.137154:11.576124"); i++) {
            shadowOf((LocationManager) app.activity().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            AppHarness.idle(200);
        }
        assertTrue(app.screenText(), app.screenText().contains("Position: 48.137154:11.576124"));
        finish();
        assertTrue(serverLog(), serverLog().contains(") = \"48.137154:11.576124\""));
        // Dismisses the OK that finish waited for, so the next form's title can be tapped.
        app.tap("OK");

        app.tap("Peripherals: exec intent");
        assertTrue(app.screenText(), app.waitFor("Map app started on connection 0", 10000));
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only the data URI is compared, not the intent's component or flags.
        assertEquals(geo.getData(), started.getData());
        finish();
        assertTrue(serverLog(), serverLog().contains("CONTAINER devices.exec (type 0, form 3513, "));
    }

    @Test
    public void refusedConnectionGivesNoKeyAndReachesTheJournal() throws Exception {
        // A port is taken from a socket that is closed at once, so nothing listens on it when the
        // script connects. The script is expected to show connection key -1, and the failure is
        // expected as error 382 in the synced journal.
        final int closed;
        try (ServerSocket gone = new ServerSocket(0)) {
            closed = gone.getLocalPort();
        }
        open("Peripherals: refused connection", "socket=socket://localhost:" + closed + "\n");
        assertTrue(app.screenText(), app.waitFor("Connection -1", 20000));
        finish();
        assertTrue(serverLog(), serverLog().contains("ERROR 382 severity 2"));
        assertTrue(serverLog(), serverLog().contains("CONTAINER devices.refused (type 0, form 3514, "));
    }
}
