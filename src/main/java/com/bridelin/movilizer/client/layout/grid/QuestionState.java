/*
 * Adapts one movelet question into the record interfaces a grid or list layout reads, keeping the
 * stored replies, the current replies and a table of answer cycles side by side. The constructor
 * loads replies into oldReplies, from the decrypted stored reply or from the question's predefined
 * values, then copies them into newReplies and creates the MEL runner. buildTable fills the
 * QuestionTable with cycles from the question's answers, runs the enter script and then rebuilds
 * each cycle with its options sorted; restoreState then copies the current replies into those
 * cycles, so it has cycles to fill only after buildTable. applySelection turns a value chosen in
 * the UI into Answers, depending on the question type, and replaces newReplies with them;
 * applySelectionAndValues then runs the leave-OK prepare script and the validations. Most
 * interface getters look up a cycle or cell in the table by index and pass its text through the
 * shared replacement table.
 */
package com.bridelin.movilizer.client.layout.grid;

import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.sorting.ByteSortKey;
import com.bridelin.movilizer.client.sorting.QuickSorter;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.cache.MoveletMelRunner;
import com.bridelin.movilizer.client.customization.CustomizationManager;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.dataaccess.DataaccessManager;
import com.bridelin.movilizer.client.cycle.Answer;
import com.bridelin.movilizer.client.cycle.CycleState;
import com.bridelin.movilizer.client.cycle.QuestionCycle;
import com.bridelin.movilizer.client.cycle.QuestionTable;
import com.bridelin.movilizer.client.cycle.StateRegistry;
import com.bridelin.movilizer.client.list.PathKey;
import com.bridelin.movilizer.client.list.PreparedMenuHierarchy;
import com.bridelin.movilizer.client.data.ProfileRecord;
import com.bridelin.movilizer.client.data.ShortRecord;
import com.bridelin.movilizer.client.data.BinaryRecord;
import com.bridelin.movilizer.client.data.TaggedRecord;
import com.bridelin.movilizer.client.data.BlobRecord;
import com.bridelin.movilizer.client.data.ValueRecord;
import com.bridelin.movilizer.client.data.DetailRecord;
import com.bridelin.movilizer.client.data.IndexedValues;
import com.bridelin.movilizer.client.data.MultiRecord;
import com.bridelin.movilizer.client.data.KeyedRecord;
import com.bridelin.movilizer.client.data.MutableRecord;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.ResultValue;
import com.bridelin.movilizer.client.model.AnswerItem;
import com.bridelin.movilizer.client.model.Question;
import com.bridelin.movilizer.client.model.Reply;
import com.bridelin.movilizer.client.model.ReplyItem;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.DateTimeUtils;
import com.bridelin.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class QuestionState implements ProfileRecord, ShortRecord, BinaryRecord, TaggedRecord, BlobRecord, ValueRecord, DetailRecord, IndexedValues, MultiRecord, KeyedRecord, MutableRecord {
    /**
     * Holds client.getAuthProtocol(); it is the source of the theme, the property accessor and the
     * icon lookups used by getIntAt, getKey, getSpec, getExtra and getObjectAt.
     */
    private final CustomizationManager settings;
    private final int columnCount;
    private final Question question;
    private final DataaccessManager context;
    private final CycleState replyStore;
    /**
     * Runner built in the constructor with its last flag set to true; getMelRunner hands it out
     * and applySelectionAndValues uses it for the leave-OK prepare script and the validation
     * expressions.
     */
    private final MoveletMelRunner answerSet;
    /**
     * Current replies; they start as a copy of oldReplies and submitAnswers replaces them all at
     * once, so they always hold the result of the latest applySelection.
     */
    private final StateRegistry newReplies;
    /**
     * Cycle table that the grid getters read by column, cell or kind; in this class cycles are
     * added only by buildTable.
     */
    private final QuestionTable answers;
    private final AppSettings dataSource;
    private final AppConfig config;
    /**
     * Replies as loaded at construction, from the stored reply or from the predefined defaults;
     * this class adds to it only inside loadReplies and loadDefaultReplies.
     */
    private final StateRegistry oldReplies;
    /**
     * The same Hashtable object goes to every MoveletMelRunner built here, and replaceMacros reads
     * whatever it holds at the time of the call.
     */
    private Hashtable replacementTable;
    private final ManagerFactory client;
    /**
     * Filled lazily by getBytesAt and never reset.
     */
    private byte[] cachedData;
    /**
     * Row of the selected cycle, or -1 when none; clearAt, resetAt and restoreState (type 9 only)
     * change it, and applySelection reads it for type 9.
     */
    private int selectedIndex = -1;

    /**
     * The order of steps matters: the question is fetched first because loadReplies reads its type
     * and answers, and the MEL runner comes last because it takes both filled registries.
     */
    public QuestionState(final int columnCount, final ManagerFactory client, final AppConfig config, final CycleState stateManager, final short questionNo, final DataaccessManager dataAccess) {
        this.columnCount = columnCount;
        this.config = config;
        this.replyStore = stateManager;
        this.context = dataAccess;
        this.client = client;
        this.dataSource = client.getSettings();
        this.settings = client.getAuthProtocol();
        this.question = dataAccess.getQuestion(questionNo);
        this.answers = new QuestionTable();
        this.oldReplies = new StateRegistry(this.config);
        this.newReplies = new StateRegistry(this.config);
        // Any failure while reading or decrypting the stored reply becomes ProtocolException 205,
        // whose text holds the question and the reply store.
        try {
            this.loadReplies();
        } catch (final Exception e) {
            throw new ProtocolException((short) 205, this.question + "/" + this.replyStore, (byte) 4);
        }
        // Copying the loaded replies makes the current set equal to the stored one until
        // applySelection replaces it.
        this.newReplies.mergeFrom(this.oldReplies);
        // Calling replacements() here creates the table if it is missing, so this runner and
        // replaceMacros share one table.
        this.answerSet = new MoveletMelRunner(client, dataAccess, this.question, this.answers, this.replyStore, this.oldReplies, this.newReplies, this.replacements(), true);
    }

    // substitutes every placeholder key of the replacement table with its value
    private String replaceMacros(String text) {
        // When the table is null the text comes back unchanged. Keys are replaced one after
        // another in the Hashtable's enumeration order, so a value that itself contains another
        // key may or may not be replaced again, depending on that order; a null value is replaced
        // by an empty string.
        if (this.replacementTable != null) {
            final Enumeration enumeration = this.replacementTable.keys();
            while (enumeration.hasMoreElements()) {
                final String key = enumeration.nextElement().toString();
                text = StringUtils.replaceAll(text, key, StringUtils.nullToEmpty(this.replacementTable.get(key)));
            }
        }
        return text;
    }

    /**
     * Clears first and then adds, so afterwards newReplies holds exactly the given answers; an
     * empty array leaves it empty.
     */
    private void submitAnswers(final Answer[] answerArray) {
        this.newReplies.clear();
        for (int i = answerArray.length, j = 0; j < i; ++j) {
            this.newReplies.addState(answerArray[j]);
        }
    }

    /**
     * Null becomes an empty array rather than an array holding null, so submitAnswers can add
     * every element.
     */
    private static Answer[] wrapAnswer(final Answer answer) {
        return answer == null ? new Answer[0] : new Answer[] { answer };
    }

    /**
     * Builds the default replies from the model: dummy answers are skipped, each kept answer gets
     * its answer text as reply text and no data. If every answer is a dummy, one blank Answer is
     * returned, so the result is never empty; for example dummy, A, B gives two Answers, A and B.
     */
    private static Answer[] buildAnswers(final Question question) {
        final com.bridelin.movilizer.client.model.Answer[] modelAnswers = question.getAnswers();
        final int max = modelAnswers.length;
        final Vector vector = new Vector<Answer>();
        for (int i = 0; i < max; ++i) {
            final com.bridelin.movilizer.client.model.Answer modelAnswer = modelAnswers[i];
            if (!modelAnswer.isDummyAnswer()) {
                final Answer answer = new Answer(modelAnswer);
                answer.setReplyText(modelAnswer.getAnswerText());
                answer.setData(null);
                vector.addElement(answer);
            }
        }
        if (vector.size() == 0) {
            vector.addElement(new Answer());
        }
        final Answer[] answerArray = new Answer[vector.size()];
        vector.copyInto(answerArray);
        return answerArray;
    }

    /**
     * A null entry gives an empty array; otherwise one Answer carries the entry's id, key, text
     * and data unchanged.
     */
    private Answer[] fromEntry(final ResultValue resultEntry) {
        return wrapAnswer((resultEntry != null) ? new Answer(resultEntry.getId(), resultEntry.getKey(), resultEntry.getText(), resultEntry.getData()) : null);
    }

    /**
     * The Long is narrowed to short, so values outside the short range wrap around; for example
     * 65537 becomes answer code 1.
     */
    private Answer[] fromId(final Long selectedAnswerCode) {
        return this.loadAnswers((short) (long) selectedAnswerCode);
    }

    private Answer[] fromShortId(final Short selectedAnswerCode) {
        return this.loadAnswers(selectedAnswerCode);
    }

    /**
     * An empty vector gives a single blank Answer, not an empty array. Each entry's null or empty
     * text becomes "", and all texts are trimmed, so " a " is stored as "a".
     */
    private Answer[] fromVector(final Vector resultEntries) {
        final int max = resultEntries.size();
        Answer[] answerArray;
        if (max == 0) {
            answerArray = this.emptyAnswers();
        } else {
            answerArray = new Answer[max];
            for (int i = 0; i < max; ++i) {
                final ResultValue resultEntry = (ResultValue) resultEntries.elementAt(i);
                String text = resultEntry.getText();
                if (text == null || text.length() == 0) {
                    text = "";
                }
                answerArray[i] = new Answer(resultEntry.getId(), resultEntry.getKey(), text.trim(), resultEntry.getData());
            }
        }
        return answerArray;
    }

    /**
     * An answer code the question does not know gives an empty array, so the replies are cleared
     * rather than set to an unknown answer.
     */
    private Answer[] loadAnswers(final short answerCode) {
        final com.bridelin.movilizer.client.model.Answer modelAnswer = this.question.findAnswer(answerCode);
        Answer answer;
        if (modelAnswer != null) {
            answer = new Answer(modelAnswer);
            answer.setReplyText(modelAnswer.getAnswerText());
        } else {
            answer = null;
        }
        return wrapAnswer(answer);
    }

    private void loadReplies() {
        // With no stored reply for this question number the predefined defaults are used instead.
        final Reply reply = this.replyStore.getReply(this.question.getQuestionNumber());
        if (reply == null) {
            this.loadDefaultReplies();
        } else {
            final short answerType = (short) this.question.getQuestionType();
            switch (answerType) {
                // Type 1 always takes the defaults, even when a stored reply exists.
                case 1: {
                    this.loadDefaultReplies();
                    break;
                }
                default: {
                    // The reply is unsealed with the crypto provider before its entries are read,
                    // because the key, text and value of each entry are decrypted below.
                    reply.unseal(this.context.getCryptoProvider());
                    final ReplyItem[] replyItems = reply.getEntries();
                    final int max = replyItems.length;
                    final short questionCode = reply.getQueryCta();
                    // The per-question password is the context key, then the question's key data,
                    // then the reply's query code as two big-endian bytes; for example a code of
                    // 0x0102 adds the bytes 0x01 and 0x02.
                    final byte[] pwdBytes = ArrayUtils.concat(this.context.getKey(), this.question.getKeyData(), new byte[] { (byte) (questionCode >> 8), (byte) (questionCode >> 0) });
                    final CipherBase cipher = this.context.getReplyCipher();
                    for (int i = 0; i < max; ++i) {
                        final ReplyItem replyItem = replyItems[i];
                        final short answerCode = replyItem.getAnswerId();
                        final String key = replyItem.decryptCheckKey(cipher, pwdBytes);
                        String text = replyItem.decryptReplyText(cipher, pwdBytes);
                        final byte[] data = replyItem.decryptValue(cipher, pwdBytes);
                        // Only the text of types 14, 2, 4 and 8 is changed here; the key and data
                        // of every type are kept as decrypted.
                        switch (answerType) {
                            case 14:
                            case 2:
                            case 4:
                            case 8: {
                                // For types 14, 2, 4 and 8, a blank stored text is replaced by the
                                // single character U+00A4, the same character getStringAt uses as
                                // a token separator.
                                if (StringUtils.isBlank(text)) {
                                    text = "\u00a4";
                                    break;
                                }
                                break;
                            }
                        }
                        // Each entry keeps its stored answer id, so restoreState can later match
                        // it against the cycles built from the question's answers.
                        this.oldReplies.addState(new Answer(answerCode, key, text, data));
                    }
                    break;
                }
            }
        }
    }

    private void loadDefaultReplies() {
        // For types 2, 4, 6, 7, 13 and 14 only answers with a non-blank predefined value become
        // replies and they are not marked acked; every other type adds each answer, dummies
        // included, marked acked with markAcked(true).
        final short answerType = (short) this.question.getQuestionType();
        final com.bridelin.movilizer.client.model.Answer[] modelAnswers = this.question.getAnswers();
        for (int i = 0; i < modelAnswers.length; ++i) {
            final com.bridelin.movilizer.client.model.Answer modelAnswer = modelAnswers[i];
            final boolean noDefault = StringUtils.isBlank(modelAnswer.getPredefinedValue());
            switch (answerType) {
                case 2:
                case 4:
                case 6:
                case 7:
                case 13:
                case 14: {
                    if (!noDefault) {
                        this.oldReplies.addState(new Answer(modelAnswer));
                        break;
                    }
                    break;
                }
                default: {
                    final Answer modelEntry = new Answer(modelAnswer);
                    modelEntry.markAcked(true);
                    this.oldReplies.addState(modelEntry);
                    break;
                }
            }
        }
    }

    /**
     * Creates the shared replacement table lazily and returns the same object on every later call.
     */
    private Hashtable replacements() {
        if (this.replacementTable == null) {
            this.replacementTable = new Hashtable<Object, String>();
        }
        return this.replacementTable;
    }

    private boolean isDateRangeValid() {
        // Reads cells 0 and 1 of the kind 69 cycle as a minimum and a maximum date. No dates at
        // all counts as valid; only one of them, a value that fails to parse, or a minimum later
        // than the maximum counts as invalid, while equal dates are valid.
        boolean ok = true;
        final String minDate = this.answers.getCellTextFor(0, this.answers.findByKind((byte) 69));
        final String maxDate = this.answers.getCellTextFor(1, this.answers.findByKind((byte) 69));
        if (minDate != null || maxDate != null) {
            if (minDate != null && maxDate != null) {
                try {
                    final Date minimum = DateTimeUtils.parseDate(minDate, true);
                    final Date maximum = DateTimeUtils.parseDate(maxDate, true);
                    if (minimum.getTime() > maximum.getTime()) {
                        ok = false;
                    }
                } catch (Exception e) {
                    ok = false;
                }
            } else {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * One blank Answer, used where an empty selection must still leave one reply.
     */
    private Answer[] emptyAnswers() {
        return wrapAnswer(new Answer());
    }

    // splits the text into slices of 1023 characters, one per answer
    private Answer[] splitAnswerText(final String variableAnswer) {
        String[] answerTexts;
        // Worked example: 2500 characters give 2500 / 1023 = 2 remainder 454, so three slices: 0
        // to 1023, 1023 to 2046 and 2046 to 2500; exactly 2046 characters give two slices, and an
        // empty string gives one empty slice.
        if (variableAnswer.length() <= 1023) {
            answerTexts = new String[]{variableAnswer};
        } else {
            int nSlices;
            if (variableAnswer.length() % 1023 == 0) {
                nSlices = variableAnswer.length() / 1023;
            } else {
                nSlices = variableAnswer.length() / 1023 + 1;
            }
            answerTexts = new String[nSlices];
            for (int j = 0; j < nSlices; ++j) {
                final int beginIndex = j * 1023;
                int endIndex = beginIndex + 1023;
                if (endIndex > variableAnswer.length()) {
                    endIndex = variableAnswer.length();
                }
                answerTexts[j] = variableAnswer.substring(beginIndex, endIndex);
            }
        }
        // The model answers are sorted and slices are paired with them in that order; when there
        // are more slices than answers the extra slices are not stored, so three slices with two
        // answers keep only the first two.
        final com.bridelin.movilizer.client.model.Answer[] modelAnswers = this.question.getAnswers();
        QuickSorter.sort(modelAnswers);
        final int max = Math.min(modelAnswers.length, answerTexts.length);
        final Answer[] answerArray = new Answer[max];
        for (int i = 0; i < max; ++i) {
            final Answer answer = new Answer(modelAnswers[i]);
            answer.setReplyText(answerTexts[i]);
            answerArray[i] = answer;
        }
        return answerArray;
    }

    /**
     * A missing cycle gives width 0 and height 1. getBytePair uses the same defaults.
     */
    @Override
    public final BytePair getPart(final int cell) {
        final QuestionCycle modelAnswerCycle = this.answers.getCycle(cell);
        final byte boxHeight = (modelAnswerCycle != null) ? modelAnswerCycle.getLabelFontSize() : (byte) 1;
        final byte boxWidth = (modelAnswerCycle != null) ? modelAnswerCycle.getLabelFontStyle() : (byte) 0;
        return new BytePair(boxWidth, boxHeight);
    }

    @Override
    public final short getShortValue() {
        return this.question.getPriority();
    }

    /**
     * Same lookup as getPart, but from the value font size and style instead of the label font.
     */
    @Override
    public final BytePair getBytePair(final int cell) {
        final QuestionCycle modelAnswerCycle = this.answers.getCycle(cell);
        final byte inputHeight = (modelAnswerCycle != null) ? modelAnswerCycle.getValueFontSize() : (byte) 1;
        final byte inputWidth = (modelAnswerCycle != null) ? modelAnswerCycle.getValueFontStyle() : (byte) 0;
        return new BytePair(inputWidth, inputHeight);
    }

    @Override
    public final byte[] getBlob() {
        // Both getBlob and getLabel read only the first cycle and return null when the table holds
        // no cycles.
        final QuestionCycle[] modelAnswerCycles = this.answers.getCycles();
        return (modelAnswerCycles.length > 0) ? modelAnswerCycles[0].getData() : null;
    }

    @Override
    public final String getLabel() {
        final QuestionCycle[] modelAnswerCycles = this.answers.getCycles();
        return (modelAnswerCycles.length > 0) ? modelAnswerCycles[0].getReplyText() : null;
    }

    /**
     * Reports the cycle's dirty flag; the cycle at that cell must exist, as it is dereferenced
     * directly.
     */
    @Override
    public final boolean isEnabledAt(final int cell) {
        return this.answers.getCycle(cell).isDirty();
    }

    @Override
    public final byte getColumnSizeType(final int cell) {
        return this.answers.getReplyMap().getColumnSizeType(cell);
    }

    /**
     * Data of the kind 68 cycle, or null when there is none; getBytes returns the same value.
     */
    @Override
    public final byte[] getExtraBytes() {
        final QuestionCycle answerCycle = this.answers.findByKind((byte) 68);
        return (answerCycle == null) ? null : answerCycle.getData();
    }

    @Override
    public final byte getLabelAlignment(final int cell) {
        return this.answers.getReplyMap().getLabelAlignment(cell);
    }

    /**
     * Both getStartDate and getEndDate return null unless isDateRangeValid holds, so a range with
     * only a minimum gives null for both ends.
     */
    @Override
    public final String getStartDate() {
        return this.isDateRangeValid() ? this.answers.getCellTextFor(0, this.answers.findByKind((byte) 69)) : null;
    }

    @Override
    public final byte getValueAlignment(final int cell) {
        return this.answers.getReplyMap().getValueAlignment(cell);
    }

    @Override
    public final String getEndDate() {
        return this.isDateRangeValid() ? this.answers.getCellTextFor(1, this.answers.findByKind((byte) 69)) : null;
    }

    @Override
    public final BytePair getZone(final int cell) {
        return this.answers.getReplyMap().getLabelFont(cell);
    }

    /**
     * Chooses the month a calendar opens on, as year-month or year-month-day text, starting from
     * the title of the kind 70 cycle.
     */
    @Override
    public final String getInitialMonth() {
        final QuestionCycle modelAnswerCycle = this.answers.findByKind((byte) 70);
        String tmEntryText = null;
        if (modelAnswerCycle != null) {
            tmEntryText = modelAnswerCycle.getTitle();
        }
        boolean isSpecialMonth = false;
        if (!StringUtils.isBlank(tmEntryText)) {
            int max = 0;
            for (int i = 0; i < tmEntryText.length(); ++i) {
                if (tmEntryText.charAt(i) == '-') {
                    ++max;
                }
            }
            // One dash: the text must be 6 or 7 characters with a four-digit year and a month from
            // 1 to 12; the month is padded, so a four-digit year, a dash and 7 becomes that year,
            // a dash and 07.
            if (max == 1) {
                try {
                    if (tmEntryText.length() == 6 || tmEntryText.length() == 7) {
                        final String beforeDash = StringUtils.substringBefore(tmEntryText, "-");
                        if (beforeDash.length() == 4) {
                            final int n = Integer.parseInt(beforeDash);
                            final int n2 = Integer.parseInt(StringUtils.substringAfter(tmEntryText, "-"));
                            if (n > 0 && n2 > 0 && n2 <= 12) {
                                isSpecialMonth = true;
                                tmEntryText = n + "-" + StringUtils.padLeft(2, String.valueOf(n2));
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            } else {
                try {
                    // Two dashes and 8 to 10 characters: year, month and day are padded, and
                    // parseDate checks the result; any parse failure drops the title and falls
                    // back to the current month.
                    if (max == 2 && tmEntryText.length() >= 8 && tmEntryText.length() <= 10) {
                        final String s = StringUtils.substringBefore(tmEntryText, "-");
                        if (s.length() == 4) {
                            final int n3 = Integer.parseInt(s);
                            final String afterDash = StringUtils.substringAfter(tmEntryText, "-");
                            final int n4 = Integer.parseInt(StringUtils.substringBefore(afterDash, "-"));
                            final int n5 = Integer.parseInt(StringUtils.substringAfter(afterDash, "-"));
                            isSpecialMonth = true;
                            tmEntryText = n3 + "-" + StringUtils.padLeft(2, String.valueOf(n4)) + "-" + StringUtils.padLeft(2, String.valueOf(n5));
                            DateTimeUtils.parseDate(tmEntryText, true);
                        }
                    }
                } catch (Exception ex2) {
                    isSpecialMonth = false;
                }
            }
        }
        if (!isSpecialMonth) {
            // MONTH is zero-based, hence the +1.
            final Calendar calendar = Calendar.getInstance();
            tmEntryText = calendar.get(Calendar.YEAR) + "-" + StringUtils.padLeft(2, String.valueOf(calendar.get(Calendar.MONTH) + 1));
        }
        // isDateRangeValid is also true when there is no range, which the null check below filters
        // out before any clamping.
        if (this.isDateRangeValid()) {
            Date sysCal;
            // Year-month text is compared as the first day of that month by adding -01.
            if (tmEntryText.length() <= 7) {
                sysCal = DateTimeUtils.parseDate(tmEntryText + "-01", true);
            } else {
                sysCal = DateTimeUtils.parseDate(tmEntryText, true);
            }
            final String startText = this.getStartDate();
            final String endText = this.getEndDate();
            if (startText != null || endText != null) {
                final Date startDate = DateTimeUtils.parseDate(startText, true);
                final Date endDate = DateTimeUtils.parseDate(endText, true);
                // The chosen month is kept when it lies inside the range. Otherwise the first day
                // of the current month is tried, and if that also lies outside, the start of the
                // range is used.
                if (sysCal.getTime() < startDate.getTime() || sysCal.getTime() > endDate.getTime()) {
                    // Falls back to the first day of the current month at midnight.
                    final Calendar calendar2 = Calendar.getInstance();
                    calendar2.set(Calendar.DAY_OF_MONTH, 1);
                    calendar2.set(Calendar.HOUR_OF_DAY, 0);
                    calendar2.set(Calendar.MINUTE, 0);
                    calendar2.set(Calendar.SECOND, 0);
                    calendar2.set(Calendar.MILLISECOND, 0);
                    final Date defCal = calendar2.getTime();
                    if (defCal.getTime() >= startDate.getTime() && defCal.getTime() <= endDate.getTime()) {
                        tmEntryText = calendar2.get(Calendar.YEAR) + "-" + StringUtils.padLeft(2, String.valueOf(calendar2.get(Calendar.MONTH) + 1));
                    } else {
                        // A minimum written as year-month-day yields its year-month part.
                        tmEntryText = startText.substring(0, startText.lastIndexOf('-'));
                    }
                }
            }
        }
        return tmEntryText;
    }

    /**
     * Column header from the reply map, with placeholders replaced.
     */
    @Override
    public final String getHeaderAt(final int cell) {
        return this.replaceMacros(this.answers.getReplyMap().getAnswerText(cell));
    }

    /**
     * True when a kind 71 cycle exists; getShortCode depends on this.
     */
    @Override
    public final boolean isFlagged() {
        return this.answers.findByKind((byte) 71) != null;
    }

    @Override
    public final byte getColType(final int cell) {
        return this.answers.getReplyMap().getType(cell);
    }

    /**
     * Requires a kind 71 cycle; isFlagged tells whether one exists.
     */
    @Override
    public final short getShortCode() {
        return this.answers.findByKind((byte) 71).getAnswerId();
    }

    @Override
    public final short getShortLimit() {
        // getShortLimit and getSummary both require a kind 72 cycle; getRawBytes, getShortField
        // and getText likewise require a kind 73 cycle.
        return this.answers.findByKind((byte) 72).getAnswerId();
    }

    @Override
    public final boolean isMarked(final int cell) {
        return this.answers.getReplyMap().isSearchable(cell);
    }

    @Override
    public final byte getColPriority(final int cell) {
        return this.answers.getReplyMap().getColPriority(cell);
    }

    @Override
    public final String getSummary() {
        return this.answers.findByKind((byte) 72).getText();
    }

    @Override
    public final byte getColWidth(final int cell) {
        return this.answers.getReplyMap().getColWidth(cell);
    }

    @Override
    public final byte[] getBytes() {
        return this.getExtraBytes();
    }

    @Override
    public final byte[] getRawBytes() {
        return this.answers.findByKind((byte) 73).getData();
    }

    @Override
    public final AnswerItem[] getRanges(final int cell) {
        return this.answers.getReplyMap().getOptions(cell);
    }

    @Override
    public final short getShortField() {
        return this.answers.findByKind((byte) 73).getAnswerId();
    }

    @Override
    public final void clearAt(final int selectedAnswerIndex) {
        // Single selection: the previously selected row, if any, is deselected before the new row
        // is recorded and selected.
        if (this.selectedIndex >= 0) {
            final QuestionCycle unselectCycle = this.answers.getCycleAt(this.selectedIndex);
            if (unselectCycle != null) {
                unselectCycle.deselect();
            }
        }
        this.selectedIndex = selectedAnswerIndex;
        final QuestionCycle selectCycle = this.answers.getCycleAt(this.selectedIndex);
        if (selectCycle != null) {
            selectCycle.select();
        }
    }

    @Override
    public final String getText() {
        return this.answers.findByKind((byte) 73).getClientKey();
    }

    @Override
    public final void resetAt(final int selectedAnswerIndex) {
        // Deselects the given row and clears selectedIndex even when a different row was the
        // selected one.
        final QuestionCycle modelAnswerCycle = this.answers.getCycleAt(selectedAnswerIndex);
        if (modelAnswerCycle != null) {
            modelAnswerCycle.deselect();
        }
        this.selectedIndex = -1;
    }

    @Override
    public final byte getPriority(final int colNumber) {
        // Returns the cycle's group id when the cycle's getIndex() is 33, or when a cycle of the
        // group-id kind exists; otherwise, and when no cycle is at the column, it returns -1.
        byte linkedColumn = -1;
        final QuestionCycle modelAnswerCycle = this.answers.getCycle(colNumber);
        if (modelAnswerCycle != null) {
            if (modelAnswerCycle.getIndex() == 33) {
                linkedColumn = modelAnswerCycle.getGroupId();
            } else {
                final QuestionCycle linkedCycle = this.answers.getCycleByKind(modelAnswerCycle.getGroupId());
                if (linkedCycle != null) {
                    linkedColumn = modelAnswerCycle.getGroupId();
                }
            }
        }
        return linkedColumn;
    }

    public final StateRegistry getNewReplies() {
        return this.newReplies;
    }

    @Override
    public final int getColumnCount() {
        return this.columnCount;
    }

    @Override
    public final String getQualifier(final int cell) {
        return this.answers.getLongestColumn(cell);
    }

    @Override
    public final byte getLayoutX() {
        return this.question.getLayoutX();
    }

    @Override
    public final boolean isFlaggedAt(final int cell) {
        return this.answers.getReplyMap().isColSortDesc(cell);
    }

    @Override
    public final byte getLayoutY() {
        return this.question.getLayoutY();
    }

    @Override
    public final byte getDispMode() {
        return this.question.getDispMode();
    }

    @Override
    public final byte getDispVariant() {
        return this.question.getDispVariant();
    }

    @Override
    public final boolean isDispBit() {
        return this.question.isDispBit();
    }

    @Override
    public final int getWidth() {
        return this.answers.getReplyMap().size();
    }

    @Override
    public final int getHeight() {
        return this.answers.getRowCount();
    }

    @Override
    public final int[] getIndices() {
        // Pairs each column index with its column priority, sorts the pairs and returns the column
        // indices in sorted order; a reply map with no columns gives an empty array.
        final int max = this.getWidth();
        final ByteSortKey[] items = new ByteSortKey[max];
        for (int i = 0; i < max; ++i) {
            items[i] = new ByteSortKey(i, this.getColPriority(i));
        }
        QuickSorter.sort(items);
        final int[] indexKeys = new int[max];
        for (int j = 0; j < max; ++j) {
            indexKeys[j] = items[j].getIndex();
        }
        return indexKeys;
    }

    @Override
    public final int getDepth() {
        return this.question.getDisplayOrder();
    }

    public final MoveletMelRunner getMelRunner() {
        return this.answerSet;
    }

    @Override
    public final Object getValue(final int extraCode) {
        // Custom option from the app settings, looked up by the given code.
        return this.dataSource.getCustomOption(extraCode);
    }

    @Override
    public final String getRangeText(final int row, final int lastFieldNo) {
        // Each row and field pair method converts the pair with getCellIndex and then delegates to
        // the single-index getter of the same kind.
        return this.getHint(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final void setFlag(final byte colNumber, final boolean selected) {
        // The group cycle for colNumber must exist, as it is dereferenced without a check.
        final QuestionCycle groupCycle = this.answers.getCycleByKind(colNumber);
        if (selected) {
            groupCycle.select();
        } else {
            groupCycle.deselect();
        }
    }

    /**
     * applySelection must run before the leave-OK prepare script and the validations, so that both
     * see the replies after they have been replaced.
     */
    public final void applySelectionAndValues(final Object calendarEntry, final Vector selectedValues) {
        this.applySelection(calendarEntry);
        this.answerSet.runMelOnLeaveOkPrepare();
        // Validations receive the values passed by the caller, while the prepare script has
        // already seen the new replies.
        this.answerSet.runValidationExpressions(selectedValues);
    }

    public final void applySelection(final Object selectedValues) {
        // Turns a UI value into Answers by question type and replaces newReplies with them. Null
        // means the question's defaults; a value class the type does not accept raises
        // ProtocolException 202, which carries the type and the value.
        Answer[] answers;
        if (selectedValues == null) {
            answers = buildAnswers(this.question);
        } else {
            switch (this.question.getQuestionType()) {
                // Single-choice types take a result entry, a Short answer code or a Long answer
                // code.
                case 7:
                case 8:
                case 13:
                case 14:
                case 2:
                case 6: {
                    if (selectedValues instanceof ResultValue) {
                        answers = this.fromEntry((ResultValue) selectedValues);
                    } else if (selectedValues instanceof Short) {
                        answers = this.fromShortId((Short) selectedValues);
                    } else if (selectedValues instanceof Long) {
                        answers = this.fromId((Long) selectedValues);
                    } else {
                        throw new ProtocolException((short) 202, this.question.getQuestionType() + "/" + selectedValues, (byte) 4);
                    }
                    break;
                }
                // Text types split a String into 1023-character slices or take one result entry.
                case 3:
                case 10:
                case 11:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24: {
                    if (selectedValues instanceof String) {
                        answers = this.splitAnswerText((String) selectedValues);
                    } else if (selectedValues instanceof ResultValue) {
                        answers = this.fromEntry((ResultValue) selectedValues);
                    } else {
                        throw new ProtocolException((short) 202, this.question.getQuestionType() + "/" + selectedValues, (byte) 4);
                    }
                    break;
                }
                // Multi-selection with a selected row: the row's cycle is selected again and
                // appended as an extra Answer after the vector's entries; two entries plus a
                // selected row give three Answers, the row last, and no entries and no row give
                // one blank Answer.
                case 9: {
                    if (selectedValues instanceof Vector) {
                        final Vector multiSelections = (Vector) selectedValues;
                        final int max = multiSelections.size();
                        final QuestionCycle selectedCycle = this.answers.getCycleAt(this.selectedIndex);
                        if (selectedCycle != null) {
                            selectedCycle.select();
                        }
                        if (max == 0) {
                            answers = ((selectedCycle != null) ? new Answer[] { new Answer(selectedCycle.getAnswerId(), selectedCycle.getClientKey(), selectedCycle.getTitle(), null) } : this.emptyAnswers());
                        } else {
                            answers = new Answer[max + ((selectedCycle == null) ? 0 : 1)];
                            for (int j = 0; j < max; ++j) {
                                final ResultValue resultEntry = (ResultValue) multiSelections.elementAt(j);
                                String text = resultEntry.getText();
                                if (text == null || text.length() == 0) {
                                    text = "";
                                }
                                answers[j] = new Answer(resultEntry.getId(), resultEntry.getKey(), text.trim(), resultEntry.getData());
                            }
                            if (selectedCycle != null) {
                                answers[max] = new Answer(selectedCycle.getAnswerId(), selectedCycle.getClientKey(), selectedCycle.getTitle(), null);
                            }
                        }
                        break;
                    }
                    throw new ProtocolException((short) 202, this.question.getQuestionType() + "/" + selectedValues, (byte) 4);
                }
                // Entries are copied as they are, without the trimming or empty-text handling of
                // fromVector.
                case 4: {
                    if (selectedValues instanceof Vector) {
                        final Vector multiSelections = (Vector) selectedValues;
                        final int max = multiSelections.size();
                        if (max == 0) {
                            answers = this.emptyAnswers();
                        } else {
                            answers = new Answer[max];
                            for (int j = 0; j < max; ++j) {
                                final ResultValue resultEntry = (ResultValue) multiSelections.elementAt(j);
                                answers[j] = new Answer(resultEntry.getId(), resultEntry.getKey(), resultEntry.getText(), resultEntry.getData());
                            }
                        }
                        break;
                    }
                    throw new ProtocolException((short) 202, this.question.getQuestionType() + "/" + selectedValues, (byte) 4);
                }
                // Types 50 to 52 accept every value class that is handled above; any other class
                // falls back to the defaults instead of raising an error.
                case 50:
                case 51:
                case 52: {
                    if (selectedValues instanceof Vector) {
                        answers = this.fromVector((Vector) selectedValues);
                    } else if (selectedValues instanceof ResultValue) {
                        answers = this.fromEntry((ResultValue) selectedValues);
                    } else if (selectedValues instanceof Long) {
                        answers = this.fromId((Long) selectedValues);
                    } else if (selectedValues instanceof Short) {
                        answers = this.fromShortId((Short) selectedValues);
                    } else if (selectedValues instanceof String) {
                        answers = this.splitAnswerText((String) selectedValues);
                    } else {
                        answers = buildAnswers(this.question);
                    }
                    break;
                }
                case 5: {
                    if (selectedValues instanceof Vector) {
                        answers = this.fromVector((Vector) selectedValues);
                    } else {
                        throw new ProtocolException((short) 202, this.question.getQuestionType() + "/" + selectedValues, (byte) 4);
                    }
                    break;
                }
                // Any other type ignores the value and uses the question's defaults.
                default: {
                    answers = buildAnswers(this.question);
                    break;
                }
            }
        }
        this.submitAnswers(answers);
    }

    @Override
    public final boolean isFlagSet(final byte colNumber) {
        // A missing group cycle counts as set, so the result is true.
        final QuestionCycle modelAnswerCycle = this.answers.getCycleByKind(colNumber);
        return (modelAnswerCycle != null) ? modelAnswerCycle.isSelected() : true;
    }

    @Override
    public final int getOffset() {
        return this.selectedIndex;
    }

    @Override
    public final int getIntAt(final int colNumber) {
        // Choice 1 gets theme color 1 and every other choice gets color 0; the cycle must exist.
        return (this.answers.getCycle(colNumber).getChoice() == 1) ? this.settings.getTheme().getColor1() : this.settings.getTheme().getColor0();
    }

    public final Question getQuestion() {
        return this.question;
    }

    @Override
    public final int[] getIntsFor(final byte colNumber) {
        return this.answers.getRowsForKind(colNumber);
    }

    @Override
    public final AnswerItem[] getSubRanges(final int row, final int lastFieldNo) {
        return this.getParts(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final byte getCodeAtPair(final int row, final int lastFieldNo) {
        return this.getKindAt(this.answers.getCellIndex(row, lastFieldNo));
    }

    /**
     * For type 9, a reply whose model answer has attribute type 32 is preferred. Otherwise the
     * first reply that maps to a model answer wins, and when none does, the question's first
     * answer is returned.
     */
    public final com.bridelin.movilizer.client.model.Answer getCurrentAnswer() {
        com.bridelin.movilizer.client.model.Answer modelAnswer;
        if (this.question.getQuestionType() == 9) {
            final Enumeration iterator = this.newReplies.getStateEnumeration();
            while (iterator.hasMoreElements()) {
                final Answer modelEntry = (Answer) iterator.nextElement();
                modelAnswer = this.question.findAnswer(modelEntry.getAnswerId());
                if (modelAnswer != null && modelAnswer.getAttributeType() == 32) {
                    return modelAnswer;
                }
            }
        }
        final Enumeration iterator = this.newReplies.getStateEnumeration();
        while (iterator.hasMoreElements()) {
            final Answer modelEntry = (Answer) iterator.nextElement();
            modelAnswer = this.question.findAnswer(modelEntry.getAnswerId());
            if (modelAnswer != null) {
                return modelAnswer;
            }
        }
        return this.question.getAnswers()[0];
    }

    @Override
    public final boolean hasColumn(final int colNumber) {
        return this.answers.getCycle(colNumber).isSelected();
    }

    @Override
    public final int getDiffAt(final int row, final int lastFieldNo) {
        return this.getNumberAt(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final String getStringAt(final int colNumber) {
        // Null when no cycle is at the column; types 7 and 13, except for cycles whose getIndex()
        // is 68 or 9, pass the text through skipTokens with the ¤ separator and a count of 3
        // before replacing placeholders.
        String text = null;
        final QuestionCycle modelAnswerCycle = this.answers.getCycle(colNumber);
        if (modelAnswerCycle != null) {
            if ((this.question.getQuestionType() == 7 || this.question.getQuestionType() == 13) && modelAnswerCycle.getIndex() != 68 && modelAnswerCycle.getIndex() != 9) {
                text = this.replaceMacros(StringUtils.skipTokens(modelAnswerCycle.getText(), '\u00a4', 3));
            } else {
                text = this.replaceMacros(modelAnswerCycle.getText());
            }
        }
        return text;
    }

    @Override
    public final boolean isActive() {
        // Types 2, 6, 7 and 13 need at least one cycle whose getIndex() is not 33, 9 or 68, so an
        // empty table gives false; type 8 needs a kind 72 cycle, and every other type is active.
        boolean valid = false;
        final short questionType = (short) this.question.getQuestionType();
        switch (questionType) {
            case 2:
            case 6:
            case 7:
            case 13: {
                final QuestionCycle[] cycles = this.answers.getCycles();
                for (int i = 0; i < cycles.length; ++i) {
                    final int keyType = cycles[i].getIndex();
                    if (!(keyType == 33 | keyType == 9 | keyType == 68)) {
                        valid = true;
                        break;
                    }
                }
                break;
            }
            case 8: {
                valid = (this.answers.findByKind((byte) 72) != null);
                break;
            }
            default: {
                valid = true;
                break;
            }
        }
        return valid;
    }

    @Override
    public final byte getEdgeAt(final int row, final int lastFieldNo) {
        return this.getByteAt(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final short getShortOf(final int colNumber) {
        return this.answers.getCycle(colNumber).getAnswerId();
    }

    @Override
    public final boolean isComplete() {
        return this.question.hasNavigation();
    }

    @Override
    public final byte getFlagAt(final int row, final int lastFieldNo) {
        return this.getByteAtIndex(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final String getTextOf(final int colNumber) {
        return this.answers.getCycle(colNumber).getClientKey();
    }

    public final void buildTable() {
        // Dummy answers do not become cycles; for type 9 they are added to the reply map instead.
        final com.bridelin.movilizer.client.model.Answer[] answers = this.question.getAnswers();
        for (int j = 0; j < answers.length; ++j) {
            final com.bridelin.movilizer.client.model.Answer answer = answers[j];
            if (!answer.isDummyAnswer()) {
                this.answers.addCycle(new QuestionCycle(answer, this.question.hasAltFlag()));
            } else if (this.question.getQuestionType() == 9) {
                this.answers.getReplyMap().add(answer);
            }
        }
        // A separate runner with its last flag set to false runs the enter-side evaluation; it
        // shares the registries and the replacement table with this object.
        final MoveletMelRunner melRunner = new MoveletMelRunner(this.client, this.context, this.question, this.answers, this.replyStore, this.oldReplies, this.newReplies, this.replacements(), false);
        // The dirty flags are cleared before the enter script runs, and both run before the cycles
        // are rebuilt below, so the sorted items are the ones left after MEL evaluation.
        melRunner.stopTimer();
        melRunner.evaluate();
        // Each cycle is rebuilt, in sorted order, with its options sorted, and the rebuilt cycle
        // is added back to the table.
        final Enumeration columns = ArrayUtils.sortedEnumeration(this.answers.getEntries().elements());
        while (columns.hasMoreElements()) {
            final QuestionCycle cycle = (QuestionCycle) columns.nextElement();
            final AnswerItem[] values = cycle.getOptions();
            QuickSorter.sort(values);
            this.answers.addCycle(new QuestionCycle(this.question.getQuestionType(), cycle, values, this.question.hasAltFlag()));
        }
    }

    @Override
    public final BytePair getZoneAt(final int row, final int lastFieldNo) {
        return this.getPart(this.answers.getCellIndex(row, lastFieldNo));
    }

    /**
     * Must run after buildTable: each cycle takes its matching current reply, then the cycles are
     * sorted for the question type and, for type 9, selectedIndex is set to the answer row. Any
     * failure becomes ProtocolException 203 with the table's text and the cause.
     */
    public final void restoreState() {
        try {
            final Enumeration iterator = this.answers.getEntries().elements();
            while (iterator.hasMoreElements()) {
                final QuestionCycle modelAnswerCycle = (QuestionCycle) iterator.nextElement();
                modelAnswerCycle.copyFrom(this.newReplies.findMatching(modelAnswerCycle));
            }
            this.answers.sortCycles(this.question.getQuestionType());
            if (this.question.getQuestionType() == 9) {
                this.selectedIndex = this.answers.findAnswerRow();
            }
        } catch (Exception e) {
            throw new ProtocolException((short) 203, "" + this.answers, e, (byte) 4);
        }
    }

    @Override
    public final boolean isGranted(final int colNumber) {
        return this.answers.getCycle(colNumber).isSelected();
    }

    @Override
    public final long getTimestamp() {
        return this.context.getMovelet().getMuid();
    }

    @Override
    public final BytePair getHolderAt(final int row, final int lastFieldNo) {
        return this.getBytePair(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final String getHint(final int colNumber) {
        final QuestionCycle modelAnswerCycle = this.answers.getCycle(colNumber);
        String text = modelAnswerCycle.getReplyText();
        // Macros are replaced only for cycles flagged with hasMacros, whereas getStringAt always
        // replaces them.
        if (modelAnswerCycle.isAcked()) {
            text = this.replaceMacros(text);
        }
        return text;
    }

    @Override
    public final int getNumberAt(final int colNumber) {
        return this.answers.getCycle(colNumber).getIndex();
    }

    @Override
    public final String getPairText(final int row, final int lastFieldNo) {
        return this.getStringAt(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final boolean isEnabled() {
        return this.dataSource.isShowSideNavigation();
    }

    @Override
    public final Object getObjectAt(final int row, final int lastFieldNo) {
        return this.getObjectAt(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final boolean isReadOnly() {
        return this.client.getListManager().hasPendingChanges();
    }

    @Override
    public final AnswerItem[] getParts(final int colNumber) {
        // Copies the options into new AnswerItems whose values have placeholders replaced and
        // which carry the cycle's sort-by-client-key flag, so the cycle's own items are left as
        // they are; null options give an empty array.
        final QuestionCycle modelAnswerCycle = this.answers.getCycle(colNumber);
        final AnswerItem[] modelValues = modelAnswerCycle.getOptions();
        final AnswerItem[] values;
        if (modelValues != null) {
            values = new AnswerItem[modelValues.length];
            for (int j = 0; j < modelValues.length; ++j) {
                values[j] = new AnswerItem(modelValues[j].getKey(), this.replaceMacros(modelValues[j].getValue()), modelAnswerCycle.isSortItemsByClientKey());
            }
        } else {
            values = new AnswerItem[0];
        }
        return values;
    }

    @Override
    public final byte getKindAt(final int colNumber) {
        return this.answers.getCycle(colNumber).getKind();
    }

    @Override
    public final PreparedMenuHierarchy getSortOrder() {
        // getSortOrder and getColumnTypes ask the list manager with the movelet's strings decoded
        // by the movelet cipher and its muid boxed as a Long.
        return this.client.getListManager().getTree(this.context.getMovelet().decodeStrings(this.context.getMoveletCipher()), new Long(this.context.getMovelet().getMuid()), true);
    }

    @Override
    public final boolean isPairValid(final int row, final int lastFieldNo) {
        return this.isEnabledAt(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final short getShortPair(final int row, final int lastFieldNo) {
        return this.getShortOf(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final byte[] getBytesAt(final int colNumber) {
        byte[] attachedData = this.answers.getCycle(colNumber).getData();
        // For types 7 and 13 a column without data falls back to the first non-empty data of any
        // cycle whose getIndex() is not 68. With cycles A (empty), B (data x) and C (data y),
        // asking for A gives x, and later empty columns also get x. When no cycle has data the
        // search repeats on each call and null is returned.
        if ((this.question.getQuestionType() == 7 || this.question.getQuestionType() == 13) && ArrayUtils.isEmpty(attachedData)) {
            if (this.cachedData == null) {
                final QuestionCycle[] cycles = this.answers.getCycles();
                for (int i = 0; i < cycles.length; ++i) {
                    final byte[] cycleData = cycles[i].getData();
                    if (cycleData != null && cycleData.length > 0 && cycles[i].getIndex() != 68) {
                        this.cachedData = cycleData;
                        break;
                    }
                }
            }
            attachedData = this.cachedData;
        }
        return attachedData;
    }

    @Override
    public final PathKey[] getColumnTypes() {
        return this.client.getListManager().getChildren(this.context.getMovelet().decodeStrings(this.context.getMoveletCipher()), new Long(this.context.getMovelet().getMuid()));
    }

    @Override
    public final int getMinAt(final int i) {
        // getMinAt and getMaxAt read cells 0 and 1 and pass 9999 to getIntCell as its default.
        return this.answers.getIntCell(0, i, 9999);
    }

    @Override
    public final Theme getKey() {
        return this.settings.getTheme();
    }

    @Override
    public final String getPairLabel(final int row, final int lastFieldNo) {
        return this.getTextOf(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final int getMaxAt(final int i) {
        return this.answers.getIntCell(1, i, 9999);
    }

    @Override
    public final PropertyAccessor getSpec() {
        return this.settings.getPropertyAccessor();
    }

    @Override
    public final boolean isBetween(final int row, final int lastFieldNo) {
        return this.hasColumn(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final int getPairIndex(final int row, final int lastFieldNo) {
        return this.getIntAt(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final Object getExtra() {
        Object attributes = null;
        // Null until the customization settings are ready. An icon of 127 selects page question
        // type + 356, for example 365 for type 9; any other icon selects icon + 228, so icon 5
        // gives 233.
        if (this.settings.isReady()) {
            final int customizeIndex = this.question.getIcon();
            final short customizePage;
            if (customizeIndex == 127) {
                customizePage = (short) (this.question.getQuestionType() + 356);
            } else {
                customizePage = (short) (customizeIndex + 228);
            }
            attributes = this.settings.getIcon(customizePage);
        }
        return attributes;
    }

    @Override
    public final Object getObjectAt(final int colNumber) {
        Object attributes = null;
        try {
            // Includes the getBytesAt fallback, so for types 7 and 13 a column without data may
            // decode another cycle's data.
            final byte[] customizeMel = this.getBytesAt(colNumber);
            if (ArrayUtils.isNotEmpty(customizeMel)) {
                final Short questionId = this.question.getQuestionNumberBoxed();
                final Short answerId = this.answers.getCycle(colNumber).getAnswerIdShort();
                if (this.question.getQuestionType() == 13 || this.question.getQuestionType() == 7) {
                    attributes = this.settings.decodeIcon(customizeMel, (short) 0, (short) 416, questionId, answerId);
                } else {
                    attributes = this.settings.decodeIcon(customizeMel, (short) 228, (short) 416, questionId, answerId);
                }
            } else {
                // Without data the cycle's level chooses the page: for types 7 and 13 a level of
                // 127 is replaced by cell 2 (default 127), and any value other than 127 becomes
                // page value + 228, so level 3 gives 231, while 127 gives no icon.
                int customizePage = this.answers.getCycle(colNumber).getLevel();
                if (customizePage == 127 && (this.question.getQuestionType() == 7 || this.question.getQuestionType() == 13)) {
                    customizePage = (byte) this.answers.getIntCell(2, colNumber, 127);
                }
                if (customizePage != 127) {
                    customizePage += 228;
                    attributes = this.settings.getIcon((short) customizePage);
                }
            }
        } catch (Exception e) {
            // Failures are reported to the error listener as ProtocolException 416 and the method
            // returns null instead of throwing.
            this.client.getErrorListener().onError(new ProtocolException((short) 416, e, (byte) 2));
            attributes = null;
        }
        return attributes;
    }

    @Override
    public final String getLabelText() {
        // getLabelText and getTitle both pass the question's text through the replacement table.
        return this.replaceMacros(this.question.getText());
    }

    @Override
    public final boolean isPresentAt(final int colNumber) {
        return this.answers.getCycle(colNumber).getIndex() == 0;
    }

    /**
     * getRefAt, getTagAt and getValueAtIndex read cell texts 0, 1 and 2; getTextAt reads cell 3
     * through getCellString.
     */
    @Override
    public final String getRefAt(final int i) {
        return this.answers.getCellText(0, i);
    }

    @Override
    public final boolean isClosed() {
        return false;
    }

    @Override
    public final String getTagAt(final int i) {
        return this.answers.getCellText(1, i);
    }

    /**
     * A new runner with its last flag set to true runs the leave-back script on the same
     * registries and replacement table, not the runner kept in answerSet.
     */
    public final void commitMel() {
        new MoveletMelRunner(this.client, this.context, this.question, this.answers, this.replyStore, this.oldReplies, this.newReplies, this.replacements(), true).runMelOnLeaveBack();
    }

    // types 40 and 41 are reported as type 0
    @Override
    public final byte getKind() {
        byte type = this.question.getQuestionType();
        switch (type) {
            case 40:
            case 41: {
                type = 0;
                break;
            }
        }
        return type;
    }

    @Override
    public final String getValueAtIndex(final int i) {
        return this.answers.getCellText(2, i);
    }

    @Override
    public final String getTitle() {
        return this.replaceMacros(this.question.getTitle());
    }

    @Override
    public final String getTextAt(final int i) {
        return this.answers.getCellString(3, i);
    }

    @Override
    public final String toString() {
        return "MSQ=[_currentCycleState=" + " _question=" + this.question + "; _oldReplies=" + this.oldReplies.getStates() + "; _newReplies=" + this.newReplies.getStates() + "]";
    }

    /**
     * Joins each cycle's reply text, with placeholders replaced when the cycle is acked, and falls
     * back to the cycle's replaced text when the reply text is null; an empty table gives "".
     */
    @Override
    public final String getCaption() {
        final StringBuffer title = new StringBuffer();
        final QuestionCycle[] cycles = this.answers.getCycles();
        for (int i = 0; i < cycles.length; ++i) {
            final QuestionCycle cycle = cycles[i];
            String text = cycle.getReplyText();
            if (cycle.isAcked()) {
                text = this.replaceMacros(text);
            }
            if (text != null) {
                title.append(text);
            } else {
                final String replacedText = this.replaceMacros(cycle.getText());
                if (replacedText != null) {
                    title.append(replacedText);
                }
            }
        }
        return title.toString();
    }

    /**
     * isSetAt, isOptionAt, isHidden and isPresentAt each compare the cycle's getIndex() with 71,
     * 69, 72 and 0.
     */
    @Override
    public final boolean isSetAt(final int colNumber) {
        return this.answers.getCycle(colNumber).getIndex() == 71;
    }

    @Override
    public final int getLength() {
        return this.answers.getCycles().length;
    }

    @Override
    public final boolean isOptionAt(final int colNumber) {
        return this.answers.getCycle(colNumber).getIndex() == 69;
    }

    @Override
    public final boolean isFilterable() {
        // Types 13 and 7 are never filterable. Type 9 needs the cache enabled, a searchable
        // question and at least one searchable column. Other types need the cache and a searchable
        // question, plus either a minimum of 0 or at least that many cycles, so a minimum of 10
        // with 8 cycles gives false.
        boolean hasUserFilter = false;
        final short questionType = this.question.getQuestionType();
        if (questionType == 13 || questionType == 7) {
            hasUserFilter = false;
        } else if (questionType == 9) {
            if (this.client.getAppConfig().isCacheEnabled() && this.question.isSearchable()) {
                final FieldList fields = this.answers.getReplyMap();
                final int fieldCount = fields.size();
                boolean hasUserChoice = false;
                for (int i = 0; i < fieldCount; ++i) {
                    if (fields.isSearchable(i)) {
                        hasUserChoice = true;
                        break;
                    }
                }
                hasUserFilter = hasUserChoice;
            } else {
                hasUserFilter = false;
            }
        } else if (this.client.getAppConfig().isCacheEnabled() && this.question.isSearchable()) {
            hasUserFilter = (this.dataSource.getMinSearchItems() == 0L || this.getLength() >= this.dataSource.getMinSearchItems());
        } else {
            hasUserFilter = false;
        }
        return hasUserFilter;
    }

    @Override
    public final boolean isHidden(final int colNumber) {
        return this.answers.getCycle(colNumber).getIndex() == 72;
    }

    @Override
    public final String getTextAtIndex(final int cell) {
        return this.getStringAt(cell);
    }

    @Override
    public final boolean isValid() {
        return this.question.isScaled();
    }

    @Override
    public final byte getModeA() {
        return this.question.getSyncType();
    }

    @Override
    public final byte getByteAt(final int cell) {
        // getByteAt and getByteAtIndex return 0 when no cycle is at the cell.
        final QuestionCycle modelAnswerCycle = this.answers.getCycle(cell);
        return (modelAnswerCycle != null) ? modelAnswerCycle.getLabelAlignment() : 0;
    }

    @Override
    public final byte getModeB() {
        return this.question.getSelectionMode();
    }

    @Override
    public final byte getByteAtIndex(final int cell) {
        final QuestionCycle modelAnswerCycle = this.answers.getCycle(cell);
        return (modelAnswerCycle != null) ? modelAnswerCycle.getValueAlignment() : 0;
    }
}
