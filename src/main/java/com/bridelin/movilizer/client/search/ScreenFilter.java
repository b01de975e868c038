/*
 * Filters the rows of a grid record by one text per column, keeping both a per-row visible flag
 * and a compact list of visible row numbers. applyFilter tests each row cell by cell through
 * doCheck and keeps a row only if every checked column passes. It then rebuilds the count and list
 * returned by getVisibleCount and getVisibleRows. On construction, or when no text is non-blank,
 * every row is visible.
 */
package com.bridelin.movilizer.client.search;

import com.bridelin.movilizer.client.data.MutableRecord;
import com.bridelin.movilizer.client.layout.grid.PositionException;
import com.bridelin.util.StringUtils;

public final class ScreenFilter
{
  private int visibleRowsCount;
  private int[] visibleRows;
  private final MutableRecord filteredScreen;
  /**
   * Indexed by original row and sized once from the screen height in the constructor.
   */
  private final boolean[] visibleFlags;
  /**
   * Read from screen.isFilterable(); when false, applyFilter leaves the current state unchanged.
   */
  private final boolean enabled;
  private final boolean caseSensitive;
  private final byte conditionType;
  /**
   * Holds null entries after a reset and, after filtering, the array passed to applyFilter itself.
   */
  private String[] originalLabels;

  public ScreenFilter(MutableRecord screen)
  {
    this.filteredScreen = screen;
    this.visibleFlags = new boolean[this.filteredScreen.getHeight()];
    this.enabled = screen.isFilterable();
    this.caseSensitive = screen.isClosed();
    this.conditionType = screen.getModeB();
    this.originalLabels = new String[this.filteredScreen.getWidth()];
    resetFilter();
  }

  /**
   * Restores the unfiltered state: all flags true and visibleRows holding 0..height-1.
   */
  private void resetFilter() {
    this.originalLabels = new String[this.filteredScreen.getWidth()];
    this.visibleRowsCount = this.filteredScreen.getHeight();
    for (int i = 0; i < this.visibleFlags.length; i++) {
      this.visibleFlags[i] = true;
    }
    this.visibleRows = new int[this.visibleRowsCount];
    for (int i = 0; i < this.visibleFlags.length; i++)
      this.visibleRows[i] = i;
  }

  public final void applyFilter(String[] filterTexts, String[][] strings, boolean useArray)
  {
    if (this.enabled) {
      boolean dataAvailable = false;
      int i = 0;
      // A single non-blank text is enough to filter; otherwise the filter is reset.
      while (i < filterTexts.length) {
        if (!StringUtils.isBlank(filterTexts[i])) {
          dataAvailable = true;
          break;
        }
        i++;
      }
      if (!dataAvailable) {
        resetFilter();
        return;
      }
      this.originalLabels = filterTexts;
      int len = this.filteredScreen.getHeight();

      // Each row starts visible and is ANDed with each column's check, stopping at the first
      // failing column.
      for (int row = 0; row < len; row++)
      {
        this.visibleFlags[row] = true;
        for (int col = 0; col < filterTexts.length; col++)
        {
          // A PositionException from a column skips that column and leaves the row's flag as it
          // was.
          try
          {
            String toFilter;
            // useArray takes cell text from strings[row][col] instead of from the record.
            if (useArray)
              toFilter = strings[row][col];
            else {
              toFilter = this.filteredScreen.getRangeText(row, col);
            }
            this.visibleFlags[row] = ((this.visibleFlags[row]) && (doCheck(filterTexts[col], toFilter, col)));

            if (!this.visibleFlags[row])
              break;
          }
          catch (PositionException e)
          {
          }
        }
      }

      // Counts surviving rows before filling visibleRows; flags true, false, true give count 2 and
      // rows [0, 2].
      this.visibleRowsCount = 0;
      for (int row = 0; row < this.visibleFlags.length; row++) {
        if (this.visibleFlags[row]) {
          this.visibleRowsCount += 1;
        }
      }
      this.visibleRows = new int[this.visibleRowsCount];

      int row = 0;
      for (int j = 0; j < this.visibleFlags.length; j++)
        if (this.visibleFlags[j]) {
          this.visibleRows[row] = j;
          row++;
        }
    }
  }

  /**
   * Checks one cell. A non-null cell passes any blank pattern, and a null cell is compared with
   * the pattern through StringUtils.equalsNullSafe.
   */
  private boolean doCheck(String pattern, String haystack, int col)
    throws PositionException
  {
    boolean result = false;
    byte type = this.filteredScreen.getColType(col);
    if (haystack != null) {
      if (!StringUtils.isBlank(pattern)) {
        // checkbox column
        if (type == 11) {
          // Checkbox patterns: CODE_CHKBOX_NOFILTER passes every cell, CODE_CHKBOX_UNSELECTED
          // passes cells other than X, X passes only X, and any other pattern fails.
          if (pattern.equals("CODE_CHKBOX_NOFILTER"))
            result = true;
          else if (pattern.equals("CODE_CHKBOX_UNSELECTED"))
            result = !StringUtils.equalsNullSafe("X", haystack);
          else if (pattern.equals("X"))
            result = StringUtils.equalsNullSafe("X", haystack);
        }
        else {
          // Only the pattern is trimmed, and case is folded on both sides when not case sensitive.
          // The condition types behave as in MoveletSearchHelper.matches.
          String needle = pattern.trim();
          if (!this.caseSensitive) {
            needle = needle.toLowerCase();
            haystack = haystack.toLowerCase();
          }
          switch (this.conditionType) {
          case -1:
          case 0:
            result = haystack.indexOf(needle) != -1;
            break;
          case 1:
            result = haystack.startsWith(needle);
            break;
          case 2:
            result = haystack.endsWith(needle);
            break;
          case 3:
            result = StringUtils.equalsNullSafe(haystack, needle);
            break;
          default:
            throw new RuntimeException("Movelet Screen Search Helper: unknown or invalid text condition type: " + this.conditionType);
          }
        }
      }
      else {
        result = true;
      }

    }
    else
    {
      result = StringUtils.equalsNullSafe(pattern, haystack);
    }

    return result;
  }

  /**
   * Takes an original row number, not a position in getVisibleRows.
   */
  public final boolean isRowEnabled(int row)
  {
    return this.visibleFlags[row];
  }

  public final String[] getLabels()
  {
    return this.originalLabels;
  }

  public final int getVisibleCount()
  {
    return this.visibleRowsCount;
  }

  public final int[] getVisibleRows()
  {
    // Returns the internal array, which each filter run replaces rather than updates.
    return this.visibleRows;
  }
}
