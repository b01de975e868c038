package com.bridelin.movilizer.client.sorting;

/**
 * Interface for comparing two objects to sort them.
 */
public interface ValueComparator {
	
	/**
	 * Compare o1 with o2.
	 * 
	 * @param o1 First object.
	 * @param o2 Second object.
	 * @return < 0 if o1 < o2, == 0 if o1 = o2 or > 0 if o1 > o2.
	 */
	int compare(Object o1, Object o2);
	
}
