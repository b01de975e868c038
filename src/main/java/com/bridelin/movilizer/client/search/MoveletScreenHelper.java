/*
 * Search helper for a screen whose rows are grouped under two kinds of header rows: type 9 headers
 * own the unkeyed rows that follow them, and type 33 headers own every row sharing their priority
 * key. The constructor rebuilds the group index inherited from MoveletSearchHelper under these
 * rules. search uses that index to show matching rows together with their headers or, in mode 3,
 * whole groups whose header matches. Results and visibleIndices follow the base class contract.
 */
package com.bridelin.movilizer.client.search;

import com.bridelin.movilizer.client.data.MultiRecord;
import com.bridelin.util.StringUtils;

import java.util.Vector;

public final class MoveletScreenHelper extends MoveletSearchHelper
{
  private final MultiRecord record;

  public MoveletScreenHelper(MultiRecord screen)
  {
    // The base constructor has already built spacers and spacerIndex under its own rules. They are
    // replaced here and refilled by indexSpacers, while the spacerByKey table from the base is
    // kept and filled.
    super(screen);

    this.record = screen;
    // Starts with an identity mapping so originalIndex and setSelection work before the first
    // search.
    initIndices(this.record.getLength());
    this.spacers = new Vector();
    this.spacerIndex = new int[this.record.getLength()];
    for (int i = 0; i < this.spacerIndex.length; i++) {
      this.spacerIndex[i] = -1;
    }

    indexSpacers();
  }

  /**
   * Group ids count only type 9 rows, so an id is that header's position in spacers. Example: row
   * 0 of type 9, row 1 with key -1, row 2 of type 33 with key 5, row 3 with key -1 and row 4 with
   * key 5 give spacers [0], spacerIndex [-1, 0, -1, -1, -1] and spacerByKey {5: 2}.
   */
  private void indexSpacers()
  {
    int len = this.record.getLength();
    int currentSpacerId = -1;
    int newSpacerId = -1;
    for (int i = 0; i < len; i++) {
      int type = this.record.getNumberAt(i);
      byte key = this.record.getPriority(i);

      if (type == 9) {
        this.spacers.addElement(new Integer(i));
        this.spacerIndex[i] = -1;
        newSpacerId = ++currentSpacerId;
      } else if (type == 33) {
        this.spacerByKey.put(new Integer(key), new Integer(i));
        this.spacerIndex[i] = -1;
        newSpacerId = -1;
      } else if (key == -1) {
        this.spacerIndex[i] = newSpacerId;
      } else {
        this.spacerIndex[i] = -1;
      }
    }
  }

  @Override
  protected final int count()
  {
    return this.record.getLength();
  }

