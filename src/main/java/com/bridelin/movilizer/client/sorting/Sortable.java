package com.bridelin.movilizer.client.sorting;

	/**
	 * Interface to compare two objects to sort them.
	 */
	public interface Sortable {

		/**
		 * Compare "this" objects with another object "t".
		 * 
		 * @param t
		 *            The second object.
		 * @return 0 if objects are equal, < 0 if "this" is smaller than "t", or
		 *         > 0 if "this" is greater than "t".
		 */
		public int compareTo(Object t);
	}
