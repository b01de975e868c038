package com.bridelin.movilizer.client.layout.grid;

import com.bridelin.movilizer.client.data.BaseRecord;
import com.bridelin.movilizer.client.sorting.ValueComparator;

/**
 * Orders records by layout Y when the flag is set and by layout X otherwise, lowest value first.
 */
public final class PositionComparator implements ValueComparator {

	private final boolean horizontalSortOrder;


	public PositionComparator(boolean horizontalSortOrder) {
		this.horizontalSortOrder = horizontalSortOrder;
	}


	@Override
	public final int compare(Object first, Object second) {
		BaseRecord record1 = (BaseRecord) first;
		BaseRecord record2 = (BaseRecord) second;
		if (this.horizontalSortOrder)
			return record1.getLayoutY() - record2.getLayoutY();
		return record1.getLayoutX() - record2.getLayoutX();
	}
}
