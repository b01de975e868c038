/*
 * Answers one form per question kind (0–6) of the "Question kinds" category through real view taps
 * and typing, then checks the server log's line for the uploaded form's id. open starts the app
 * and reaches the form. okAndUpload or awaitUpload then waits for the upload and returns the whole
 * server log, so later contains checks can match any part of it. The static views walker collects
 * visible views in tree order and backs the helpers field, dialogRows and the category tap. touch
 * and touchIcon send raw down/up events for text-field icons and pickers that a plain tap does not
 * reach.
 */
package com.bridelin.movilizer.client.android.screens.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.activities.FullSizeImageActivity;
import com.bridelin.movilizer.client.android.app.AppHarness;
import com.bridelin.movilizer.client.android.app.AppTest;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.commons.checkbox.CheckboxItem;
import com.bridelin.movilizer.client.android.ui.commons.datetime.DateTimeEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * J5, kinds 0 to 6: each kind's form of the demo data (category "Question kinds") shown, answered
 * through the app and its value printed by the server after the form's closing sync.
 */
public class QuestionKindsTest extends AppTest {

    /** Opens a form of the "Question kinds" category from the main menu. */
    private void open(final String title) {
        app.start();
        assertTrue(app.screenText(), app.waitFor("Question kinds", 30000));
        // The category row is matched by prefix because its text goes on past the name. The first
        // visible match in tree order is tapped.
        app.tap(views(app.activity().getWindow().getDecorView(),
                v -> v instanceof TextView && text(v).startsWith("Question kinds")).get(0));
        assertTrue(app.screenText(), app.waitFor(title, 5000));
        app.tap(title);
        // Gives the form's screen a second to lay out before the test reads or taps it.
        app.idle(1000);
    }

    /** Presses OK and waits for the form's upload; @return the server's log. */
    private String okAndUpload(final String muid) {
        app.tap("OK");
        return awaitUpload(muid);
    }

    private String awaitUpload(final String muid) {
        // Waits against the wall clock: up to 30 s, polling every 200 ms, for the upload line of
        // this form id. It then idles another 500 ms before the final check, whose message carries
        // the log and the screen so a timeout shows both.
        final long end = System.currentTimeMillis() + 30000;
        while (!serverLog().contains("UPLOAD form " + muid) && System.currentTimeMillis() < end) {
            AppHarness.idle(200);
        }
        AppHarness.idle(500);
        assertTrue(serverLog() + "\n" + app.screenText(), serverLog().contains("UPLOAD form " + muid));
        return serverLog();
    }

    private static String text(final View v) {
        // String.valueOf turns a null text into "null" rather than throwing.
        return String.valueOf(((TextView) v).getText());
    }

