package com.bridelin.movilizer.client.cycle;

import com.bridelin.movilizer.client.sorting.QuickSorter;
import com.bridelin.movilizer.client.layout.grid.FieldList;
import com.bridelin.movilizer.client.layout.grid.PositionException;
import com.bridelin.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the question cycles of a question and their table layout.
 * 
 */
public final class QuestionTable {

    private final FieldList _replyMap = new FieldList();

    private final Hashtable _entries = new Hashtable();

    /**
     * Sorted question cycles
     */
    private QuestionCycle[] _cycles;

    /**
     * Per table row, the index into _cycles of its header cycle (index 32), or -1.
     */
    private int[] _rows;

    /**
     * Per row and table column, the index into _cycles of the cell, or -1 when the cell is empty.
     */
    private int[][] _cols;

    private String[] _longestColumnStrings;

    /**
     * Group byte to a Vector of Integer indexes into _cycles, in sorted order.
     */
    private Hashtable _colsByKindMap;

    /**
     * Group byte to the index of its row cycle (index 33), or -1.
     */
    private int[] _rowsByKind;

    private short _currentPnum;

    private String _currentKey;

    /**
     * Longest line of the string, the first one on ties, e.g. "ab\ncde\nfg" gives "cde"; null
     * gives "".
     */
    private static String longestStringAtTop(final String string) {
        if (string == null) {
            return "";
        }

        final String[] rows = StringUtils.split(string, "\n");
        if (rows == null || rows.length == 0) {
            return string;
        }

        int indexOfLongestString = 0;
        int lengthOfLongestString = rows[0].length();

        for (int i = 0; i < rows.length; ++i) {
            if (rows[i].length() > lengthOfLongestString) {
                lengthOfLongestString = rows[i].length();
                indexOfLongestString = i;
            }
        }
        return rows[indexOfLongestString];
    }

    /**
     * Returns the part before the first '¤', or the whole raw text when there is none.
     */
    private String cellText(final int index, final QuestionCycle qc) {
        final String cellText = rawCellText(index, qc);
        if (cellText == null) {
            return null;
        }

        /* Cut at the next separator */
        final int pos = cellText.indexOf('¤');
        if (pos >= 0) {
            return cellText.substring(0, pos);
        }

        return cellText;
    }

    private static String rawCellText(final int index, final QuestionCycle qc) {
        return qc == null ? null : StringUtils.skipTokens(qc.getText(), '¤',
            index);
    }

    /**
     * A blank, unparseable or failing cell gives the default number.
     */
    private int parseIntCell(final int index, final QuestionCycle cycle,
        final int defaultNumber) {
        try {
            final String cellText = cellText(index, cycle);
            return StringUtils.isBlank(cellText) ? defaultNumber : Integer
                .parseInt(cellText);
        } catch (final Exception e) {
            return defaultNumber;
        }
    }

    /**
     * Maps each group byte to its row cycle and to a vector of the other
     * cycles of that group
     */
    private void buildIndex() {
        // Valid only after sortCycles has filled _cycles.
        final int size = this._cycles.length;

        this._colsByKindMap = new Hashtable();
        // Group bytes index this array directly, so 0 to 127 fit; -1 means no group and is
        // skipped.
        this._rowsByKind = new int[128];

        for (int i = 0; i < this._rowsByKind.length; ++i) {
            this._rowsByKind[i] = -1;
        }

        for (int i = 0; i < size; i++) {
            final QuestionCycle qc = this._cycles[i];
            final byte groupId = qc.getGroupId();

            // A later row cycle with the same group replaces an earlier one.
            if (qc.getIndex() == 33
                    && groupId != -1) {
                this._rowsByKind[groupId] = i;
            } else if (groupId != -1) {
                final Byte groupKey = new Byte(groupId);

                if (this._colsByKindMap.containsKey(groupKey)) {
                    ((Vector)this._colsByKindMap.get(groupKey)).addElement(
                        new Integer(i));
                } else {
                    final Vector indices = new Vector();
                    indices.addElement(new Integer(i));
                    this._colsByKindMap.put(groupKey, indices);
                }
            }
        }

        /* Mark the row cycle of each group that has a selected or changed cycle */
        for (int i = 0; i < size; i++) {
            final QuestionCycle qc = this._cycles[i];
            final byte groupId = qc.getGroupId();

            // Marking only sets "X" and never clears it, so a row cycle marked by an earlier call
            // stays marked.
            if (groupId != -1
                    && qc.getIndex() != 33
                    && (qc.isSelected() || qc.isDirty())) {
                if (this._rowsByKind[groupId] != -1) {
                    final QuestionCycle groupRowCycle = this._cycles[this._rowsByKind[groupId]];
                    groupRowCycle.setMarked(true);
                }
            } else if (groupId != -1
                    && qc.getIndex() == 33
                    && qc.isSelected()) {
                qc.setMarked(true);
            }
        }
    }

