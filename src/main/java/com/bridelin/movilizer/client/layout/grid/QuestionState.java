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
import com.bridelin.movilizer.client.core.dataaccess.cycle.Answer;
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
import com.bridelin.movilizer.client.domain.movelet.model.ModelAnswer;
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
    private final CustomizationManager settings;
    private final int columnCount;
    private final Question question;
    private final DataaccessManager context;
    private final CycleState replyStore;
    private final MoveletMelRunner answerSet;
    private final StateRegistry newReplies;
    private final QuestionTable answers;
    private final AppSettings dataSource;
    private final AppConfig config;
    private final StateRegistry oldReplies;
    private Hashtable replacementTable;
    private final ManagerFactory client;
    /**
     * Filled lazily by getCellData and never reset.
     */
    private byte[] cachedData;
    /**
     * -1 means no selected cycle.
     */
    private int selectedIndex = -1;

    /**
     * The steps run in a fixed order. Replies are loaded into oldReplies, then copied into
     * newReplies, and only then is the MEL runner built over both registries and the replacement
     * table. Any failure while loading is rethrown as ProtocolException 205, carrying the question
     * and the store text.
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
        try {
            this.loadReplies();
        } catch (final Exception e) {
            throw new ProtocolException((short) 205, this.question + "/" + this.replyStore, (byte) 4);
        }
        // Until applySelection replaces them, newReplies holds the loaded replies. Running this
        // before loadReplies would seed it from an empty registry.
        this.newReplies.mergeFrom(this.oldReplies);
        // replacements() creates the table here, so replacementTable is non-null from this point
        // on. This runner is built with true; buildTable's runner is built with false.
        this.answerSet = new MoveletMelRunner(client, dataAccess, this.question, this.answers, this.replyStore, this.oldReplies, this.newReplies, this.replacements(), true);
    }

    // substitutes every placeholder key of the replacement table with its value
    private String replaceMacros(String text) {
        // Returns the text unchanged only while the table is still null; after construction the
        // table always exists. Keys are applied in Hashtable order, which is unspecified, so a
        // value containing another key may or may not be expanded again.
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
     * Replaces the registry's contents in array order.
     */
    private void submitAnswers(final Answer[] answerArray) {
        this.newReplies.clear();
        for (int i = answerArray.length, j = 0; j < i; ++j) {
            this.newReplies.addState(answerArray[j]);
        }
    }

    /**
     * Null becomes an empty array, so callers add no reply instead of a null one.
     */
    private static Answer[] wrapAnswer(final Answer answer) {
        return answer == null ? new Answer[0] : new Answer[] { answer };
    }

    /**
     * Field definitions are skipped and data is cleared. When nothing is left, one blank Answer is
     * returned, so newReplies is never left empty.
     */
    private static Answer[] buildAnswers(final Question question) {
        final ModelAnswer[] modelAnswers = question.getAnswers();
        final int max = modelAnswers.length;
        final Vector vector = new Vector<Answer>();
        for (int i = 0; i < max; ++i) {
            final ModelAnswer modelAnswer = modelAnswers[i];
            if (!modelAnswer.isFieldDefinition()) {
                final Answer answer = new Answer(modelAnswer);
                answer.setText(modelAnswer.getText());
                answer.setData((byte[]) null);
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

    private Answer[] fromEntry(final ResultValue resultEntry) {
        return wrapAnswer((resultEntry != null) ? new Answer(resultEntry.getId(), resultEntry.getKey(), resultEntry.getText(), resultEntry.getData()) : null);
    }

    private Answer[] fromId(final Long selectedAnswerCode) {
        return this.loadAnswers((short) (int) (long) selectedAnswerCode);
    }

    private Answer[] fromShortId(final Short selectedAnswerCode) {
        return this.loadAnswers((short) selectedAnswerCode);
    }

    /**
     * An empty vector yields one blank answer. Null or empty texts become "", and all texts are
     * trimmed.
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
     * An answer code unknown to the question yields an empty array.
     */
    private Answer[] loadAnswers(final short answerCode) {
        final ModelAnswer modelAnswer = this.question.findAnswer(answerCode);
        Answer answer;
        if (modelAnswer != null) {
            answer = new Answer(modelAnswer);
            answer.setText(modelAnswer.getText());
        } else {
            answer = null;
        }
        return wrapAnswer(answer);
    }

    /**
     * Fills oldReplies from the stored exit reply for this question, or from the model defaults
     * when none is stored. Type 1 always uses the defaults, even when a reply is stored.
     */
    private void loadReplies() {
        final Reply reply = this.replyStore.findExitState(this.question.getStateKey());
        if (reply == null) {
            this.loadDefaultReplies();
        } else {
            final short answerType = (short) this.question.getType();
            switch (answerType) {
                case 1: {
                    this.loadDefaultReplies();
                    break;
                }
                default: {
                    // The reply must be unsealed before its items are read.
                    reply.unseal(this.context.getCryptoProvider());
                    final ReplyItem[] replyItems = reply.getItems();
                    final int max = replyItems.length;
                    final short questionCode = reply.getQuestionCode();
                    // Key material is the context key, then the question's key material, then the
                    // reply's question code as two bytes, high byte first. For example, code
                    // 0x0102 appends 0x01, 0x02. The same bytes decrypt every item's key, text and
                    // data.
                    final byte[] pwdBytes = ArrayUtils.concatBytes(this.context.getKey(), this.question.getKeyMaterial(), new byte[] { (byte) (questionCode >> 8), (byte) (questionCode >> 0) });
                    final CipherBase cipher = this.context.getReplyCipher();
                    for (int i = 0; i < max; ++i) {
                        final ReplyItem replyItem = replyItems[i];
                        final short answerCode = replyItem.getAnswerCode();
                        final String key = replyItem.decryptKey(cipher, pwdBytes);
                        String text = replyItem.decryptText(cipher, pwdBytes);
                        final byte[] data = replyItem.decryptData(cipher, pwdBytes);
                        switch (answerType) {
                            case 14:
                            case 2:
                            case 4:
                            case 8: {
                                // For types 14, 2, 4 and 8, a blank stored text is replaced by the
                                // single character U+00A4, the same character getCellText uses as
                                // a token separator.
                                if (StringUtils.isBlank(text)) {
                                    text = "\u00a4";
                                    break;
                                }
                                break;
                            }
                        }
                        this.oldReplies.addState(new Answer(answerCode, key, text, data));
                    }
                    break;
                }
            }
        }
    }

    /**
     * For types 2, 4, 6, 7, 13 and 14, only model answers with a non-blank value become initial
     * replies. Every other type adds every model answer, field definitions included, flagged as
     * default.
     */
    private void loadDefaultReplies() {
        final short answerType = (short) this.question.getType();
        final ModelAnswer[] modelAnswers = this.question.getAnswers();
        for (int i = 0; i < modelAnswers.length; ++i) {
            final ModelAnswer modelAnswer = modelAnswers[i];
            final boolean closeOnTouch = StringUtils.isBlank(modelAnswer.getValue());
            switch (answerType) {
                case 2:
                case 4:
                case 6:
                case 7:
                case 13:
                case 14: {
                    if (!closeOnTouch) {
                        this.oldReplies.addState(new Answer(modelAnswer));
                        break;
                    }
                    break;
                }
                default: {
                    final Answer modelEntry = new Answer(modelAnswer);
                    modelEntry.setDefault(true);
                    this.oldReplies.addState(modelEntry);
                    break;
                }
            }
        }
    }

    /**
     * Created once and reused; every MoveletMelRunner built here receives this same instance.
     */
    private Hashtable replacements() {
        if (this.replacementTable == null) {
            this.replacementTable = new Hashtable<Object, String>();
        }
        return this.replacementTable;
    }

    /**
     * Checks the two texts of the kind 69 cycle. With both absent the range counts as valid. With
     * only one present, with either unparsable, or with the minimum after the maximum, it is
     * invalid. Equal bounds are valid.
     */
    private boolean isDateRangeValid() {
        boolean ok = true;
        final String minDate = this.answers.getCellText(0, this.answers.findByKind((byte) 69));
        final String maxDate = this.answers.getCellText(1, this.answers.findByKind((byte) 69));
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

    private Answer[] emptyAnswers() {
        return wrapAnswer(new Answer());
    }

    // splits the text into slices of 1023 characters, one per answer
    private Answer[] splitAnswerText(final String variableAnswer) {
        String[] answerTexts;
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
        final ModelAnswer[] modelAnswers = this.question.getAnswers();
        // Slices are paired with model answers in sorted order; this sort reorders the array
        // returned by getAnswers.
        QuickSorter.sort(modelAnswers);
        // Slices beyond the number of model answers are dropped, and a question with no model
        // answers yields an empty array.
        final int max = Math.min(modelAnswers.length, answerTexts.length);
        final Answer[] answerArray = new Answer[max];
        for (int i = 0; i < max; ++i) {
            final Answer answer = new Answer(modelAnswers[i]);
            answer.setText(answerTexts[i]);
            answerArray[i] = answer;
        }
        return answerArray;
    }

    /**
     * A missing cycle gives width 0 and height 1. getInputSize uses the same defaults.
     */
    @Override
    public final BytePair getBoxSize(final int cell) {
        final QuestionCycle modelAnswerCycle = this.answers.getCycle(cell);
        final byte boxHeight = (modelAnswerCycle != null) ? modelAnswerCycle.getBoxHeight() : (byte) 1;
        final byte boxWidth = (modelAnswerCycle != null) ? modelAnswerCycle.getBoxWidth() : (byte) 0;
        return new BytePair(boxWidth, boxHeight);
    }

    @Override
    public final short getMaxLength() {
        return this.question.getMaxLength();
    }

    @Override
    public final BytePair getInputSize(final int cell) {
        final QuestionCycle modelAnswerCycle = this.answers.getCycle(cell);
        final byte inputHeight = (modelAnswerCycle != null) ? modelAnswerCycle.getInputHeight() : (byte) 1;
        final byte inputWidth = (modelAnswerCycle != null) ? modelAnswerCycle.getInputWidth() : (byte) 0;
        return new BytePair(inputWidth, inputHeight);
    }

    @Override
    public final byte[] getFirstCycleData() {
        final QuestionCycle[] modelAnswerCycles = this.answers.getCycles();
        return (modelAnswerCycles.length > 0) ? modelAnswerCycles[0].getData() : null;
    }

    @Override
    public final String getFirstCycleValue() {
        final QuestionCycle[] modelAnswerCycles = this.answers.getCycles();
        return (modelAnswerCycles.length > 0) ? modelAnswerCycles[0].getValue() : null;
    }

    @Override
    public final boolean isCellMandatory(final int cell) {
        return this.answers.getCycle(cell).isMandatory();
    }

    @Override
    public final byte getFieldAlignment(final int cell) {
        return this.answers.getFieldList().getAlignment(cell);
    }

    @Override
    public final byte[] getPictureData() {
        final QuestionCycle answerCycle = this.answers.findByKind((byte) 68);
        return (answerCycle == null) ? null : answerCycle.getData();
    }

    @Override
    public final byte getFieldStyle(final int cell) {
        return this.answers.getFieldList().getStyle(cell);
    }

    @Override
    public final String getMinDate() {
        return this.isDateRangeValid() ? this.answers.getCellText(0, this.answers.findByKind((byte) 69)) : null;
    }

    @Override
    public final byte getFieldColor(final int cell) {
        return this.answers.getFieldList().getColor(cell);
    }

    @Override
    public final String getMaxDate() {
        return this.isDateRangeValid() ? this.answers.getCellText(1, this.answers.findByKind((byte) 69)) : null;
    }

    @Override
    public final BytePair getFieldSize(final int cell) {
        return this.answers.getFieldList().getSize(cell);
    }

    /**
     * Derives the month the date picker opens on, as text. The kind 70 cycle's entry text is used
     * when it has exactly one dash, length 6 or 7, a four-digit year above 0 and a month from 1 to
     * 12. It is then rebuilt as year, dash and month through padLeft(2, …), so a month written as
     * "3" comes out through padLeft as well. Parse errors in this branch are swallowed and the
     * current month is used instead.
     */
    @Override
    public final String getInitialMonth() {
        final QuestionCycle modelAnswerCycle = this.answers.findByKind((byte) 70);
        String tmEntryText = null;
        if (modelAnswerCycle != null) {
            tmEntryText = modelAnswerCycle.getEntryText();
        }
        boolean isSpecialMonth = false;
        if (!StringUtils.isBlank(tmEntryText)) {
            int max = 0;
            for (int i = 0; i < tmEntryText.length(); ++i) {
                if (tmEntryText.charAt(i) == '-') {
                    ++max;
                }
            }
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
                // Two dashes and a length of 8 to 10 are taken as year-month-day and rebuilt with
                // month and day through padLeft. The flag is set before parseDate runs, and
                // parseDate only validates the rebuilt text, so the catch must clear the flag
                // again.
                try {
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
            // Calendar field 1 is YEAR and field 2 is the zero-based MONTH, hence the +1.
            final Calendar calendar = Calendar.getInstance();
            tmEntryText = calendar.get(1) + "-" + StringUtils.padLeft(2, String.valueOf(calendar.get(2) + 1));
        }
        // With a usable min/max pair, the chosen month is compared by its first day; a full date
        // is compared as is. When both bounds are absent, isDateRangeValid is true but both texts
        // are null, so the inner check skips the comparison.
        if (this.isDateRangeValid()) {
            Date sysCal;
            if (tmEntryText.length() <= 7) {
                sysCal = DateTimeUtils.parseDate(tmEntryText + "-01", true);
            } else {
                sysCal = DateTimeUtils.parseDate(tmEntryText, true);
            }
            final String startText = this.getMinDate();
            final String endText = this.getMaxDate();
            if (startText != null || endText != null) {
                final Date startDate = DateTimeUtils.parseDate(startText, true);
                final Date endDate = DateTimeUtils.parseDate(endText, true);
                if (sysCal.getTime() < startDate.getTime() || sysCal.getTime() > endDate.getTime()) {
                    // Falls back to the first day of the current month at midnight. Fields 5, 11,
                    // 12, 13 and 14 are DAY_OF_MONTH, HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND.
                    final Calendar calendar2 = Calendar.getInstance();
                    calendar2.set(5, 1);
                    calendar2.set(11, 0);
                    calendar2.set(12, 0);
                    calendar2.set(13, 0);
                    calendar2.set(14, 0);
                    final Date defCal = calendar2.getTime();
                    if (defCal.getTime() >= startDate.getTime() && defCal.getTime() <= endDate.getTime()) {
                        tmEntryText = calendar2.get(1) + "-" + StringUtils.padLeft(2, String.valueOf(calendar2.get(2) + 1));
                    } else {
                        // 45 is the character '-', so a minimum written as year-month-day yields
                        // its year-month part.
                        tmEntryText = startText.substring(0, startText.lastIndexOf(45));
                    }
                }
            }
        }
        return tmEntryText;
    }

    @Override
    public final String getFieldLabel(final int cell) {
        return this.replaceMacros(this.answers.getFieldList().getLabel(cell));
    }

    @Override
    public final boolean hasSummaryAnswer() {
        return this.answers.findByKind((byte) 71) != null;
    }

    @Override
    public final byte getFieldInputType(final int cell) {
        return this.answers.getFieldList().getInputType(cell);
    }

    /**
     * Requires a kind 71 cycle; hasSummaryAnswer tells whether one exists.
     */
    @Override
    public final short getSummaryAnswerId() {
        return this.answers.findByKind((byte) 71).getAnswerId();
    }

    @Override
    public final short getTotalAnswerId() {
        return this.answers.findByKind((byte) 72).getAnswerId();
    }

    @Override
    public final boolean isFieldFilterable(final int cell) {
        return this.answers.getFieldList().isFilterable(cell);
    }

    @Override
    public final byte getFieldSortOrder(final int cell) {
        return this.answers.getFieldList().getSortOrder(cell);
    }

    @Override
    public final String getTotalAnswerText() {
        return this.answers.findByKind((byte) 72).getText();
    }

    @Override
    public final byte getFieldWidth(final int cell) {
        return this.answers.getFieldList().getWidth(cell);
    }

    @Override
    public final byte[] getIconData() {
        return this.getPictureData();
    }

    /**
     * Requires a kind 73 cycle; the other footer accessors have the same precondition.
     */
    @Override
    public final byte[] getFooterData() {
        return this.answers.findByKind((byte) 73).getData();
    }

    @Override
    public final AnswerItem[] getFieldItems(final int cell) {
        return this.answers.getFieldList().getItems(cell);
    }

    @Override
    public final short getFooterAnswerId() {
        return this.answers.findByKind((byte) 73).getAnswerId();
    }

    /**
     * The previous selection is cleared before the new one is marked, so this method leaves at
     * most one cycle selected. The index is stored even when no cycle exists at it.
     */
    @Override
    public final void select(final int selectedAnswerIndex) {
        if (this.selectedIndex >= 0) {
            final QuestionCycle unselectCycle = this.answers.getCycleAt(this.selectedIndex);
            if (unselectCycle != null) {
                unselectCycle.setSelected(false);
            }
        }
        this.selectedIndex = selectedAnswerIndex;
        final QuestionCycle selectCycle = this.answers.getCycleAt(this.selectedIndex);
        if (selectCycle != null) {
            selectCycle.setSelected(true);
        }
    }

    @Override
    public final String getFooterKey() {
        return this.answers.findByKind((byte) 73).getKey();
    }

    /**
     * Resets selectedIndex to -1 whatever index is passed.
     */
    @Override
    public final void deselect(final int selectedAnswerIndex) {
        final QuestionCycle modelAnswerCycle = this.answers.getCycleAt(selectedAnswerIndex);
        if (modelAnswerCycle != null) {
            modelAnswerCycle.setSelected(false);
        }
        this.selectedIndex = -1;
    }

    /**
     * Kind 33 reports its linked column as is. Other kinds report it only when a cycle exists at
     * that column. Otherwise the result is -1.
     */
    @Override
    public final byte getLinkedColumn(final int colNumber) {
        byte linkedColumn = -1;
        final QuestionCycle modelAnswerCycle = this.answers.getCycle(colNumber);
        if (modelAnswerCycle != null) {
            if (modelAnswerCycle.getKind() == 33) {
                linkedColumn = modelAnswerCycle.getLinkedColumn();
            } else {
                final QuestionCycle linkedCycle = this.answers.getCycleByColumn(modelAnswerCycle.getLinkedColumn());
                if (linkedCycle != null) {
                    linkedColumn = modelAnswerCycle.getLinkedColumn();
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
    public final String getLongestColumnText(final int cell) {
        return this.answers.getLongestColumn(cell);
    }

    @Override
    public final byte getTitleAlignment() {
        return this.question.getTitleAlignment();
    }

    @Override
    public final boolean isFieldSearchable(final int cell) {
        return this.answers.getFieldList().isSearchable(cell);
    }

    @Override
    public final byte getTextAlignment() {
        return this.question.getTextAlignment();
    }

    @Override
    public final byte getTitleStyle() {
        return this.question.getTitleStyle();
    }

    @Override
    public final byte getTextStyle() {
        return this.question.getTextStyle();
    }

    @Override
    public final boolean isTitleVisible() {
        return this.question.isTitleVisible();
    }

    @Override
    public final int getFieldCount() {
        return this.answers.getFieldList().size();
    }

    @Override
    public final int getRowCount() {
        return this.answers.getRowCount();
    }

    @Override
    public final int[] getSortedFieldIndices() {
        final int max = this.getFieldCount();
        final ByteSortKey[] items = new ByteSortKey[max];
        for (int i = 0; i < max; ++i) {
            items[i] = new ByteSortKey(i, this.getFieldSortOrder(i));
        }
        QuickSorter.sort(items);
        final int[] indexKeys = new int[max];
        for (int j = 0; j < max; ++j) {
            indexKeys[j] = items[j].getIndex();
        }
        return indexKeys;
    }

    @Override
    public final int getDisplayOrder() {
        return this.question.getDisplayOrder();
    }

    public final MoveletMelRunner getMelRunner() {
        return this.answerSet;
    }

    @Override
    public final Object getExtra(final int extraCode) {
        return this.dataSource.getExtra(extraCode);
    }

    /**
     * The *At accessors map row and field to a cell index and delegate to the per-cell method.
     */
    @Override
    public final String getCellValueAt(final int row, final int lastFieldNo) {
        return this.getCellValue(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final void setColumnSelected(final byte colNumber, final boolean selected) {
        this.answers.getCycleByColumn(colNumber).setSelected(selected);
    }

    /**
     * applySelection must run before the runner is reset, so that the runner is reset and given
     * the values only after the replies have been replaced.
     */
    public final void applySelectionAndValues(final Object calendarEntry, final Vector selectedValues) {
        this.applySelection(calendarEntry);
        this.answerSet.reset();
        this.answerSet.setSelectedValues(selectedValues);
    }

    /**
     * Turns a UI selection into the new replies. Null means the question's own model answers. Each
     * type group accepts only certain value classes, and any other class throws ProtocolException
     * 202 with the type and the value. Types 50 to 52 accept every form and never throw; they fall
     * back to the model answers.
     */
    public final void applySelection(final Object selectedValues) {
        Answer[] answers;
        if (selectedValues == null) {
            answers = buildAnswers(this.question);
        } else {
            switch (this.question.getType()) {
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
                        throw new ProtocolException((short) 202, this.question.getType() + "/" + selectedValues, (byte) 4);
                    }
                    break;
                }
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
                        throw new ProtocolException((short) 202, this.question.getType() + "/" + selectedValues, (byte) 4);
                    }
                    break;
                }
                case 9: {
                    // The vector entries come first. The cycle at selectedIndex, if any, is marked
                    // selected and appended last with no data. An empty vector yields only that
                    // cycle's answer, or one blank answer when there is none.
                    if (selectedValues instanceof Vector) {
                        final Vector multiSelections = (Vector) selectedValues;
                        final int max = multiSelections.size();
                        final QuestionCycle selectedCycle = this.answers.getCycleAt(this.selectedIndex);
                        if (selectedCycle != null) {
                            selectedCycle.setSelected(true);
                        }
                        if (max == 0) {
                            answers = ((selectedCycle != null) ? new Answer[] { new Answer(selectedCycle.getAnswerId(), selectedCycle.getKey(), selectedCycle.getEntryText(), null) } : this.emptyAnswers());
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
                                answers[max] = new Answer(selectedCycle.getAnswerId(), selectedCycle.getKey(), selectedCycle.getEntryText(), null);
                            }
                        }
                        break;
                    }
                    throw new ProtocolException((short) 202, this.question.getType() + "/" + selectedValues, (byte) 4);
                }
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
                                // Unlike type 9 and fromVector, texts here are kept untrimmed and
                                // may be null.
                                answers[j] = new Answer(resultEntry.getId(), resultEntry.getKey(), resultEntry.getText(), resultEntry.getData());
                            }
                        }
                        break;
                    }
                    throw new ProtocolException((short) 202, this.question.getType() + "/" + selectedValues, (byte) 4);
                }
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
                        throw new ProtocolException((short) 202, this.question.getType() + "/" + selectedValues, (byte) 4);
                    }
                    break;
                }
                default: {
                    answers = buildAnswers(this.question);
                    break;
                }
            }
        }
        // This always replaces newReplies completely; nothing from earlier selections is kept.
        this.submitAnswers(answers);
    }

    @Override
    public final boolean isColumnEnabled(final byte colNumber) {
        // A column without a cycle counts as enabled.
        final QuestionCycle modelAnswerCycle = this.answers.getCycleByColumn(colNumber);
        return (modelAnswerCycle != null) ? modelAnswerCycle.isEnabled() : true;
    }

    @Override
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    @Override
    public final int getCellColor(final int colNumber) {
        return (this.answers.getCycle(colNumber).getColorMode() == 1) ? this.settings.getTheme().getAlternateColor() : this.settings.getTheme().getDefaultColor();
    }

    public final Question getQuestion() {
        return this.question;
    }

    @Override
    public final int[] getColumnCells(final byte colNumber) {
        return this.answers.getColumnCells(colNumber);
    }

    @Override
    public final AnswerItem[] getCellItemsAt(final int row, final int lastFieldNo) {
        return this.getCellItems(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final byte getCellAlignmentAt(final int row, final int lastFieldNo) {
        return this.getCellAlignment(this.answers.getCellIndex(row, lastFieldNo));
    }

    /**
     * Type 9 first looks for a reply whose model answer has kind 32. Otherwise the first reply
     * with a known model answer wins. With no match, the question's first model answer is
     * returned, so the question needs at least one.
     */
    public final ModelAnswer getCurrentAnswer() {
        ModelAnswer modelAnswer;
        if (this.question.getType() == 9) {
            final Enumeration iterator = this.newReplies.getStateEnumeration();
            while (iterator.hasMoreElements()) {
                final Answer modelEntry = (Answer) iterator.nextElement();
                modelAnswer = this.question.findAnswer(modelEntry.getAnswerId());
                if (modelAnswer != null && modelAnswer.getKind() == 32) {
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
    public final boolean isCellReadOnly(final int colNumber) {
        return this.answers.getCycle(colNumber).isReadOnly();
    }

    @Override
    public final int getCellKindAt(final int row, final int lastFieldNo) {
        return this.getCellKind(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final String getCellText(final int colNumber) {
        String text = null;
        final QuestionCycle modelAnswerCycle = this.answers.getCycle(colNumber);
        if (modelAnswerCycle != null) {
            // For types 7 and 13, cells of kinds other than 68 and 9 pass through skipTokens on
            // the U+00A4 separator with count 3 before macro replacement.
            if ((this.question.getType() == 7 || this.question.getType() == 13) && modelAnswerCycle.getKind() != 68 && modelAnswerCycle.getKind() != 9) {
                text = this.replaceMacros(StringUtils.skipTokens(modelAnswerCycle.getText(), '\u00a4', 3));
            } else {
                text = this.replaceMacros(modelAnswerCycle.getText());
            }
        }
        return text;
    }

    /**
     * Types 2, 6, 7 and 13 have content only if some cycle has a kind other than 33, 9 and 68.
     * Type 8 has content only when a kind 72 cycle exists. All other types always have content.
     */
    @Override
    public final boolean hasContent() {
        boolean valid = false;
        final short questionType = (short) this.question.getType();
        switch (questionType) {
            case 2:
            case 6:
            case 7:
            case 13: {
                final QuestionCycle[] cycles = this.answers.getCycles();
                for (int i = 0; i < cycles.length; ++i) {
                    final int keyType = cycles[i].getKind();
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
    public final byte getCellBorderAt(final int row, final int lastFieldNo) {
        return this.getCellBorder(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final short getCellAnswerId(final int colNumber) {
        return this.answers.getCycle(colNumber).getAnswerId();
    }

    @Override
    public final boolean isMandatory() {
        return this.question.isMandatory();
    }

    @Override
    public final byte getCellPaddingAt(final int row, final int lastFieldNo) {
        return this.getCellPadding(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final String getCellKey(final int colNumber) {
        return this.answers.getCycle(colNumber).getKey();
    }

    /**
     * Field definitions become field-list entries only for type 9; for other types they are
     * dropped. Every other model answer becomes a cycle.
     */
    public final void buildTable() {
        final ModelAnswer[] answers = this.question.getAnswers();
        for (int j = 0; j < answers.length; ++j) {
            final ModelAnswer answer = answers[j];
            if (!answer.isFieldDefinition()) {
                this.answers.addCycle(new QuestionCycle(answer, this.question.isEditable()));
            } else if (this.question.getType() == 9) {
                this.answers.getFieldList().add(answer);
            }
        }
        final MoveletMelRunner melRunner = new MoveletMelRunner(this.client, this.context, this.question, this.answers, this.replyStore, this.oldReplies, this.newReplies, this.replacements(), false);
        // prepare runs before evaluate, and both run before the cycles are rebuilt below, so the
        // sorted items are the ones left after MEL evaluation.
        melRunner.prepare();
        melRunner.evaluate();
        final Enumeration columns = ArrayUtils.sortedEnumeration(this.answers.getCycleTable().elements());
        while (columns.hasMoreElements()) {
            final QuestionCycle cycle = (QuestionCycle) columns.nextElement();
            final AnswerItem[] values = cycle.getItems();
            QuickSorter.sort(values);
            // Each cycle is rebuilt with the question type and its items sorted.
            this.answers.addCycle(new QuestionCycle(this.question.getType(), cycle, values, this.question.isEditable()));
        }
    }

    @Override
    public final BytePair getBoxSizeAt(final int row, final int lastFieldNo) {
        return this.getBoxSize(this.answers.getCellIndex(row, lastFieldNo));
    }

    /**
     * Pushes each cycle's matching new reply into it, then arranges the table by question type.
     * Only type 9 recomputes selectedIndex from the cycles. Any failure is rethrown as
     * ProtocolException 203, carrying the table text and the cause.
     */
    public final void restoreState() {
        try {
            final Enumeration iterator = this.answers.getCycleTable().elements();
            while (iterator.hasMoreElements()) {
                final QuestionCycle modelAnswerCycle = (QuestionCycle) iterator.nextElement();
                modelAnswerCycle.applyReply(this.newReplies.findReply(modelAnswerCycle));
            }
            this.answers.arrange(this.question.getType());
            if (this.question.getType() == 9) {
                this.selectedIndex = this.answers.findSelectedIndex();
            }
        } catch (Exception e) {
            throw new ProtocolException((short) 203, "" + this.answers, e, (byte) 4);
        }
    }

    @Override
    public final boolean isCellEnabled(final int colNumber) {
        return this.answers.getCycle(colNumber).isEnabled();
    }

    @Override
    public final long getMoveletId() {
        return this.context.getMovelet().getId();
    }

    @Override
    public final BytePair getInputSizeAt(final int row, final int lastFieldNo) {
        return this.getInputSize(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final String getCellValue(final int colNumber) {
        final QuestionCycle modelAnswerCycle = this.answers.getCycle(colNumber);
        String text = modelAnswerCycle.getValue();
        // Macros are replaced only for cycles flagged with hasMacros, whereas getCellText always
        // replaces them.
        if (modelAnswerCycle.hasMacros()) {
            text = this.replaceMacros(text);
        }
        return text;
    }

    @Override
    public final int getCellKind(final int colNumber) {
        return this.answers.getCycle(colNumber).getKind();
    }

    @Override
    public final String getCellTextAt(final int row, final int lastFieldNo) {
        return this.getCellText(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final boolean isOfflineMode() {
        return this.dataSource.isOfflineMode();
    }

    @Override
    public final Object getCellCustomizationAt(final int row, final int lastFieldNo) {
        return this.getCellCustomization(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final boolean isMenuAvailable() {
        return this.client.getMenuManager().isMenuAvailable();
    }

    /**
     * Returns copies with macro-replaced text and the cycle's item type. Null items give an empty
     * array.
     */
    @Override
    public final AnswerItem[] getCellItems(final int colNumber) {
        final QuestionCycle modelAnswerCycle = this.answers.getCycle(colNumber);
        final AnswerItem[] modelValues = modelAnswerCycle.getItems();
        final AnswerItem[] values;
        if (modelValues != null) {
            values = new AnswerItem[modelValues.length];
            for (int j = 0; j < modelValues.length; ++j) {
                values[j] = new AnswerItem(modelValues[j].getKey(), this.replaceMacros(modelValues[j].getText()), modelAnswerCycle.getItemType());
            }
        } else {
            values = new AnswerItem[0];
        }
        return values;
    }

    @Override
    public final byte getCellAlignment(final int colNumber) {
        return this.answers.getCycle(colNumber).getAlignment();
    }

    @Override
    public final PreparedMenuHierarchy getMenuHierarchy() {
        return this.client.getMenuManager().prepareHierarchy(this.context.getProfile(), new Long(this.context.getMovelet().getId()), true);
    }

    @Override
    public final boolean isCellMandatoryAt(final int row, final int lastFieldNo) {
        return this.isCellMandatory(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final short getCellAnswerIdAt(final int row, final int lastFieldNo) {
        return this.getCellAnswerId(this.answers.getCellIndex(row, lastFieldNo));
    }

    /**
     * For types 7 and 13, a cell without data falls back to the first non-empty data of any cycle
     * whose kind is not 68. That value is cached for the rest of this object's life, so later
     * changes to the cycles are not seen. When nothing is found, the cache stays null and the
     * search repeats on every call.
     */
    @Override
    public final byte[] getCellData(final int colNumber) {
        byte[] attachedData = this.answers.getCycle(colNumber).getData();
        if ((this.question.getType() == 7 || this.question.getType() == 13) && ArrayUtils.isEmpty(attachedData)) {
            if (this.cachedData == null) {
                final QuestionCycle[] cycles = this.answers.getCycles();
                for (int i = 0; i < cycles.length; ++i) {
                    final byte[] cycleData = cycles[i].getData();
                    if (cycleData != null && cycleData.length > 0 && cycles[i].getKind() != 68) {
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
    public final PathKey[] getMenuPath() {
        return this.client.getMenuManager().getPath(this.context.getProfile(), new Long(this.context.getMovelet().getId()));
    }

    @Override
    public final int getMinValue(final int i) {
        return this.answers.getPartNumber(0, i, 9999);
    }

    @Override
    public final Theme getTheme() {
        return this.settings.getTheme();
    }

    @Override
    public final String getCellKeyAt(final int row, final int lastFieldNo) {
        return this.getCellKey(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final int getMaxValue(final int i) {
        return this.answers.getPartNumber(1, i, 9999);
    }

    @Override
    public final PropertyAccessor getProperties() {
        return this.settings.getProperties();
    }

    @Override
    public final boolean isCellReadOnlyAt(final int row, final int lastFieldNo) {
        return this.isCellReadOnly(this.answers.getCellIndex(row, lastFieldNo));
    }

    @Override
    public final int getCellColorAt(final int row, final int lastFieldNo) {
        return this.getCellColor(this.answers.getCellIndex(row, lastFieldNo));
    }

    /**
     * Null unless customization is enabled. Index 127 selects the page from the question type plus
     * 356, so type 9 gives 365. Any other index is offset by 228, so index 5 gives 233.
     */
    @Override
    public final Object getQuestionCustomization() {
        Object attributes = null;
        if (this.settings.isEnabled()) {
            final int customizeIndex = this.question.getCustomizationIndex();
            final short customizePage;
            if (customizeIndex == 127) {
                customizePage = (short) (this.question.getType() + 356);
            } else {
                customizePage = (short) (customizeIndex + 228);
            }
            attributes = this.settings.getAttributes(customizePage);
        }
        return attributes;
    }

    /**
     * The cell's script data, if any, is evaluated with base page 0 for types 7 and 13, and 228
     * otherwise. Without data, the cycle's customization index is offset by 228, and index 127
     * means no attributes. Any exception is reported at level 2 with code 416 and yields null;
     * this method never throws.
     */
    @Override
    public final Object getCellCustomization(final int colNumber) {
        Object attributes = null;
        try {
            final byte[] customizeMel = this.getCellData(colNumber);
            if (ArrayUtils.isNotEmpty(customizeMel)) {
                final Short questionId = this.question.getQuestionId();
                final Short answerId = this.answers.getCycle(colNumber).getAnswerNumber();
                if (this.question.getType() == 13 || this.question.getType() == 7) {
                    attributes = this.settings.getScriptAttributes(customizeMel, (short) 0, (short) 416, questionId, answerId);
                } else {
                    attributes = this.settings.getScriptAttributes(customizeMel, (short) 228, (short) 416, questionId, answerId);
                }
            } else {
                int customizePage = this.answers.getCycle(colNumber).getCustomizationIndex();
                if (customizePage == 127 && (this.question.getType() == 7 || this.question.getType() == 13)) {
                    // The part number is narrowed to byte, so 200 becomes -56 and then page 172. A
                    // missing part yields 127, which keeps the attributes null.
                    customizePage = (byte) this.answers.getPartNumber(2, colNumber, 127);
                }
                if (customizePage != 127) {
                    customizePage += 228;
                    attributes = this.settings.getAttributes((short) customizePage);
                }
            }
        } catch (Exception e) {
            this.client.getErrorHandler().report(new ProtocolException((short) 416, e, (byte) 2));
            attributes = null;
        }
        return attributes;
    }

    @Override
    public final String getText() {
        return this.replaceMacros(this.question.getText());
    }

    @Override
    public final boolean isPlainCell(final int colNumber) {
        return this.answers.getCycle(colNumber).getKind() == 0;
    }

    @Override
    public final String getMinText(final int i) {
        return this.answers.getPartText(0, i);
    }

    @Override
    public final boolean isCached() {
        return false;
    }

    @Override
    public final String getMaxText(final int i) {
        return this.answers.getPartText(1, i);
    }

    public final void commitMel() {
        new MoveletMelRunner(this.client, this.context, this.question, this.answers, this.replyStore, this.oldReplies, this.newReplies, this.replacements(), true).commit();
    }

    // types 40 and 41 are reported as type 0
    @Override
    public final byte getDisplayType() {
        byte type = this.question.getType();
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
    public final String getFormatText(final int i) {
        return this.answers.getPartText(2, i);
    }

    @Override
    public final String getTitle() {
        return this.replaceMacros(this.question.getTitle());
    }

    @Override
    public final String getPatternText(final int i) {
        return this.answers.getPartValue(3, i);
    }

    @Override
    public final String toString() {
        return "MSQ=[_currentCycleState=" + " _question=" + this.question + "; _oldReplies=" + this.oldReplies.getStates() + "; _newReplies=" + this.newReplies.getStates() + "]";
    }

    /**
     * Each cycle contributes its value, or its macro-replaced text when the value is null. A cycle
     * with neither contributes nothing.
     */
    @Override
    public final String getCombinedText() {
        final StringBuffer title = new StringBuffer();
        final QuestionCycle[] cycles = this.answers.getCycles();
        for (int i = 0; i < cycles.length; ++i) {
            final QuestionCycle cycle = cycles[i];
            String text = cycle.getValue();
            if (cycle.hasMacros()) {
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

    @Override
    public final boolean isSummaryCell(final int colNumber) {
        return this.answers.getCycle(colNumber).getKind() == 71;
    }

    @Override
    public final int getCellCount() {
        return this.answers.getCycles().length;
    }

    @Override
    public final boolean isDateRangeCell(final int colNumber) {
        return this.answers.getCycle(colNumber).getKind() == 69;
    }

    /**
     * Types 7 and 13 never offer a filter. Type 9 needs filtering allowed for the session,
     * filtering enabled on the question and at least one filterable field. Other types need the
     * same two flags plus a cell count at or above the threshold, where a threshold of 0 always
     * passes. With a threshold of 20, 19 cells give false and 20 give true.
     */
    @Override
    public final boolean isFilterAvailable() {
        boolean hasUserFilter = false;
        final short questionType = this.question.getType();
        if (questionType == 13 || questionType == 7) {
            hasUserFilter = false;
        } else if (questionType == 9) {
            if (this.client.getSessionSettings().isFilteringAllowed() && this.question.isFilterEnabled()) {
                final FieldList fields = this.answers.getFieldList();
                final int fieldCount = fields.size();
                boolean hasUserChoice = false;
                for (int i = 0; i < fieldCount; ++i) {
                    if (fields.isFilterable(i)) {
                        hasUserChoice = true;
                        break;
                    }
                }
                hasUserFilter = hasUserChoice;
            } else {
                hasUserFilter = false;
            }
        } else if (this.client.getSessionSettings().isFilteringAllowed() && this.question.isFilterEnabled()) {
            hasUserFilter = (this.dataSource.getFilterThreshold() == 0L || this.getCellCount() >= this.dataSource.getFilterThreshold());
        } else {
            hasUserFilter = false;
        }
        return hasUserFilter;
    }

    @Override
    public final boolean isTotalCell(final int colNumber) {
        return this.answers.getCycle(colNumber).getKind() == 72;
    }

    @Override
    public final String getCellLabel(final int cell) {
        return this.getCellText(cell);
    }

    @Override
    public final boolean isScrollable() {
        return this.question.isScrollable();
    }

    @Override
    public final byte getBorderStyle() {
        return this.question.getBorderStyle();
    }

    @Override
    public final byte getCellBorder(final int cell) {
        final QuestionCycle modelAnswerCycle = this.answers.getCycle(cell);
        return (modelAnswerCycle != null) ? modelAnswerCycle.getBorder() : 0;
    }

    @Override
    public final byte getFocusStyle() {
        return this.question.getFocusStyle();
    }

    @Override
    public final byte getCellPadding(final int cell) {
        final QuestionCycle modelAnswerCycle = this.answers.getCycle(cell);
        return (modelAnswerCycle != null) ? modelAnswerCycle.getPadding() : 0;
    }
}
