package com.bridelin.movilizer.client.sorting;

/**
 * In-place quicksort with a middle pivot. Equal elements may change their relative order, so a
 * caller that needs a fixed order for ties must break them in compareTo.
 */
public final class QuickSorter {

	/**
	 * Quick sort.
	 * 
	 * @param array
	 *            Sortable array that will be sorted "in place".
	 */
	public static void sort(Sortable[] array) {
		quickSort(array, 0, array.length - 1, null);
	}

	/**
	 * Quicksort the array between low and high inclusive.
	 */
	private static void quickSort(Sortable[] array, int low, int high, ValueComparator comparator) {
		int i = low, j = high;

		// Only the left part recurses; this loop takes the right part instead, saving one
		// recursive call per level. An empty array gives high -1 and exits at once.
		while (i < j) {
			// select the pivot (middle value)
			Sortable pivot = array[(j - i) / 2 + i];

			// partition the array in two pieces
			do {
				// scan from the beginning to find
				// a value larger than the pivot
				if (comparator == null) {
					// The pivot value lies inside the range being scanned, so each scan stops at
					// it or earlier without a bounds check.
					while (array[i].compareTo(pivot) < 0)
						i++;

					// scan from the end to find
					// a value less than the pivot
					while (array[j].compareTo(pivot) > 0)
						j--;
				} else {
					while (comparator.compare(array[i], pivot) < 0)
						i++;

					// scan from the end to find
					// a value less than the pivot
					while (comparator.compare(array[j], pivot) > 0)
						j--;
				}

				// swap if needed
				if (i <= j) {
					Sortable tmp = array[i];
					array[i] = array[j];
					array[j] = tmp;
					// increment the scan indices.
					i++;
					j--;
				}
			}
			while (i <= j);

			// recursively sort the partitions
			if (low < j) {
				quickSort(array, low, j, comparator);
			}

			// Continue with the right partition in place of a second recursive call.
			low = i;
			j = high;
		}
	}

	/**
	 * Quick sort.
	 * 
	 * @param v
	 *            The array that will be sorted "in place".
	 * @param comparator
	 *            The comparator used to compare the elements.
	 */
	public static void sort(Sortable[] v, ValueComparator comparator) {
		// Resolves to the Sortable overload of quickSort, which uses the comparator instead of
		// compareTo when it is not null.
		quickSort(v, 0, v.length - 1, comparator);
	}

	/**
	 * The comparator must not be null here; unlike the Sortable overload there is no compareTo
	 * fallback.
	 */
	private static void quickSort(Object[] v, int left, int right, ValueComparator comparator) {
		int i = left, j = right;

		while (i < j) {
			Object tmp;
			// select the pivot (middle value)
			Object pivot = v[(j - i) / 2 + i];

			// partition the array in two pieces
			do {
				// scan from the beginning to find
				// a value larger than the pivot
				while (comparator.compare(v[i], pivot) < 0)
					i++;

				// scan from the end to find
				// a value less than the pivot
				while (comparator.compare(v[j], pivot) > 0)
					j--;

				// swap if needed
				if (i <= j) {
					tmp = v[i];
					v[i] = v[j];
					v[j] = tmp;
					// increment the scan indices.
					i++;
					j--;
				}
			}
			while (i <= j);

			// recursively sort the partitions
			if (left < j) {
				quickSort(v, left, j, comparator);
			}

			left = i;
			j = right;
		}
	}

	public static void sort(Object[] v, ValueComparator comparator) {
		quickSort(v, 0, v.length - 1, comparator);
	}
}
