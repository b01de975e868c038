/*
 * Search helper for a keyed record that also tracks a selected flag per original row, starting
 * from isGranted. setSelectedFlags takes flags for the rows currently shown and writes them back
 * to the original rows. Unless skipSelection is set, it also registers the checked ones as the
 * selection so the next search keeps them visible.
 */
package com.bridelin.movilizer.client.search;

import com.bridelin.movilizer.client.data.KeyedRecord;

import java.util.Vector;

public final class SelectScreenHelper extends MoveletSearchHelper
{
  private final KeyedRecord keyedRecord;
  private final boolean skipSelection;
  /**
   * Indexed by original row, not by result position.
   */
  private final boolean[] selectedFlags;

  public SelectScreenHelper(KeyedRecord screen, boolean skipSelection)
  {
    super(screen);
    this.keyedRecord = screen;
    int count = this.keyedRecord.getLength();
    this.skipSelection = skipSelection;
    this.selectedFlags = new boolean[count];
    initIndices(count);
    for (int i = 0; i < count; i++)
      this.selectedFlags[i] = this.keyedRecord.isGranted(i);
  }

  @Override
  protected final int count()
  {
    return this.keyedRecord.getLength();
  }

  public final void setSelectedFlags(boolean[] newFlags, boolean newSelectionOnly)
  {
    // When newSelectionOnly is set and any incoming flag is true, all earlier flags are cleared
    // first, including those of rows not currently shown.
    if (newSelectionOnly)
      for (int i = 0; i < newFlags.length; i++) {
        if (newFlags[i]) {
          for (int k = 0; k < this.selectedFlags.length; k++) {
            this.selectedFlags[k] = false;
          }
          break;
        }
      }
    if (newFlags == null) {
      throw new NullPointerException("SelectScreenHelper: newFlags == null");
    }
    if (this.visibleIndices == null) {
      throw new NullPointerException("SelectScreenHelper: _indexConversions == null");
    }
    Vector selectedIndices = new Vector();
    for (int i = 0; (newFlags != null) && (i < newFlags.length) && 
      (this.visibleIndices != null); i++) {
      // Position i in newFlags maps to original row visibleIndices[i]. After a search showing rows
      // 2 and 5, newFlags {true, false} sets row 2 and clears row 5.
      this.selectedFlags[((Integer)this.visibleIndices.elementAt(i)).intValue()] = newFlags[i];

      if ((!this.skipSelection) && (newFlags[i])) {
        selectedIndices.addElement(new Integer(i));
      }
    }
    // Positions, not row numbers, go to setSelection, which converts them to rows.
    if (!this.skipSelection) {
      Integer[] selection = new Integer[selectedIndices.size()];
      selectedIndices.copyInto(selection);
      setSelection(selection);
    }
  }

  @Override
  protected final String textAt(int row)
  {
    return this.keyedRecord.getStringAt(row);
  }
}
