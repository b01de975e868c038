/*
 * Fake questionnaire record and event dispatcher for checking the events a view sends back. The
 * record getters return fixed data for 40 positions; hints, numbers and answer parts are derived
 * from pos / 10 and pos % 10. postFastEvent and postDelayedEvent save the delay and data of the
 * latest event under the instance lock, while postEvent and dispatchEvent throw.
 * verifyEventSequence opens a view on a Controller with this object as both record and dispatcher,
 * then pauses it and checks the saved event against getHint and getNumberAt. It then reopens the
 * view, resumes it and expects a second event with null data.
 */
package com.bridelin.movilizer.client.diagnostics.stubs;

import com.bridelin.movilizer.client.app.Controller;
import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.model.AnswerItem;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.list.PathKey;
import com.bridelin.movilizer.client.list.PreparedMenuHierarchy;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.MultiRecord;
import com.bridelin.movilizer.client.app.EventDispatcher;
import com.bridelin.movilizer.client.data.ResultValue;
import com.bridelin.util.StringUtils;

import java.util.Vector;

/**
 * Test questionnaire with fixed questions and hints, used to check the events sent back by a view.
 */
public final class MockQuestionnaire implements MultiRecord, EventDispatcher {

    /**
     * Holds the delay argument of the latest recorded event, boxed. It is null after a reset until
     * a callback arrives, so if no event was posted, intValue() in verifyEventSequence throws
     * NullPointerException.
     */
    private Integer lastEventId;
    /**
     * Holds the data argument of the latest recorded event. verifyEventSequence casts it to Vector
     * after the pause step and requires it to be null after the resume step.
     */
    private Object lastEventData;