    /**
     * Get the cell value inside the user reply table as <code>int</code>.
     * 
     * @param index
     *            the string column's index to return
     * @param kind
     *            the position of the cycle
     */
    public final int getIntCell(final int index, final int kind,
            final int defaultNumber) {
        final QuestionCycle qc = getCycle(kind);
        return parseIntCell(index, qc, defaultNumber);
    }

    /**
     * Gets the {@link QuestionCycle} at <code>index</code> of the sorted
     * cycles.
     * 
     * @param index
     *            the position of the cycle
     * @return {@link QuestionCycle} or null if out of range
     */
    public final QuestionCycle getCycle(final int index) {
        // Only the upper bound is checked; a negative index throws, and a call before sortCycles
        // fails on the null array.
        final QuestionCycle result;
        if (index >= this._cycles.length) {
            result = null;
        } else {
            result = this._cycles[index];
        }
        return result;
    }

    /**
     * Searches the {@link QuestionCycle} with the given answer id and client
     * key.
     * 
     * @param answerId
     *            the answer id
     * @param clientKey
     *            the client key of the {@link QuestionCycle} to return
     * @return {@link QuestionCycle}
     */
    public final QuestionCycle findCycle(final short answerId,
        final String clientKey) {
        final String key = QuestionCycle.buildKey(answerId, clientKey);
        final QuestionCycle result;
        if (this._entries.containsKey(key)) {
            result = (QuestionCycle)this._entries.get(key);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Get the cell value from the text of a cycle.
     * 
     * @param index
     *            the cell index within the text
     * @param kind
     *            the position of the cycle
     * @return a <code>String</code> value with the cell text
     */
    public final String getCellText(final int index, final int kind) {
        final QuestionCycle qc = getCycle(kind);
        return cellText(index, qc);
    }

    /**
     * Get the cell value from the title of a cycle.
     * 
     * @param index
     *            the cell index within the title
     * @param qc
     *            the cycle
     * @return a <code>String</code> value with the cell text
     */
    public final String getCellTextFor(final int index, final QuestionCycle qc) {
        // Unlike getCellText this reads the title, so a reply text takes precedence over the cycle
        // text.
        final String rawCellText =
            qc == null ? null : StringUtils.skipTokens(qc.getTitle(), '¤',
                index);
        if (rawCellText != null) {
            /* Cut at the next separator */
            final int pos = rawCellText.indexOf('¤');
            if (pos >= 0) {
                return rawCellText.substring(0, pos);
            }
        } else {
            return rawCellText;
        }
        return rawCellText;
    }

    public final Hashtable getEntries() {
        return this._entries;
    }

    /**
     * The order comes from each cycle's compareTo, which uses that cycle's own sort mode and not
     * this argument.
     */
    public final void sortCycles(final byte sortMode) {
        final Vector cycles = new Vector();
        final Enumeration entryEnumeration = this._entries.elements();

        while (entryEnumeration.hasMoreElements()) {
            final QuestionCycle cycle = (QuestionCycle)entryEnumeration.nextElement();
            /* In mode 9 only cycles with a client key are taken */
            if (sortMode == 9) {
                if (!StringUtils.isBlank(cycle.getClientKey())) {
                    cycles.add(cycle);
                }
            } else {
                cycles.add(cycle);
            }
        }

        this._cycles = new QuestionCycle[cycles.size()];
        for (int i = 0; i < cycles.size(); i++) {
            this._cycles[i] = (QuestionCycle)cycles.get(i);
        }

        /* Sort */
        QuickSorter.sort(this._cycles);

        if (sortMode == 9) {
            /**
             * Creates the table of rows (client keys) and columns (column
             * indexes)
             */
            final Hashtable tmpRowIndex = new Hashtable();
            // Maps a column index to its table column; an index that was never seen stays 0.
            final int[] tmpColsByKindMap = new int[255];
            int tableRow = -1;
            int tableCol = 0;
            byte lastColRead = -1;

            for (int i = 0; i < this._cycles.length; i++) {
                final String clientKey = this._cycles[i].getClientKey();
                
                // Cycles of index 32 are row headers and open no column.
                if (this._cycles[i].getIndex() != 32) {
                    // Column indexes 0, 2, 2, 5 in that order give table columns 0, 1, 1, 2; an
                    // index not above the last one opened adds no column.
                    final byte colIndex =
                            this._cycles[i].getColIndex();
                    /* The first cycle of a new column index opens a new
                     * table column
                     */
                    if (lastColRead < colIndex) {
                        tmpColsByKindMap[colIndex] = tableCol;
                        tableCol++;
                        lastColRead = colIndex;
                    }
                }
                // Each new client key gets the next row, in order of first appearance in the
                // sorted cycles.
                if (!tmpRowIndex.containsKey(clientKey)) {
                    tableRow++;
                    tmpRowIndex.put(clientKey, new Integer(tableRow));
                }
            }
            // Rows times reply map entries; every cell starts at -1 so empty cells can be told
            // apart.
            this._cols = new int[tmpRowIndex.size()][this._replyMap.size()];
            this._longestColumnStrings = new String[this._replyMap.size()];
            for (int i = 0; i < this._cols.length; ++i) {
                for (int j = 0; j < this._cols[0].length; ++j) {
                    this._cols[i][j] = -1;
                }
            }
            this._rows = new int[this._cols.length];
            for (int i = 0; i < this._rows.length; ++i) {
                this._rows[i] = -1;
            }
            for (int i = 0; i < this._longestColumnStrings.length; ++i) {
                this._longestColumnStrings[i] = "";
            }
            /* Place every cycle into the table */
            byte cellKind;
            for (int i = 0; i < this._cycles.length; i++) {
                final String clientKey = this._cycles[i].getClientKey();
                cellKind = this._cycles[i].getColIndex();
                // Every client key was registered in the first pass over the same cycles.
                if (!tmpRowIndex.containsKey(clientKey)) {
                    throw new RuntimeException(
                        "Missing row index for row with client key "
                            + clientKey);
                }
                final int sidebarIndex =
                        ((Integer)tmpRowIndex.get(clientKey)).intValue();
                // A later cycle for the same row header or cell replaces the earlier one.
                if (this._cycles[i].getIndex() != 32) {
                    this._cols[sidebarIndex][tmpColsByKindMap[cellKind]] = i;
                } else {
                    this._rows[sidebarIndex] = i;
                }
                /* Keep the longest line per column */
                final String longestLine =
                        longestStringAtTop(this._cycles[i].getTitle());
                // A cycle line replaces the kept one only when it is strictly longer.
                if (this._longestColumnStrings[tmpColsByKindMap[cellKind]].length() < longestLine.length()) {
                    this._longestColumnStrings[tmpColsByKindMap[cellKind]] = longestLine;
                }
            }
            final int size = this._replyMap.size();
            for (int i = 0; i < size; i++) {
                /* The reply map names count as well */
                final String name =
                        longestStringAtTop(this._replyMap.getAnswerText(tmpColsByKindMap[i]));
                // Because of <=, a reply map name wins a tie with a cycle line.
                if (this._longestColumnStrings[tmpColsByKindMap[i]].length() <= name.length()) {
                    this._longestColumnStrings[tmpColsByKindMap[i]] = name;
                }
            }
            buildIndex();
        }


        final int qctn = this._cycles.length;

        if (sortMode == 2
            || sortMode == 7
            || sortMode == 13
            || sortMode == 14) {
            int count = 0;

            for (int i = 0; i < qctn; i++) {
                if (this._cycles[i].hasReplyText()) {
                    ++count;
                }
            }
            /* Without any reply the first cycle not of index 68 is marked */
            if (this._cycles.length > 0 && count <= 0) {
                // Only the first match in sorted order is marked, so at most one cycle gets "X"
                // here.
                for (int i = 0; i < qctn; i++) {
                    if (this._cycles[i].getIndex() != 68) {
                        this._cycles[i].setMarked(true);
                        break;
                    }
                }
            }
        } else if (sortMode == 4
            || sortMode == 5) {
            // Modes 4 and 5 need the group index but no table layout.
            buildIndex();
        }
    }

    /**
     * A cycle with the same key replaces the stored one.
     */
    public final void addCycle(final QuestionCycle answer) {
        this._entries.put(answer.getKey(), answer);
    }

    /**
     * Returns the first match in Hashtable order, which is unspecified, so with several matches
     * any of them may be returned.
     */
    public final QuestionCycle findByKind(final byte kind) {
        final Enumeration enumeration = this._entries.elements();
        while (enumeration.hasMoreElements()) {
            final QuestionCycle answer = (QuestionCycle)enumeration.nextElement();
            if (answer.getIndex() == kind) {
                return answer;
            }
        }
        return null;
    }

    public final QuestionCycle getCycleAt(final int position) {
        final QuestionCycle result;
        // A position outside the rows, or a row without a header cycle, gives null; valid only
        // after a mode 9 sort.
        if (position < 0 || position > this._rows.length - 1
            || this._rows[position] < 0) {
            result = null;
        } else {
            result = this._cycles[this._rows[position]];
        }
        return result;
    }

    /**
     * Gets the raw cell text 3 of the cycle at the given position.
     * 
     * @param index
     *            not used
     * @param columnKind
     *            the position of the cycle
     * @return the raw cell text
     */
    public final String getCellString(final int index, final int columnKind) {
        final QuestionCycle cycle = getCycle(columnKind);
        return rawCellText(3, cycle);
    }

    /**
     * Deselects the previous current cycle first, so selections made through here do not
     * accumulate.
     */
    public final void setCurrent(final short answerId, final String clientKey) {
        final QuestionCycle current =
            findCycle(this._currentPnum, this._currentKey);
        if (current != null) {
            current.deselect();
        }
        this._currentPnum = answerId;
        this._currentKey = clientKey;
        final QuestionCycle currentToSelect =
            findCycle(this._currentPnum, this._currentKey);
        if (currentToSelect != null) {
            currentToSelect.select();
        }
    }


    public final QuestionCycle[] getCycles() {
        return this._cycles;
    }

    /**
     * Number of distinct client keys from the last mode 9 sort.
     */
    public final int getRowCount() {
        return this._cols.length;
    }

    /**
     * Throws {@link PositionException}, without declaring it, if the cell is
     * empty.
     */
    public final int getCellIndex(final int rowIndex, final int kindIndex) {

        if (this._cols[rowIndex][kindIndex] == -1) {
            // sneakyThrow never returns; the throw only tells the compiler that this path ends.
            throw QuestionTable.<RuntimeException>sneakyThrow(
                new PositionException(rowIndex, kindIndex));
        }
        return this._cols[rowIndex][kindIndex];
    }

    public final QuestionCycle getCycleByKind(final byte kind) {
        QuestionCycle cycle = null;
        if (kind != -1) {
            // Needs buildIndex to have run; a negative group byte other than -1 throws.
            final int cellIndex = this._rowsByKind[kind];
            if (cellIndex != -1) {
                cycle = this._cycles[cellIndex];
            }
        }
        return cycle;
    }


    public final String getLongestColumn(final int index) {
        // Only the upper bound is checked; a negative index throws ArrayIndexOutOfBoundsException.
        if (index >= this._longestColumnStrings.length) {
            throw new IllegalArgumentException("Requested index " + index
                + " is out of bounds for array _longestColumnStrings length("
                + this._longestColumnStrings.length + ")");
        }
        return this._longestColumnStrings[index];
    }

    /**
     * First row whose header cycle has reply text, which includes one marked "X"; -1 when there is
     * none.
     */
    public final int findAnswerRow() {
        for (int i = 0; i < this._rows.length; i++) {
            if (this._rows[i] >= 0
                    && this._cycles[this._rows[i]].hasReplyText()) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Returns a new array on each call, in indexing order; -1 or an unknown group gives an empty
     * array.
     */
    public final int[] getRowsForKind(final byte kind)
    {
        final int[] rows;
        if (kind == -1) {
            rows = new int[0];
        } else {
            final Vector result = (Vector)this._colsByKindMap.get(new Byte(
                    kind));
            if (result == null) {
                rows = new int[0];
            } else {
                rows = new int[result.size()];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = ((Integer)result.elementAt(i)).intValue();
                }
            }
        }

        return rows;
    }

    public final FieldList getReplyMap() {
        return this._replyMap;
    }

    /** Throws a checked exception without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
        final Throwable thrown) throws T {
        // The cast is unchecked at run time because T is erased, so the checked exception passes
        // undeclared; the return type only lets callers write throw.
        throw (T) thrown;
    }
}
