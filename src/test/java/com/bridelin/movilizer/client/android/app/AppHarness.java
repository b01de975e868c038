package com.bridelin.movilizer.client.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.activities.CameraActivity;
import com.bridelin.movilizer.client.android.activities.SplashScreen;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.app.StartupDelegate;
import com.bridelin.movilizer.client.settings.ManagerFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as its users start it: the launcher activity SplashScreen, which hands over to
 * MovilizerClientMain41, and acts on its screens as a user would (tap, type, Back), idling the main
 * looper while the app's own threads work. Used by the start's driver and by the job tests.
 */
public final class AppHarness {

    private ActivityController<MovilizerClientMain41> main;
    /** An activity of the app's own that it started over the main one and that shows, or null. */
    private ActivityController<? extends Activity> over;
    /** The start of that activity. */
    private ShadowActivity.IntentForResult overStart;

    /**
     * Starts the launcher activity, lets its splash hand over and starts the main activity with
     * the intent the splash sent.
     *
     * @return the main activity
     */
    public MovilizerClientMain41 start() {
        final ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // A touch ends the splash's wait early, as on a device.
        splash.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            idle(50);
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        if (next == null) {
            throw new IllegalStateException("the splash started no activity");
        }
        main = Robolectric.buildActivity(MovilizerClientMain41.class, next).setup();
        idle(500);
        return main.get();
    }

    /** @return the main activity's controller, for lifecycle steps (pause, resume, rotate) */
    public ActivityController<MovilizerClientMain41> controller() {
        return main;
    }

    /** @return the main activity */
    public MovilizerClientMain41 activity() {
        return main.get();
    }

    /** @return the activity that shows: one of the app's own that it started over the main one, else the main one */
    public Activity shown() {
        return over != null ? over.get() : main.get();
    }

    /**
     * Follows the app's own activities as a device does: one that the app started shows over the
     * main activity, which stops meanwhile; one that finished is closed, and the main activity
     * comes back with its result when it asked for one.
     *
     * @return "opened" or "closed" with the activity's name, or null when none did
     * @throws ClassNotFoundException if the started activity's class is missing
     */
    public String follow() throws ClassNotFoundException {
        if (over != null && over.get().isFinishing()) {
            final ShadowActivity closed = shadowOf(over.get());
            final String name = over.get().getClass().getSimpleName();
            over.pause().stop().destroy();
            over = null;
            main.restart();
            if (overStart.requestCode >= 0) {
                shadowOf(main.get()).receiveResult(overStart.intent, closed.getResultCode(), closed.getResultIntent());
            }
            main.resume();
            idle(300);
            return "closed " + name;
        }
        final ShadowActivity.IntentForResult next = shadowOf(main.get()).peekNextStartedActivityForResult();
        final ComponentName started = next == null ? null : next.intent.getComponent();
        if (over != null || started == null || !started.getPackageName().equals(main.get().getPackageName())
                || started.getClassName().equals(main.get().getClass().getName())) {
            return null;
        }
        overStart = shadowOf(main.get()).getNextStartedActivityForResult();
        main.pause().stop();
        over = Robolectric.buildActivity(Class.forName(started.getClassName()).asSubclass(Activity.class),
                next.intent).setup();
        idle(300);
        return "opened " + over.get().getClass().getSimpleName();
    }

    /** @return the running app's managers, as its start-up built them */
    public ManagerFactory managers() {
        return ((StartupDelegate) ReflectionHelpers.getField(main.get(), "startup")).getManagers();
    }

    /**
     * Lets the app work for about the given time: runs the main looper's due tasks while the app's
     * background threads (sync, timers) go on.
     *
     * @param millis how long
     */
    public static void idle(final long millis) {
        final long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The looper's clock goes on with the real one, so that delayed tasks come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Idles until the visible text holds the given text.
     *
     * @param text the text awaited
     * @param millis the longest wait
     * @return true if it showed
     */
    public boolean waitFor(final String text, final long millis) {
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle(100);
            if (screenText().contains(text)) {
                // The controller drops events within 50 ms after the one it handled last (its
                // fast-event window); a tap right after the screen showed would be lost.
                idle(100);
                return true;
            }
        }
        return false;
    }