  @Override
  public final String[] search(String pattern)
  {
    if (pattern == null) {
      pattern = "";
    }

    boolean showAll = StringUtils.isBlank(pattern);

    Vector elements = new Vector();
    this.visibleIndices = new Vector();

    String needle = pattern.trim();
    if (!this.caseSensitive) {
      needle = needle.toLowerCase();
    }

    // Mode 3 is handled in the second branch, and a blank pattern in the last branch, which lists
    // every row.
    if ((!showAll) && (this.searchMode != 3))
    {
      int count = count();
      for (int row = 0; row < count; row++) {
        String current = textAt(row).trim();
        if (!this.caseSensitive) {
          current = current.toLowerCase();
        }
        int type = this.record.getNumberAt(row);
        boolean visible = false;
        if (!showAll) {
          visible = matches(needle, current);
        }
        else {
          visible = showAll;
        }
        // Rows chosen through setSelection before this search stay visible even without a match.
        if ((this.selection != null) && (isSelected(row))) {
          visible = true;
        }

        Integer rowIndex = new Integer(row);

        // showAll is false in this branch, so this path takes non-header rows and the else path
        // takes type 9 and 33 headers.
        if ((showAll) || ((type != 9) && (type != 33)))
        {
          // In mode 2 headers are hidden on their own, but a visible row pulls in its header once,
          // just before the row. An unkeyed row in a type 9 group finds it via spacerIndex, and a
          // keyed row via spacerByKey.
          if ((visible) && (this.searchMode == 2)) {
            int eleIndex = this.spacerIndex[row];
            byte key = this.record.getPriority(row);
            if ((eleIndex != -1) && (key == -1)) {
              Integer spacerIndex = (Integer)this.spacers.elementAt(eleIndex);
              if (!this.visibleIndices.contains(spacerIndex)) {
                elements.addElement(textAt(spacerIndex.intValue()));
                this.visibleIndices.addElement(spacerIndex);
              }
            }
            else if ((eleIndex == -1) && (key != -1)) {
              Integer spacerIndex = (Integer)this.spacerByKey.get(new Integer(key));
              if ((spacerIndex != null) && (!this.visibleIndices.contains(spacerIndex))) {
                elements.addElement(textAt(spacerIndex.intValue()));
                this.visibleIndices.addElement(spacerIndex);
              }
            }
          }
        }
        else
        {
          // Header rows: modes -1 and 1 always show them, 0 and 2 hide them, and 3 keeps the match
          // result; any other mode throws.
          switch (this.searchMode) {
          case -1:
            visible = true;
            break;
          case 1:
            visible = true;
            break;
          case 0:
            visible = false;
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

        // elements and visibleIndices grow together, so result position n maps back to row
        // visibleIndices[n].
        if (visible) {
          elements.addElement(textAt(row));
          this.visibleIndices.addElement(rowIndex);
        }

      }

    }
    else if (!showAll) {
      // Mode 3 matches only header rows, and a matching header brings in its whole group.
      int count = count();
      for (int row = 0; row < count; row++) {
        String current = textAt(row).trim();
        if (!this.caseSensitive) {
          current = current.toLowerCase();
        }
        int type = this.record.getNumberAt(row);
        byte key = -1;
        boolean visible = false;
        if ((type == 9) || (type == 33)) {
          visible = matches(needle, current);
          key = this.record.getPriority(row);
        }
        else if ((this.selection != null) && (isSelected(row)))
          visible = true;
        if (visible) {
          // A type 9 header is added first, then every row whose spacerIndex equals the header's
          // position in spacers, skipping rows already listed.
          if (type == 9) {
            Integer rowIndex = new Integer(row);
            if (!this.visibleIndices.contains(rowIndex)) {
              elements.addElement(textAt(row));
              this.visibleIndices.addElement(rowIndex);
            }
            Integer spacerIndex = new Integer(this.spacers.indexOf(rowIndex));
            if ((showAll) || (type != 9)) continue;
            for (int i = 0; i < this.spacerIndex.length; i++) {
              if ((this.spacerIndex[i] != spacerIndex.intValue()) || 
                (this.visibleIndices.contains(new Integer(i))))
                continue;
              elements.addElement(textAt(i));
              this.visibleIndices.addElement(new Integer(i));
            }
          }
          else if (type == 33)
          {
            // A type 33 header adds every row with the same priority key, itself included because
            // its own key matches; a header with key -1 adds nothing.
            for (int i = 0; (i < this.record.getLength()) && 
              (key != -1); i++)
              if ((key != -1) && 
                (this.record.getPriority(i) == key) && 
                (!this.visibleIndices.contains(new Integer(i)))) {
                elements.addElement(textAt(i));
                this.visibleIndices.addElement(new Integer(i));
              }
          }
        }
      }
    }
    else
    {
      int count = count();
      for (int row = 0; row < count; row++) {
        elements.addElement(textAt(row));
        this.visibleIndices.addElement(new Integer(row));
      }
    }

    String[] searchResultNames = new String[elements.size()];
    elements.copyInto(searchResultNames);

    // The selection affects only one search and is cleared afterwards.
    this.selection = null;

    return searchResultNames;
  }

  @Override
  protected final String textAt(int row)
  {
    return this.record.getStringAt(row);
  }
}
