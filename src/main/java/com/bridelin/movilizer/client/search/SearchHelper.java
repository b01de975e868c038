/*
 * Maps search results back to source rows. visibleIndices holds the original row number for each
 * result position, and selection holds original rows that the next search keeps visible.
 */
package com.bridelin.movilizer.client.search;

import java.util.Vector;

public abstract class SearchHelper
{
  protected int[] selection;
  protected Vector visibleIndices = null;

  protected abstract int count();

  protected abstract String textAt(int row);

  private int visibleIndex(int row)
  {
    return ((Integer)this.visibleIndices.elementAt(row)).intValue();
  }

  public final int originalIndex(int visibleRow)
  {
    // Out-of-range positions give 0 rather than throwing.
    return ((visibleRow >= this.visibleIndices.size()) || (visibleRow < 0)) ? 0 : visibleIndex(visibleRow);
  }

  /**
   * Takes result positions and stores the matching original rows, so the positions must come from
   * the current visibleIndices.
   */
  public final void setSelection(Integer[] indices)
  {
    this.selection = new int[indices.length];
    for (int i = 0; i < indices.length; i++)
      this.selection[i] = visibleIndex(indices[i].intValue());
  }

  public final boolean isVisible(int row)
  {
    return this.visibleIndices.contains(new Integer(row));
  }

  protected final void initIndices(int length)
  {
    // Identity mapping, so before any search, result position n is row n.
    this.visibleIndices = new Vector();
    for (int row = 0; row < length; row++)
      this.visibleIndices.addElement(new Integer(row));
  }

  /**
   * Linear scan that needs selection to be set; the search methods check it for null before
   * calling.
   */
  public final boolean isSelected(int row)
  {
    boolean found = false;
    for (int i = 0; i < this.selection.length; i++) {
      if (row == this.selection[i]) {
        found = true;
        break;
      }
    }
    return found;
  }
}