    /** @return the visible views under the root that pass the test, in tree order */
    private static List<View> views(final View v, final Predicate<View> test) {
        // Pre-order walk. A view that is not VISIBLE (INVISIBLE or GONE) is skipped together with
        // its whole subtree, so indexes count only what is shown.
        final List<View> out = new ArrayList<View>();
        if (v.getVisibility() == View.VISIBLE) {
            if (test.test(v)) {
                out.add(v);
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) v).getChildAt(i), test));
            }
        }
        return out;
    }

    /** A tap as a finger gives it: down and up at a point of the view. */
    private static void touch(final View v, final float x, final float y) {
        // obtain(downTime, eventTime, action, x, y, metaState): the up event comes 10 ms after the
        // down at the same point, followed by 300 ms of idling so the view can react.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle(300);
    }

    /** Touches a text field's action icon at its right end. */
    private static void touchIcon(final View field) {
        // Touches 2 px left of where the right padding begins, vertically centred, which falls on
        // the icon drawn in that padding. For example, width 300 and padding 40 gives x = 258.
        touch(field, field.getWidth() - field.getPaddingRight() - 2, field.getHeight() / 2f);
    }

    private View content() {
        return app.activity().findViewById(android.R.id.content);
    }

    /** @return the n-th visible text field of the screen (0 is the search bar where one shows) */
    private EditText field(final int n) {
        return (EditText) views(content(), v -> v instanceof EditText).get(n);
    }

    /** @return the rows of the topmost window (the SMS / call dialog) showing the text */
    private List<View> dialogRows(final String text) {
        // The last root is the topmost window, such as the number dialog. Rows are matched by
        // exact text, and index 0 is the SMS row and index 1 the call row, as
        // kind5ActionsStartOtherApps uses them.
        final List<View> roots = app.roots();
        return views(roots.get(roots.size() - 1), v -> v instanceof TextView && text.equals(text(v)));
    }

    @Test
    public void kind0MessageShownAndConfirmed() {
        open("Kind 0: message");
        assertTrue(app.screenText(), app.screenText().contains("The warehouse closes at six."));
        assertTrue(okAndUpload("3300"), serverLog().contains("answer 1 \"The warehouse closes at six.\""));
    }

    @Test
    public void kind1ImageTapOpensFullSizeImage() {
        open("Kind 1: image");
        assertTrue(app.screenText(), app.screenText().contains("Tap to enlarge"));
        // The image is the view with id 0 in the content tree.
        final View image = content().findViewById(0);
        assertTrue(image instanceof ImageView && ((ImageView) image).getDrawable() != null);
        app.tap(image);
        final Intent intent = shadowOf(app.activity()).getNextStartedActivityForResult().intent;
        assertEquals(FullSizeImageActivity.class.getName(), intent.getComponent().getClassName());
        final FullSizeImageActivity full = Robolectric.buildActivity(FullSizeImageActivity.class, intent).setup().get();
        final ImageView big = (ImageView) full.findViewById(R.id.FullSizeImageView);
        // The full-size screen must show the bitmap at its width of 16 pixels.
        assertEquals(16, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
        full.finish();
        assertTrue(okAndUpload("3301"), serverLog().contains("question 1 \"Image\""));
    }

    @Test
    public void kind2And14SingleSelectWithSearchBar() {
        open("Kind 2/14: single select");
        // five answers or more: the search bar filters the list
        app.type(0, "Da");
        app.idle(1500);
        assertFalse(app.screenText(), app.screenText().contains("Cherry"));
        // the chosen row's place in the filtered list maps back to its answer
        app.tap("Date");
        app.tap("OK");
        // OK on the first question leads to the form's second question.
        assertTrue(app.screenText(), app.waitFor("Pick a size", 5000));
        app.tap("Large");
        final String log = okAndUpload("3302");
        assertTrue(log, log.contains("key date = \"Date\""));
        assertTrue(log, log.contains("key l = \"Large\""));
    }

    @Test
    public void kind3FullTextTyped() {
        open("Kind 3: full text");
        app.type(0, "Door is stuck");
        assertTrue(serverLog(), okAndUpload("3303").contains("\"Remarks\" = \"Door is stuck\""));
    }

    @Test
    public void kind4MultiSelectSeveralChosen() {
        open("Kind 4: multi select");
        app.tap("Cheese");
        app.tap("Olives");
        final String log = okAndUpload("3304");
        assertTrue(log, log.contains("key cheese = \"Cheese\"") && log.contains("key olives = \"Olives\""));
        assertFalse(log, log.contains("key ham"));
    }

    @Test
    public void kind4ExclusiveEntryClearsTheOthers() {
        open("Kind 4: multi select");
        app.tap("Cheese");
        app.tap("No toppings");
        final String log = okAndUpload("3304");
        assertTrue(log, log.contains("key none = \"No toppings\""));
        assertFalse(log, log.contains("key cheese"));
    }

    @Test
    public void kind5MultiTextFieldsPickersAndGroup() {
        open("Kind 5: multi text");
        app.type(1, "Alice");
        // Typed with a decimal comma; the upload expects the value as "3.5".
        app.type(6, "3,5");
        // Touching the field opens the colour choice, from which "Green" is tapped; the date and
        // time fields each open a picker that is confirmed with OK.
        touch(field(7), 5, 5);
        app.tap("Green");
        final DateTimeEditText day = (DateTimeEditText) field(8);
        touch(day, 5, 5);
        app.tap("OK");
        final DateTimeEditText time = (DateTimeEditText) field(9);
        touch(time, 5, 5);
        app.tap("OK");
        assertNotNull(day.getValue());
        assertNotNull(time.getValue());
        final CheckboxItem agreed = (CheckboxItem) views(content(), v -> v instanceof CheckboxItem).get(0);
        // Taps the checkbox's first child; a checked box uploads as "X".
        app.tap(agreed.getContainer().getChildAt(0));
        // the group starts closed; its header opens it
        assertFalse(app.screenText(), app.screenText().contains("Note"));
        app.tap("Details");
        app.type(10, "Back door");
        final String log = okAndUpload("3305");
        // The date and time values are read back from the fields, since the test confirms the
        // pickers' defaults without setting them.
        for (String value : new String[] {"name = \"Alice\"", "weight = \"3.5\"", "colour = \"Green\"",
            "day = \"" + day.getValue() + "\"", "time = \"" + time.getValue() + "\"", "agreed = \"X\"", "note = \"Back door\""}) {
            assertTrue(log, log.contains("key " + value));
        }
    }

    @Test
    public void kind5ActionsStartOtherApps() {
        open("Kind 5: multi text");
        app.type(2, "alice@example.com");
        // Typed with brackets, a space and a hyphen; the number dialog lists it as the digits
        // "03012345".
        app.type(4, "(030) 123-45");
        app.type(5, "http://example.com");
        app.idle(1500);
        final ShadowActivity shadow = shadowOf(app.activity());
        touchIcon(field(2));
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does, so the
        // mail action and address are read from the inner intent.
        final Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("alice@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        touchIcon(field(4));
        app.tap(dialogRows("03012345").get(0));
        final Intent sms = shadow.getNextStartedActivity();
        // Action and data are joined into one string so one comparison checks both.
        assertEquals(Intent.ACTION_VIEW + " sms:03012345", sms.getAction() + " " + sms.getData());
        touchIcon(field(4));
        app.tap(dialogRows("03012345").get(1));
        final Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:03012345", call.getAction() + " " + call.getData());
        touchIcon(field(5));
        final Intent web = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://example.com", web.getAction() + " " + web.getData());
    }

    @Test
    public void kind5BadValueKeepsTheScreen() {
        open("Kind 5: multi text");
        // An incomplete address must block OK. The test expects the toast's message, the same
        // screen, and no upload for 3305; after a valid address the same OK uploads.
        app.type(2, "alice@");
        app.idle(1500);
        app.tap("OK");
        app.idle(3000);
        final View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Please enter a valid e-mail address.",
                ((TextView) toast.findViewById(R.id.CustomToastText)).getText().toString());
        assertTrue(app.screenText(), app.screenText().contains("Fill in the contact"));
        assertFalse(serverLog(), serverLog().contains("UPLOAD form 3305"));
        app.type(2, "alice@example.com");
        app.idle(1500);
        assertTrue(okAndUpload("3305"), serverLog().contains("key mail = \"alice@example.com\""));
    }

    @Test
    public void kind6MenuButtonEndsTheScreen() {
        open("Kind 6: menu");
        app.tap("Orders");
        // Tapping a menu entry ends the screen without OK, so the upload is awaited directly.
        assertTrue(serverLog(), awaitUpload("3306").contains("key orders = \"Orders\""));
    }
}
