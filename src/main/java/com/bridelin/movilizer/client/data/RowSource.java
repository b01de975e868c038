/*
 * Extends ExtendedBase with row arrays, item lists, index lookups, a count, and full, complete and
 * sorted states.
 */
package com.bridelin.movilizer.client.data;

public interface RowSource extends ExtendedBase {
	int[] getIndexes(int p0);

	int getCount();

	BaseRecord[][] getRows();

	boolean isFull();

	ItemList[] getItems(int p0);

	@Override
	boolean isComplete();

	boolean isSorted();

	ItemList[] getAllItems();
}
