package com.bridelin.movilizer.client.android.screens.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.app.AppHarness;
import com.bridelin.movilizer.client.android.app.AppTest;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.imagemenu.ImageMenuBasicModeView;
import com.bridelin.movilizer.client.android.ui.imagemenu.ImageMenuPreviewModeView;
import com.bridelin.movilizer.client.android.ui.signature.CaptureSignatureView;
import com.bridelin.movilizer.client.android.ui.table.MovilizerTableRow;
import com.bridelin.movilizer.client.android.ui.table.TableListView;
import com.bridelin.movilizer.client.android.ui.table.widget.search.TableSearchEditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * J5, the richer question kinds (demo data block L5, category "Rich kinds"): each form shown,
 * answered through the app, and its answer uploaded by the sync that the form's end starts; then
 * the branches these views rest on.
 */
public class RichKindsTest extends AppTest {

    /** Starts the app and opens the form of the category "Rich kinds" with the given title. */
    private void open(final String title) {
        app.start();
        assertTrue(app.waitFor("Rich kinds", 20000));
        app.tapLine("Rich kinds");
        app.tap(title);
    }

    /** @return the first shown view of the type in the activity's window */
    private <T extends View> T view(final Class<T> type) {
        return find(app.activity().getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(final View v, final Class<T> type) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                final T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void tapId(final int id) {
        app.tap(app.activity().findViewById(id));
    }

    private static void touch(final View v, final int action, final float x, final float y) {
        final MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        AppHarness.idle(100);
    }

    /** Waits for the upload of the form; returns the server's line for the answer. */
    private String uploaded(final long muid, final int answer) {
        final long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !serverLog().contains("UPLOAD form " + muid)) {
            AppHarness.idle(200);
        }
        AppHarness.idle(300);
        for (String line : serverLog().split("\n")) {
            if (line.contains(" answer " + answer + " ")) {
                return line;
            }
        }
        throw new AssertionError("no answer " + answer + " uploaded:\n" + serverLog());
    }

    /** @return the rows the table shows, "fruit=count" each */
    private String rows() {
        final StringBuilder sb = new StringBuilder();
        final ViewGroup list = view(TableListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof MovilizerTableRow) {
                final ViewGroup row = (ViewGroup) list.getChildAt(i);
                sb.append(sb.length() > 0 ? " " : "").append(((TextView) row.getChildAt(0)).getText()).append('=')
                        .append(((TextView) row.getChildAt(1)).getText());
            }
        }
        return sb.toString();
    }

    /**
     * Kind 7 with an image wider than the screen: the preview opened by the header's switch, a spot
     * chosen there and shown below the text, uploaded with OK.
     */
    @Test
    public void imageMenu() {
        open("Kind 7: image menu");
        tapId(R.id.HeaderBarActionButton);
        // North gate sits at 250/300 per mille of the 800x100 image; the preview opens at its origin.
        touch(view(ImageMenuPreviewModeView.class), MotionEvent.ACTION_DOWN, 200, 30);
        assertTrue(app.screenText().contains("North gate"));
        app.tap("OK");
        assertTrue(uploaded(3401, 2).contains("key north = \"North gate\""));
    }

    /** Kind 7: OK before any spot is chosen uploads none as chosen (not the first spot). */
    @Test
    public void imageMenuWithoutASpot() {
        open("Kind 7: image menu");
        app.tap("OK");
        assertFalse(uploaded(3401, 2).contains("key north = \"North gate\""));
    }

    /** Kind 13 (an image that fits: basic mode): a tap on a spot answers and ends the screen at once. */
    @Test
    public void imageSelect() {
        open("Kind 13: image select");
        touch(view(ImageMenuBasicModeView.class), MotionEvent.ACTION_DOWN, 40, 30);
        assertTrue(uploaded(3402, 2).contains("key left = \"Left door\""));
    }

    /** Kind 8: a day picked on the month page, the day page one day on, the date taken with OK. */
    @Test
    public void calendar() {
        open("Kind 8: calendar");
        assertTrue(app.screenText().contains("May 2024"));
        app.tap("20");
        tapId(R.id.HeaderBarActionButton);
        assertTrue(app.screenText().contains("20. May 2024"));
        app.tap(">");
        app.tap("Take date");
        assertTrue(uploaded(3403, 1).contains("key day = \"2024-05-21\""));
    }

    /** Kind 8: a day out of the date range answers at once with the range's answer. */
    @Test
    public void calendarDayOutOfRange() {
        open("Kind 8: calendar");
        // The first "29" of the May page is 29 April; the range starts on 1 May.
        app.tap("29");
        assertTrue(uploaded(3403, 2).contains("key outside = \"2024-04-29\""));
    }

    /** Kind 9: sorted by a header, searched, a row edited in the form view, the options dialog. */
    @Test
    public void table() {
        open("Kind 9: table");
        assertEquals("Apple=12 Banana=3 Cherry=7", rows());
        // The first tap on a column turns its direction: descending, by number.
        app.tap("Count");
        assertEquals("Apple=12 Cherry=7 Banana=3", rows());
        app.type(0, "an");
        app.idle(1000);
        assertEquals("Banana=3", rows());
        app.type(0, "");
        app.tap("Cherry");
        tapId(R.id.HeaderBarActionButton);
        assertTrue(app.screenText().contains("Next row"));
        app.type(1, "9");
        tapId(R.id.HeaderBarActionButton);
        assertEquals("Apple=12 Cherry=9 Banana=3", rows());
        tapId(R.id.FooterBarActionButton);
        app.tap("Show search fields");
        // The dialog's OK, then the screen's.
        app.tap("OK");
        assertNull(view(TableSearchEditText.class));
        app.tap("OK");
        assertTrue(uploaded(3404, 15).contains("key r3 = \"9\""));
    }

    /** Kind 9: a count that is no integer keeps the question and tells so. */
    @Test
    public void tableInvalidCell() {
        open("Kind 9: table");
        // Fields: the two search fields, then the cells row by row (Apple, 12, ...).
        app.type(3, "twelve");
        app.tap("OK");
        assertEquals("Some fields hold invalid values.",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.CustomToastText)).getText().toString());
        assertTrue(app.screenText().contains("Count the stock"));
        app.type(3, "11");
        app.tap("OK");
        assertTrue(uploaded(3404, 13).contains("key r2 = \"11\""));
    }

    /** Kind 11: a signature drawn on the view goes up as PNG bytes. */
    @Test
    public void signature() {
        open("Kind 11: signature");
        assertTrue(app.screenText().contains("Please sign here"));
        final CaptureSignatureView pad = view(CaptureSignatureView.class);
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 40, 30);
        touch(pad, MotionEvent.ACTION_MOVE, 80, 20);
        touch(pad, MotionEvent.ACTION_UP, 90, 40);
        final byte[] png = pad.toPngBytes();
        assertEquals(pad.getWidth(), BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        app.tap("OK");
        assertTrue(uploaded(3405, 1).contains("key sig = \"\" (type 73, " + png.length + " bytes of data)"));
    }

    /** Kind 11: OK on an empty pad answers without data. */
    @Test
    public void signatureEmpty() {
        open("Kind 11: signature");
        app.tap("OK");
        assertTrue(uploaded(3405, 1).contains("key sig = \"\" (type 73) next -1"));
    }

    /** Kind 12: the web page question loads its answer's URL in a web view and goes on with OK. */
    @Test
    public void webPage() {
        open("Kind 12: web page");
        assertEquals("https://example.org/help.html", shadowOf(view(WebView.class)).getLastLoadedUrl());
        app.tap("OK");
        uploaded(3406, 1);
    }
}
