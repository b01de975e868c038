/*
 * Base for searching the rows of a screen record, where rows of type 9 or 33 act as headers over
 * the rows after them. The constructor reads case sensitivity, a header display mode and a text
 * condition from the screen, and records each row's header. search walks the rows through the
 * subclass's count and textAt. It records in visibleIndices which original row each result came
 * from.
 */
package com.bridelin.movilizer.client.search;

import com.bridelin.movilizer.client.data.NumericRecord;
import com.bridelin.util.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

public abstract class MoveletSearchHelper extends SearchHelper
{
  private final NumericRecord screen;
  /**
   * Taken from screen.isClosed(); when false, both pattern and row text are lowercased before
   * matching.
   */
  protected final boolean caseSensitive;
  /**
   * Decides how header rows appear in search (-1, 0, 1, 2 or 3); other values make the first
   * branch of search throw.
   */
  protected byte searchMode;
  /**
   * Chooses the test applied in matches.
   */
  private byte conditionType;
  protected Vector spacers;
  /**
   * For each row, the position in spacers of the nearest header above it, or -1 for header rows
   * and for rows before the first header.
   */
  protected int[] spacerIndex;
  protected Hashtable spacerByKey;

  public MoveletSearchHelper(NumericRecord screen)
  {
    this.screen = screen;
    this.caseSensitive = this.screen.isClosed();
    this.searchMode = this.screen.getModeA();
    this.conditionType = this.screen.getModeB();

    this.spacers = new Vector();
    this.spacerIndex = new int[this.screen.getLength()];
    this.spacerByKey = new Hashtable();

    int len = this.screen.getLength();
    int currentSpacerId = -1;
    // Example: types 1, 9, 2, 2, 33, 3 give spacers [1, 4] and spacerIndex [-1, -1, 0, 0, -1, 1].
    for (int i = 0; i < len; i++) {
      int type = this.screen.getNumberAt(i);
      if ((type == 9) || (type == 33)) {
        this.spacers.addElement(new Integer(i));
        this.spacerIndex[i] = -1;
        currentSpacerId++;
      }
      else
      {
        this.spacerIndex[i] = currentSpacerId;
      }
    }
  }

  /**
   * -1 and 0 test containment, 1 a prefix, 2 a suffix and 3 equality through
   * StringUtils.equalsNullSafe; any other type throws. The caller trims and case-folds both
   * arguments beforehand.
   */
  protected final boolean matches(String pattern, String haystack)
  {
    switch (this.conditionType) {
    case -1:
    case 0:
      return haystack.indexOf(pattern) != -1;
    case 1:
      return haystack.startsWith(pattern);
    case 2:
      return haystack.endsWith(pattern);
    case 3:
      return StringUtils.equalsNullSafe(haystack, pattern);
    }
    throw new RuntimeException("Movelet Screen Search Helper: unknown or invalid text condition type: " + this.conditionType);
  }

  public String[] search(String pattern)
  {
    if (pattern == null) {
      pattern = "";
    }

    // When StringUtils.isBlank holds for the pattern, the last branch lists every row.
    boolean showAll = StringUtils.isBlank(pattern);

    Vector elements = new Vector();
    this.visibleIndices = new Vector();

    String needle = pattern.trim();
    if (!this.caseSensitive) {
      needle = needle.toLowerCase();
    }

    if ((!showAll) && (this.searchMode != 3))
    {
      int count = count();
      for (int row = 0; row < count; row++) {
        String current = textAt(row).trim();
        if (!this.caseSensitive) {
          current = current.toLowerCase();
        }
        int type = this.screen.getNumberAt(row);
        boolean visible = matches(needle, current);
        // Rows chosen through setSelection stay visible even without a match; for header rows the
        // mode below overrides this.
        if ((this.selection != null) && (isSelected(row))) {
          visible = true;
        }

        if ((type == 9) || (type == 33))
        {
          // showAll is false in this branch, so mode 0 hides headers just like mode 2, while modes
          // -1 and 1 always show them.
          switch (this.searchMode) {
          case -1:
          case 1:
            visible = true;
            break;
          case 0:
            visible = showAll;
            break;
          case 2:
            visible = false;
            break;
          case 3:
            break;
          default:
            throw new RuntimeException("Movelet Screen Search Helper: unknown or invalid spacer mode: " + this.searchMode);
          }
        }
        else if ((visible) && (this.searchMode == 2)) {
          // In mode 2 a visible row pulls in its header, added once just before the first listed
          // row of its group.
          int eleIndex = this.spacerIndex[row];
          if (eleIndex != -1) {
            Integer spacerIndex = (Integer)this.spacers.elementAt(eleIndex);
            if (!this.visibleIndices.contains(spacerIndex)) {
              elements.addElement(textAt(spacerIndex.intValue()));
              this.visibleIndices.addElement(spacerIndex);
            }
          }
        }

        if (visible) {
          elements.addElement(textAt(row));
          this.visibleIndices.addElement(new Integer(row));
        }
      }
    }
    else if (!showAll)
    {
      // Mode 3 matches only header rows, and other rows appear only when selected. A matching
      // header is listed, followed by every row whose spacerIndex equals its position in spacers.
      int count = count();
      for (int row = 0; row < count; row++) {
        String current = textAt(row).trim();
        if (!this.caseSensitive) {
          current = current.toLowerCase();
        }
        int type = this.screen.getNumberAt(row);
        boolean visible = false;
        if ((type == 9) || (type == 33))
          visible = matches(needle, current);
        else if ((this.selection != null) && (isSelected(row)))
          visible = true;
        if (visible) {
          Integer rowIndex = new Integer(row);
          if (!this.visibleIndices.contains(rowIndex)) {
            elements.addElement(textAt(row));
            this.visibleIndices.addElement(rowIndex);
          }
          Integer spacerIndex = new Integer(this.spacers.indexOf(rowIndex));
          if ((type == 9) || (type == 33)) {
            for (int i = 0; i < this.spacerIndex.length; i++) {
              if (this.spacerIndex[i] == spacerIndex.intValue()) {
                elements.addElement(textAt(i));
                this.visibleIndices.addElement(new Integer(i));
              }
            }
          }
        }
      }
    }
    else
    {
      // Identity listing, so result position n is row n.
      int count = count();
      for (int row = 0; row < count; row++) {
        elements.addElement(textAt(row));
        this.visibleIndices.addElement(new Integer(row));
      }
    }

    String[] searchResultNames = new String[elements.size()];
    elements.copyInto(searchResultNames);

    // The selection lasts for one search only.
    this.selection = null;

    return searchResultNames;
  }
}
