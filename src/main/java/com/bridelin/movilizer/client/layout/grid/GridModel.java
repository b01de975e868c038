/*
 * Combines an array of records into one grid row source laid out on a two-dimensional position
 * grid. The constructor scans every record once to fix the title, the completeness, validity and
 * sorted flags, the grid extent and the extra value. The horizontal flag chooses which layout axis
 * is primary. getRows buckets records by primary index, sorted by secondary index, and getItems
 * and getAllItems split those records into item lists. Several getters read only the first record,
 * so they need a non-empty array.
 */
package com.bridelin.movilizer.client.layout.grid;

import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BaseRecord;
import com.bridelin.movilizer.client.data.ItemList;
import com.bridelin.movilizer.client.data.RowSource;
import com.bridelin.movilizer.client.list.PathKey;
import com.bridelin.movilizer.client.list.PreparedMenuHierarchy;
import com.bridelin.movilizer.client.sorting.QuickSorter;
import com.bridelin.movilizer.client.sorting.ValueComparator;
import com.bridelin.util.StringUtils;

import java.util.Vector;

public final class GridModel implements RowSource {

	private ValueComparator positionComparator;
	private final BaseRecord[] rows;
	private final boolean sorted;
	private final boolean valid;
	private final boolean complete;
	private final String title;
	private final byte layoutXCount;
	private final byte layoutYCount;
	private final boolean horizontal;
	private final Object extra;


	public GridModel(BaseRecord[] records, boolean horizontal, String title) {
		this.rows = records;
		StringBuffer titles = new StringBuffer();
		Object lastExtra = null;
		boolean allComplete = true;
		int maxLayoutY = 1;
		boolean anyDispBit = false;
		boolean anyValid = false;
		int maxLayoutX = 1;
		// Finishes inside the loop once i passes the last record; with no records the counts stay
		// 1, complete is true, valid is false, sorted is true and extra is null.
		for (int i = 0;; i++) {
			if (i >= records.length) {
				// Sorted is true only when no record has its display bit set.
				this.sorted = (anyDispBit ? false : true);
				this.valid = anyValid;
				this.complete = allComplete;
				// A non-blank title argument wins. Otherwise the non-blank record titles are
				// joined; for example "A", "", "B" give "A, B".
				if (StringUtils.isBlank(title))
					this.title = titles.toString();
				else
					this.title = title;
				this.layoutXCount = ((byte) maxLayoutX);
				this.layoutYCount = ((byte) maxLayoutY);
				this.horizontal = horizontal;
				this.extra = lastExtra;
				return;
			}
			BaseRecord record = records[i];
			if (!StringUtils.isBlank(record.getTitle())) {
				// The separator is added only once text has already been appended, so a leading
				// blank title adds no comma.
				if ((i > 0) && (!StringUtils.isBlank(titles.toString())))
					titles.append(", ");
				titles.append(record.getTitle());
			}
			allComplete &= record.isComplete();
			anyValid |= record.isValid();
			// The extent is the highest layout index plus one, and never less than 1.
			maxLayoutX = Math.max(maxLayoutX, record.getLayoutX() + 1);
			maxLayoutY = Math.max(maxLayoutY, record.getLayoutY() + 1);
			anyDispBit |= record.isDispBit();
			// Each record overwrites this, so the last record's extra is kept.
			lastExtra = record.getExtra();
		}
	}

	private int primaryIndex(BaseRecord record) {
		if (this.horizontal)
			return record.getLayoutX();
		return record.getLayoutY();
	}

	/** Groups consecutive records into item lists; a new list starts whenever the last one is locked or the record is flagged. */
	private static ItemList[] groupItems(BaseRecord[] records, boolean useDispVariant) {
		Vector groups = new Vector();
		for (int i = 0;; ++i) {
			if (i >= records.length) {
				ItemList[] result = new ItemList[groups.size()];
				groups.copyInto(result);
				return result;
			}
			BaseRecord record = records[i];
			if (groups.size() == 0) {
				ItemList group = new ItemList(record.isDispBit());
				if (useDispVariant)
					group.addItem(record, record.getDispVariant());
				else
					group.addItem(record, record.getDispMode());
				groups.addElement(group);
			}
			else {
				ItemList group = (ItemList) groups.lastElement();
				if ((group.isUnlocked()) && (!record.isDispBit()))
					if (useDispVariant)
						group.addItem(record, record.getDispVariant());
					else
						group.addItem(record, record.getDispMode());
				else {
					group = new ItemList(record.isDispBit());
					if (useDispVariant)
						group.addItem(record, record.getDispVariant());
					else
						group.addItem(record, record.getDispMode());
					groups.addElement(group);
				}
			}
		}
	}

	private int secondaryIndex(BaseRecord record) {
		if (this.horizontal)
			return record.getLayoutY();
		return record.getLayoutX();
	}

	private int primaryCount() {
		if (this.horizontal)
			return this.layoutXCount;
		return this.layoutYCount;
	}

