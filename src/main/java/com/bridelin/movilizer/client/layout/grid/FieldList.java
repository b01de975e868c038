/*
 * Keeps the columns of a grid as an array of answers ordered by column index, and answers
 * per-column queries by position in that order. Each add copies the array into one a slot larger,
 * sorts the answer's items, and re-sorts all fields, so indexes given out earlier can point to a
 * different field afterwards. For attribute type 6, blank-valued items are removed when the field
 * is stored, and a leading empty option is added when options are read.
 */
package com.bridelin.movilizer.client.layout.grid;

import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.model.Answer;
import com.bridelin.movilizer.client.model.AnswerItem;
import com.bridelin.movilizer.client.sorting.QuickSorter;
import com.bridelin.util.StringUtils;

import java.util.Vector;

public final class FieldList {

	private Answer[] fields;
	/**
	 * Counts added answers whose column width is not zero.
	 */
	private int sizedColumnCount;

	public FieldList() {
		this.fields = new Answer[0];
		this.sizedColumnCount = 0;
	}


	/**
	 * Keeps the input order. For example, values "a", " ", "b" give the two items "a" and "b".
	 */
	private static AnswerItem[] dropBlankEntries(AnswerItem[] items) {
		Vector v = new Vector();
		for (int i = 0; i < items.length; i++) {
			if (!StringUtils.isBlank(items[i].getValue()))
				v.addElement(items[i]);
		}
		AnswerItem[] kept = new AnswerItem[v.size()];
		for (int i = 0; i < v.size(); i++)
			kept[i] = (AnswerItem) v.elementAt(i);
		return kept;
	}


	public final byte getColumnSizeType(int index) {
		return this.fields[index].getColumnSizeType();
	}


	public final int size() {
		return this.fields.length;
	}


	public final void add(Answer answer) {
		// Answers of attribute type 32 are ignored entirely, so size() does not count them.
		if (answer.getAttributeType() == 32)
			return;
		Answer[] grown = new Answer[this.fields.length + 1];
		for (int i = 0; i < this.fields.length; i++)
			grown[i] = this.fields[i];
		this.fields = grown;
		AnswerItem[] items = answer.getItems();
		QuickSorter.sort(items);
		if (answer.getAttributeType() == 6) {
			this.fields[this.fields.length - 1] = new Answer(answer, dropBlankEntries(items));
		} else {
			this.fields[this.fields.length - 1] = new Answer(answer, items);
		}
		if (answer.getColWidth() != 0)
			this.sizedColumnCount++;
		// Sorting after every insert keeps the fields ascending by column index whatever order
		// they arrive in.
		QuickSorter.sort(this.fields, new FieldOrderComparator(this));
	}


	public final byte getLabelAlignment(int index) {
		return this.fields[index].getLabelAlignment();
	}


	public final byte getValueAlignment(int index) {
		return this.fields[index].getValueAlignment();
	}


	public final String getAnswerText(int index) {
		return this.fields[index].getAnswerText();
	}


	public final boolean isSearchable(int index) {
		// Checked after the 8-to-0 mapping in getType, so only a real type 12 is excluded.
		if (getType(index) == 12)
			return false;
		return this.fields[index].isColSearchable();
	}


	public final byte getColPriority(int index) {
		return this.fields[index].getColPriority();
	}


	public final byte getType(int index) {
		byte type = this.fields[index].getAttributeType();
		// Type 8 is reported as 0, so callers treat both types the same way.
		if (type == 8)
			type = 0;
		return type;
	}


	/** For drop-downs, prepends an empty entry unless one already exists. */
	public final AnswerItem[] getOptions(int fieldIndex) {
		// If any item already has a blank value, the items are returned unchanged. Otherwise a new
		// array is built with an empty, flagged entry at index 0; for example, two items give
		// three options.
		if (this.fields[fieldIndex].getAttributeType() == 6) {
			AnswerItem[] items = this.fields[fieldIndex].getItems();
			AnswerItem[] dropDownItems = new AnswerItem[items.length + 1];
			for (int i = 0; i < items.length; i++) {
				if (StringUtils.isBlank(items[i].getValue())) {
					return items;
				}
			}
			dropDownItems[0] = new AnswerItem("", "", true);
			for (int i = 0; i < items.length; i++)
				dropDownItems[i + 1] = items[i];
			return dropDownItems;
		}
		return this.fields[fieldIndex].getItems();
	}


	public final byte getColWidth(int index) {
		return this.fields[index].getColWidth();
	}


	public final BytePair getLabelFont(int index) {
		return new BytePair(this.fields[index].getLabelFontStyle(), this.fields[index].getLabelFontSize());
	}


	public final boolean isColSortDesc(int index) {
		return this.fields[index].isColSortDesc();
	}
}