    @Override
    public int getLength() {
        // Forty items. verifyEventSequence requires exactly this many entries in the event data
        // and compares positions 0 to 39 against getHint.
        return 40;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public BytePair getPart(int index) {
        return BytePair.DEFAULT;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public String getLabelText() {
        return "test qtext 1234567890 1234567890 1 2 3 4 5 6 7 8 9 0 ?";
    }

    @Override
    public String getTitle() {
        return "title 1 2 3 4 5 6 7 8 9";
    }

    @Override
    public boolean isEnabledAt(int pos) {
        return false;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public String getStringAt(int pos) {
        // Positions 0 to 3 give a plain string, an empty string, an escaped non-ASCII string and
        // null. Every other position gives "abc" followed by the number, e.g. 12 gives "abc12".
        switch (pos) {
            case 0 :
                return "abc";
            case 1 :
                return "";
            case 2 :
                return "###\u00f6\u00e4\u00fc\u00df\u00d6\u00c4\u00dc";
            case 3 :
                return null;
            default :
                return "abc" + pos;
        }
    }

    @Override
    public void setFlag(byte id, boolean set) {}

    @Override
    public short getShortOf(int pos) {
        return 0;
    }

    @Override
    public String getTextOf(int pos) {
        return null;
    }

    @Override
    public int getTrackId() {
        return 0;
    }

    @Override
    public long getTimestamp() {
        return 1;
    }

    @Override
    public Object getValue(int pos) {
        return null;
    }

    @Override
    public boolean isFlagSet(byte id) {
        return false;
    }

    @Override
    public String getHint(int pos) {
        String result = null;
        // The group pos / 10 selects the hint. Group 0 (0 to 9) branches on pos % 10: 1 to 6 give
        // fixed sample values, 8 stays null, and 0, 7 and 9 get the long default string. Group 1
        // gives "", group 2 gives the escaped string, and 30 or more stays null.
        switch (pos / 10) {
            case 0 :
                switch (pos % 10) {
                    case 1 :
                        result = "user@mail.example";
                        break;
                    case 2 :
                        result = "1245";
                        break;
                    case 3 :
                        result = "0049123456";
                        break;
                    case 4 :
                        result = "http://www.google.de";
                        break;
                    case 5 :
                        result = "123.456";
                        break;
                    case 6 :
                        result = "option 1";
                        break;
                    case 8 :
                        break;
                    default :
                        result = "abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcde12345abcde";
                        break;
                }
                break;
            case 1 :
                result = "";
                break;
            case 2 :
                result = "###\u00f6\u00e4\u00fc\u00df\u00d6\u00c4\u00dc";
                break;
        }
        return result;
    }

    @Override
    public int[] getIntsFor(byte id) {
        return new int[0];
    }

    @Override
    public int getIntAt(int pos) {
        return 0;
    }

    @Override
    public int getNumberAt(int pos) {
        int value = 0;
        // Returns pos % 10 for digits 0 to 8. Case 9 keeps the initial 0, so 7 gives 7 and 19
        // gives 0. A negative pos has a negative remainder, matches no case and also gives 0.
        switch (pos % 10) {
            case 0 :
                value = 0;
                break;
            case 1 :
                value = 1;
                break;
            case 2 :
                value = 2;
                break;
            case 3 :
                value = 3;
                break;
            case 4 :
                value = 4;
                break;
            case 5 :
                value = 5;
                break;
            case 6 :
                value = 6;
                break;
            case 7 :
                value = 7;
                break;
            case 8 :
                value = 8;
                break;
            case 9 :
                break;
        }
        return value;
    }

    @Override
    public Object getObjectAt(int pos) {
        return null;
    }

    @Override
    public byte getModeA() {
        return 0;
    }

    @Override
    public byte getModeB() {
        return 0;
    }

    @Override
    public byte getKind() {
        return 5;
    }

    @Override
    public byte getKindAt(int pos) {
        return 0;
    }

    @Override
    public byte getByteAt(int pos) {
        return 0;
    }

    @Override
    public byte getLayoutX() {
        return 0;
    }

    @Override
    public byte getLayoutY() {
        return 0;
    }

    @Override
    public byte getDispMode() {
        return 0;
    }

    @Override
    public byte getDispVariant() {
        return 0;
    }

    @Override
    public AnswerItem[] getParts(int pos) {
        // Always a one-element array. Group pos / 10 picks the label: 0 gives "option 1", 1 gives
        // "" and 2 gives the escaped string. From 30 on, the array holds a null element, not a
        // null array.
        AnswerItem[] result = new AnswerItem[1];
        switch (pos / 10) {
            case 0 :
                result[0] = new AnswerItem("option 1", "harakiri", false);
                break;
            case 1 :
                result[0] = new AnswerItem("", "harakiri", false);
                break;
            case 2 :
                result[0] = new AnswerItem("###\u00f6\u00e4\u00fc\u00df\u00d6\u00c4\u00dc", "harakiri", false);
                break;
            default :
                result[0] = null;
                break;
        }
        return result;
    }

    @Override
    public byte getPriority(int pos) {
        return -1;
    }

    @Override
    public Object getExtra() {
        return null;
    }

    @Override
    public boolean hasColumn(int pos) {
        return false;
    }

    @Override
    public boolean isDispBit() {
        return false;
    }

    @Override
    public Theme getKey() {
        return null;
    }

    @Override
    public int getColumnCount() {
        return 0;
    }

    @Override
    public BytePair getBytePair(int pos) {
        return BytePair.DEFAULT;
    }

    @Override
    public PreparedMenuHierarchy getSortOrder() {
        return null;
    }

    @Override
    public byte getByteAtIndex(int index) {
        return 0;
    }

    @Override
    public PathKey[] getColumnTypes() {
        return null;
    }

    @Override
    public PropertyAccessor getSpec() {
        return null;
    }

    @Override
    public void postEvent(int id, int delay) {
        // Event delivery is expected only through postFastEvent or postDelayedEvent, so a view
        // that reports through this path makes the test fail.
        throw new RuntimeException("performInternal() should not be called!");
    }

    @Override
    public void postFastEvent(int id, int delay, EventData data) {
        // Written under the same lock that verifyEventSequence reads under. A later event
        // overwrites this one, so only the last event before the check is examined.
        synchronized (this) {
            lastEventId = new Integer(delay);
            lastEventData = data;
        }
    }

    @Override
    public void dispatchEvent(int type, int id, EventData data) {
        throw new RuntimeException("performInternal() should not be called!");
    }

    @Override
    public void postDelayedEvent(int id, int delay, EventData data, int type) {
        synchronized (this) {
            lastEventId = new Integer(delay);
            lastEventData = data;
        }
    }

    /**
     * Runs two rounds on the controller: open then pause, expecting delay 240 with the answer
     * data, and open then resume, expecting delay 241 with null data. Each round clears the
     * recorded event first so an earlier event cannot satisfy it.
     */
    public void verifyEventSequence(Controller controller) throws InterruptedException {
        synchronized (this) {
            lastEventId = null;
            lastEventData = null;
        }
        // Both trailing arguments are this mock, which implements both MultiRecord and
        // EventDispatcher.
        controller.openView(-1, 9, this, this);
        // The 200 ms sleeps give the view time to post its event. If nothing arrives within that
        // window, lastEventId is still null when checked.
        Thread.sleep(200);
        controller.pause();
        Thread.sleep(200);
        synchronized (this) {
            String msg;
            if (lastEventId.intValue() != 240) {
                throw new IllegalStateException("Wrong event was triggered for OK: " + lastEventId);
            }
            Vector data = (Vector) lastEventData;
            if (data.size() != 40) {
                throw new IllegalStateException("Invalid number of items in eventdata: " + data.size());
            }

            // Each entry is read as a ResultValue's text; a null entry counts as "". An entry of
            // another type raises ClassCastException and is passed to nullToEmpty instead.
            for (int i = 0; i < 40; i++) {
                String value;
                try {
                    ResultValue rw = (ResultValue) data.elementAt(i);
                    if (rw == null) {
                        value = "";
                    } else {
                        value = StringUtils.nullToEmpty(rw.getText());
                    }
                } catch (ClassCastException e) {
                    value = StringUtils.nullToEmpty(data.elementAt(i));
                }
                String hint = StringUtils.nullToEmpty(getHint(i));
                // An entry passes if it equals the hint or is a single space. An empty value fails
                // only where getNumberAt is 0 or 7. For example, position 5 (hint "123.456",
                // number 5) passes when empty, while position 7 (long hint, number 7) fails. Any
                // other mismatch fails.
                if (!value.equals(hint)) {
                    if (!value.equals(" ")) {
                        if (value.equals("")) {
                            if (getNumberAt(i) == 0 || getNumberAt(i) == 7) {
                                msg = "Invalid eventdata for " + i + ": " + value + " != " + hint + ", with constraint: "
                                        + getNumberAt(i);
                                throw new IllegalStateException(msg);
                            }
                        } else {
                            msg = "Invalid eventdata for " + i + ": " + value + " != " + hint + ", with constraint: "
                                    + getNumberAt(i);
                            throw new IllegalStateException(msg);
                        }
                    }
                }
            }
        }

        synchronized (this) {
            lastEventId = null;
            lastEventData = null;
        }
        // Second round: same reset and reopen, this time followed by resume.
        controller.openView(-1, 9, this, this);
        Thread.sleep(200);
        controller.resume();
        Thread.sleep(200);
        synchronized (this) {
            // The resume step must have produced delay 241 with no data.
            if (lastEventId.intValue() != 241) {
                throw new IllegalStateException("Wrong event was triggered for Back: " + lastEventId);
            }
            if (lastEventData != null) {
                throw new IllegalStateException("Back should have null eventdata: " + lastEventData);
            }
        }
    }
}