	@Override
	public final int getCount() {
		return this.rows.length;
	}

	@Override
	public final Object getValue(int index) {
		// Every index is read from the first record, so the array must not be empty.
		return this.rows[0].getValue(index);
	}

	/** Returns the relative weight of each slot in percent. */
	@Override
	public final int[] getIndexes(int index) {
		// The index argument is not used. Each slot takes the largest positive weight among its
		// records (display mode when horizontal, display variant otherwise), and a slot with none
		// gets 1. For example, [2,0,2] becomes [2,1,2] with total 5, giving [40,20,40]. Integer
		// division can leave the sum under 100, as [1,1,1] gives 33 each.
		int total = 0;
		int count = primaryCount();
		int[] weights = new int[count];
		for (int i = 0; i < this.rows.length; ++i) {
			BaseRecord record = this.rows[i];
			int slot = primaryIndex(record);
			byte weight;
			if (this.horizontal)
				weight = record.getDispMode();
			else
				weight = record.getDispVariant();
			if (weight > 0)
				weights[slot] = Math.max(weights[slot], weight);
		}
		for (int i = 0; i < count; ++i) {
			if (weights[i] <= 0)
				weights[i] = 1;
			total += weights[i];
		}
		for (int i = 0; i < count; ++i)
			weights[i] = (weights[i] * 100 / total);
		return weights;
	}

	@Override
	public final BaseRecord[][] getRows() {
		// Slots with no records stay null.
		BaseRecord[][] grouped = new BaseRecord[primaryCount()][];
		for (int i = 0; i < this.rows.length; ++i) {
			BaseRecord record = this.rows[i];
			int slot = primaryIndex(record);
			BaseRecord[] existing = grouped[slot];
			BaseRecord[] merged;
			if (existing == null) {
				merged = new BaseRecord[] { record };
			} else {
				merged = new BaseRecord[existing.length + 1];
				int position = secondaryIndex(record);
				int insertAt = 0;
				// Copies existing records until it finds one with a larger secondary index. Equal
				// indexes stay in front, so records that tie keep their input order. For example,
				// inserting 1 into [0,2] gives [0,1,2].
				for (int j = 0; j < existing.length; ++j) {
					BaseRecord current = existing[insertAt];
					if (secondaryIndex(existing[insertAt]) > position)
						break;
					merged[insertAt] = current;
					insertAt++;
				}
				merged[insertAt] = record;
				for (; insertAt < existing.length; ++insertAt)
					merged[(insertAt + 1)] = existing[insertAt];
			}
			grouped[slot] = merged;
		}
		return grouped;
	}

	@Override
	public final boolean isFull() {
		return this.horizontal;
	}

	@Override
	public final ItemList[] getItems(int index) {
		// getRows leaves empty slots null, so the index must name a slot that holds at least one
		// record.
		BaseRecord[] column = getRows()[index];
		return groupItems(column, this.horizontal);
	}

	@Override
	public final boolean isActive() {
		// True for an empty array; otherwise every record must be active.
		for (int i = 0; i < this.rows.length; ++i)
			if (!this.rows[i].isActive())
				return false;
		return true;
	}

	@Override
	public final boolean isComplete() {
		return this.complete;
	}

	@Override
	public final boolean isSorted() {
		return this.sorted;
	}

	@Override
	public final ItemList[] getAllItems() {
		BaseRecord[] copy = new BaseRecord[this.rows.length];
		for (int i = 0; i < this.rows.length; ++i)
			copy[i] = this.rows[i];
		// The comparator is created on first use and kept. The copy is sorted so the rows array
		// keeps its order.
		if (this.positionComparator == null)
			this.positionComparator = new PositionComparator(this.horizontal);
		QuickSorter.sort(copy, this.positionComparator);
		// Always groups by display variant, unlike getItems, which uses the horizontal flag.
		return groupItems(copy, true);
	}

	@Override
	public final long getTimestamp() {
		// The only first-record getter that handles an empty array, returning -1.
		if (this.rows.length > 0)
			return this.rows[0].getTimestamp();
		return -1L;
	}

	@Override
	public final boolean isEnabled() {
		return this.rows[0].isEnabled();
	}

	@Override
	public final boolean isReadOnly() {
		return this.rows[0].isReadOnly();
	}

	@Override
	public final PreparedMenuHierarchy getSortOrder() {
		return this.rows[0].getSortOrder();
	}

	@Override
	public final PathKey[] getColumnTypes() {
		return this.rows[0].getColumnTypes();
	}

	@Override
	public final Theme getKey() {
		return this.rows[0].getKey();
	}

	@Override
	public final PropertyAccessor getSpec() {
		return this.rows[0].getSpec();
	}

	@Override
	public final Object getExtra() {
		return this.extra;
	}

	@Override
	public final String getTitle() {
		return this.title;
	}

	@Override
	public final boolean isValid() {
		return this.valid;
	}
}
