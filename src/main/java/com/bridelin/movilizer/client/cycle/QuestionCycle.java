/*
 * Wraps one model answer for display and sorting: it keeps the answer's text, options, position,
 * layout and column settings, and adds selection, marking and choice state that callers change.
 * Reply text and data live in the Answer base class, so setMarked and copyFrom write there, and
 * getTitle prefers that reply text over the answer text. compareTo orders cycles by position
 * first, then by column index in sort mode 9, or else by client key and text with the sort-view
 * flag deciding which string counts first. The copy constructor carries all of this into a new
 * object with a new sort mode and option array.
 */
package com.bridelin.movilizer.client.cycle;

import com.bridelin.movilizer.client.sorting.Sortable;
import com.bridelin.movilizer.client.model.AnswerItem;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.StringUtils;

/**
 * Used to hold Movelet question cycle information as well as related user
 * replies.
 * 
 */
public final class QuestionCycle extends Answer implements Sortable {
    
    private final int _index;
    
    private final short _order;
    
    private final byte _kind;
    
    private String _text;
    
    private final boolean _reverse;
    
    private byte _sortMode;
    
    private final com.bridelin.movilizer.client.model.Answer _source;
    
    private final boolean _sortItemsByClientKey;
    
    private final AnswerItem[] _options;
    
    private boolean _selected;
    
    private final byte _labelAlignment;

    private final byte _valueAlignment;

    private byte _labelFontSize;

    private byte _labelFontStyle;

    private byte _valueFontSize;

    private byte _valueFontStyle;

    private final byte _colIndex;

    private final byte _colWidth;

    private final boolean _colSortDesc;

    private final boolean _colSearchable;

    private final byte _colPriority;

    private final byte _groupId;
    
    private byte _level;

    /** Set when a choice is made */
    private boolean _dirty;

    /**
     * -1 until setChoice is called; setChoice also sets the dirty flag, which only clearDirty
     * resets.
     */
    private byte _choice;

    /**
     * Builds from the model answer as below, then replaces the client key and text with the given
     * values; the sort-view flag still decides the compare order.
     */
    public QuestionCycle(
        final com.bridelin.movilizer.client.model.Answer answer,
        final String clientKey, final String text, final boolean sortView,
        final boolean inputView) {
        this(answer, sortView);
        this.clientKey = clientKey;
        this._text = text;
    }

    /**
     * @param source
     * @param sortView whether the client key is compared before the text
     */
    public QuestionCycle(
        final com.bridelin.movilizer.client.model.Answer source,
        final boolean sortView) {
        // The base class starts with the model answer's predefined value as reply text, so a
        // predefined value also becomes the title.
        super(source.getAnswerId(), source.getClientKey(),
            source.getPredefinedValue(), source.getPayload());
        this._source = source;
        this._options = this._source.getItems();
        this._text = source.getAnswerText();
        this._index = source.getAttributeType();
        this._order = source.getPosition();
        this._kind = source.getColumnSizeType();
        this._reverse = sortView;
        this._sortItemsByClientKey = source.isSortItemsByClientKey();
        this._level = source.getMaxLength();
        this._dirty = false;
        this._choice = -1;
        this._selected = false;

        this._labelAlignment = source.getLabelAlignment();
        this._valueAlignment = source.getValueAlignment();
        this._labelFontSize = source.getLabelFontSize();
        this._labelFontStyle = source.getLabelFontStyle();
        this._valueFontSize = source.getValueFontSize();
        this._valueFontStyle = source.getValueFontStyle();
        this._colIndex = source.getColIndex();
        this._colWidth = source.getColWidth();
        this._colSortDesc = source.isColSortDesc();
        this._colSearchable = source.isColSearchable();
        this._colPriority = source.getColPriority();
        this._groupId = source.getGroupId();
    }


    /**
     * Copies another question cycle with the given sort mode and options.
     * 
     * @param sortMode
     * @param source other question cycle
     * @param options question cycle options
     */
    public QuestionCycle(final byte sortMode, final QuestionCycle source,
        final AnswerItem[] options, final boolean sortView) {
        // Reply text and data come from the source cycle's current reply, so marks and copied
        // replies carry over, while _kind is read again from the shared model answer.
        super(source.getAnswerId(), source.clientKey, source.getReplyText(),
            source.getData());
        // Only this constructor sets the sort mode; cycles built from a model answer keep 0, so
        // compareTo never takes the mode-9 branch for them.
        this._sortMode = sortMode;
        this._source = source._source;
        this._options = options;
        this._text = source._text;
        this._index = source._index;
        this._order = source._order;
        this._kind = this._source.getColumnSizeType();
        this._reverse = sortView;
        this._sortItemsByClientKey = source._sortItemsByClientKey;
        this._level = source._level;
        this._dirty = source._dirty;
        this._choice = source._choice;
        this._selected = source._selected;

        this._labelAlignment = source._labelAlignment;
        this._valueAlignment = source._valueAlignment;
        this._labelFontSize = source._labelFontSize;
        this._labelFontStyle = source._labelFontStyle;
        this._valueFontSize = source._valueFontSize;
        this._valueFontStyle = source._valueFontStyle;
        this._colIndex = source._colIndex;
        this._colWidth = source._colWidth;
        this._colSortDesc = source._colSortDesc;
        this._colSearchable = source._colSearchable;
        this._colPriority = source._colPriority;
        this._groupId = source._groupId;
    }