    /** @return the roots that show: the open dialogs' windows last, above the activity */
    public List<View> roots() {
        final List<View> roots = new ArrayList<View>();
        roots.add(shown().getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                roots.add(d.getWindow().getDecorView());
            }
        }
        return roots;
    }

    /** @return the visible text of the screen and of any open dialog, one view a line */
    public String screenText() {
        final StringBuilder sb = new StringBuilder();
        final List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) {
                sb.append("--- dialog ---\n");
            }
            collect(roots.get(i), sb);
        }
        return sb.toString();
    }

    /**
     * @param view a view, such as a toast's
     * @return its visible text, one view a line
     */
    public static String text(final View view) {
        final StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(final View v, final StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            final CharSequence t = ((TextView) v).getText();
            final CharSequence hint = ((TextView) v).getHint();
            if (t != null && t.length() > 0) {
                sb.append(v instanceof EditText ? "[" + t + "]" : t).append('\n');
            } else if (v instanceof EditText) {
                sb.append("[").append(hint == null ? "" : hint).append("]\n");
            }
        } else if (v.getContentDescription() != null && v.isClickable()) {
            sb.append("<").append(v.getContentDescription()).append(">\n");
        }
        if (v instanceof ViewGroup) {
            final ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    /**
     * Finds the last visible view (dialogs first) whose text or content description is the given
     * text.
     *
     * @param text the text
     * @return the view, or null
     */
    public View find(final String text) {
        final List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            final View v = find(roots.get(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static View find(final View v, final String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())
                || text.equals(String.valueOf(v.getContentDescription()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            final ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                final View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the view showing the text: the view itself or the nearest clickable parent, or the row of
     * a list that holds it.
     *
     * @param text the text
     */
    public void tap(final String text) {
        View v = find(text);
        if (v == null) {
            throw new IllegalStateException("no view shows \"" + text + "\"");
        }
        tap(v);
    }

    /**
     * Taps the line shown that starts with the text, such as a category with its count.
     *
     * @param start the line's start
     */
    public void tapLine(final String start) {
        for (String line : screenText().split("\n")) {
            if (line.startsWith(start)) {
                tap(line);
                return;
            }
        }
        throw new IllegalStateException("no line starts with \"" + start + "\"");
    }

    /**
     * Taps a view: a row of a list goes through the list's item click, else the view or its nearest
     * clickable parent is clicked.
     *
     * @param view the view
     */
    public void tap(final View view) {
        View v = view;
        while (v != null) {
            final Object parent = v.getParent();
            if (parent instanceof AdapterView) {
                final AdapterView<?> list = (AdapterView<?>) parent;
                final int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                break;
            }
            if (v.isClickable() || v.hasOnClickListeners()) {
                v.performClick();
                break;
            }
            v = parent instanceof View ? (View) parent : null;
        }
        if (v == null) {
            view.performClick();
        }
        idle(300);
    }

    /**
     * Chooses a row of the first list shown (dialogs first).
     *
     * @param position the row
     */
    public void row(final int position) {
        final List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            final AdapterView<?> list = findList(roots.get(i));
            if (list != null) {
                final ListAdapter adapter = (ListAdapter) list.getAdapter();
                final View row = adapter.getView(position, null, list);
                list.performItemClick(row, position, adapter.getItemId(position));
                idle(300);
                return;
            }
        }
        throw new IllegalStateException("no list shows");
    }

    private static AdapterView<?> findList(final View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof AdapterView) {
            return (AdapterView<?>) v;
        }
        if (v instanceof ViewGroup) {
            final ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                final AdapterView<?> found = findList(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Types into the focused text field, else into the given n-th visible field (dialogs first).
     *
     * @param index the field's index among the visible fields, used when none has the focus
     * @param text the text
     */
    public void type(final int index, final String text) {
        final List<EditText> fields = new ArrayList<EditText>();
        final List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0 && fields.isEmpty(); i--) {
            fields(roots.get(i), fields);
        }
        if (fields.isEmpty()) {
            throw new IllegalStateException("no text field shows");
        }
        EditText field = fields.get(Math.min(index, fields.size() - 1));
        field.requestFocus();
        field.setText(text);
        idle(200);
    }

    private static void fields(final View v, final List<EditText> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof EditText) {
            out.add((EditText) v);
        }
        if (v instanceof ViewGroup) {
            final ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                fields(g.getChildAt(i), out);
            }
        }
    }

    /** Presses Back: to the open dialog, else to the activity that shows. */
    public void back() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        final KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        if (dialog != null && dialog.isShowing()) {
            dialog.dispatchKeyEvent(down);
            dialog.dispatchKeyEvent(up);
        } else {
            shown().dispatchKeyEvent(down);
            shown().dispatchKeyEvent(up);
        }
        idle(300);
    }

    /**
     * Runs the app's camera activity that the app asked for (request 0) on the device camera, taps
     * its capture button or not, and hands its result back.
     *
     * @param capture whether to take the picture
     * @return the camera activity's shadow, with its result
     */
    public ShadowActivity camera(final boolean capture) {
        final ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        if (request == null || request.requestCode != 0) {
            throw new IllegalStateException("the app asked for no picture");
        }
        final ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class,
                request.intent).setup();
        if (capture) {
            camera.get().findViewById(R.id.captureButton).performClick();
            idle(300);
        }
        final ShadowActivity result = shadowOf(camera.get());
        camera.pause().stop().destroy();
        shadowOf(main.get()).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
        idle(500);
        return result;
    }

    /**
     * Gives the device a GPS fix.
     *
     * @param fix the position
     */
    public void location(final Location fix) {
        shadowOf((LocationManager) main.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle(300);
    }

    /**
     * Saves a picture of the screen (the topmost window) as PNG.
     *
     * @param file the file
     * @throws IOException if it can't be written
     */
    public void screenshot(final String file) throws IOException {
        final List<View> roots = roots();
        final View root = roots.get(roots.size() - 1);
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
