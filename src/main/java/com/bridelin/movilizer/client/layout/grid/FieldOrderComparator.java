/*
 * Orders grid fields ascending by column index by subtracting the second index from the first. The
 * FieldList passed to the constructor is not kept.
 */
package com.bridelin.movilizer.client.layout.grid;

import com.bridelin.movilizer.client.model.Answer;
import com.bridelin.movilizer.client.sorting.ValueComparator;

final class FieldOrderComparator implements ValueComparator {

	FieldOrderComparator(FieldList fields) {
	}


	@Override
	public final int compare(Object first, Object second) {
		Answer c1 = (Answer) first;
		Answer c2 = (Answer) second;
		return c1.getColIndex() - c2.getColIndex();
	}
}