    @Override
    public final int compareTo(final Object argObject) {
        // Anything other than a QuestionCycle, including null, compares equal.
        if (argObject == null || (!(argObject instanceof QuestionCycle))) {
            return 0;
        }

        final QuestionCycle argQuestionCycle = (QuestionCycle)argObject;

        // Positions are shorts, so the int difference cannot overflow; e.g. this at position 3 and
        // the other at 5 gives 3 - 5 = -2 and this sorts first.
        final short i1 = argQuestionCycle._order;
        final short i2 = this._order;

        /* Sort by position, then by column index */
        if (this._sortMode == 9) {
            final short s1 = argQuestionCycle._colIndex;
            final short s2 = this._colIndex;
            if (i1 != i2) {
                return i2 - i1;
            }
            // In mode 9, equal positions are decided by column index alone, with no string
            // comparison.
            return s2 - s1;
        }

        if (i1 != i2) {
            return i2 - i1;
        }

        String s1;
        String s2;

        /* Then by client key and text, the first one given by the sort view flag */
        for (int i = 0; i < 2; i++) {
            // On the first pass the client key is compared when the sort-view flag is true and the
            // text when it is false; the second pass compares the other string, so 0 is only
            // returned on a tie of position, key and text.
            if (this._reverse == (i == 0)) {
                s1 = argQuestionCycle.clientKey;
                s2 = this.clientKey;
            } else {
                s1 = argQuestionCycle._text;
                s2 = this._text;
            }

            final int result = StringUtils.compareStrings(s2, s1);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }


    public final String getTitle() {
        // A blank reply text falls back to the answer text, so a marked cycle shows "X" instead of
        // its text.
        return StringUtils.isBlank(this.replyText) ?
            this._text : this.replyText;
    }

    public final void setChoice(final byte argChoice) {
        this._choice = argChoice;
        this._dirty = true;
    }


    public final void setLabelFontSize(final byte labelFontSize) {
        this._labelFontSize = labelFontSize;
    }

    public final byte getKind() {
        return this._kind;
    }

    public final void setLabelFontStyle(final byte labelFontStyle) {
        this._labelFontStyle = labelFontStyle;
    }

    public final byte getLevel() {
        return this._level;
    }

    public final void setValueFontSize(final byte valueFontSize) {
        this._valueFontSize = valueFontSize;
    }

    public final byte getGroupId() {
        return this._groupId;
    }

    public final void setValueFontStyle(final byte valueFontStyle) {
        this._valueFontStyle = valueFontStyle;
    }

    public final boolean isDirty() {
        return this._dirty;
    }

    public final void setLevelValue(final byte level) {
        this._level = level;
    }

    public final byte getChoice() {
        return this._choice;
    }

    public final boolean isSelected() {
        return this._selected;
    }

    public final void select() {
        this._selected = true;
    }

    public final void deselect() {
        this._selected = false;
    }

    public final void clearDirty() {
        this._dirty = false;
    }

    public final int getIndex() {
        return this._index;
    }

    @Override
    public final String getClientKey() {
        return this.clientKey;
    }

    public final AnswerItem[] getOptions() {
        return this._options;
    }

    public final boolean isSortItemsByClientKey() {
        return this._sortItemsByClientKey;
    }

    public final byte getLabelAlignment() {
        return this._labelAlignment;
    }

    public final byte getValueAlignment() {
        return this._valueAlignment;
    }

    public final byte getLabelFontSize() {
        return this._labelFontSize;
    }

    public final byte getLabelFontStyle() {
        return this._labelFontStyle;
    }

    public final byte getValueFontSize() {
        return this._valueFontSize;
    }

    public final byte getValueFontStyle() {
        return this._valueFontStyle;
    }

    public final byte getColIndex() {
        return this._colIndex;
    }

    public final String getText() {
        return this._text;
    }
    
    /**
     * Marking stores "X" as the reply text and unmarking clears it, which is what getTitle and any
     * reply-text check then see.
     */
    public final void setMarked(final boolean marked) {
        if (marked) {
            this.replyText = "X";
        } else {
            this.replyText = null;
        }
    }

    /**
     * A null source clears only the reply text and leaves data and the acknowledged flag alone;
     * otherwise reply text and acked flag are always copied, but data only when the source has
     * some, so empty source data keeps the current data.
     */
    public final void copyFrom(final Answer fromAnswer) {
        /* Copy value */
        if (fromAnswer != null) {
            setReplyText(fromAnswer.getReplyText());
            if (!ArrayUtils.isEmpty(fromAnswer.getData())) {
                setData(fromAnswer.getData());
            }
            this.acked = fromAnswer.isAcked();
        } else {
            setReplyText(null);
        }
    }
}
