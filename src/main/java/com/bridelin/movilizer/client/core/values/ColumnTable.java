package com.bridelin.movilizer.client.core.values;

/**
 * Collection of named columns and values.
 */
public interface ColumnTable {

	/**
	 * Return number of columns in this table.
	 */
	int getColumnCount();

	/**
	 * Resolve column index by given name.
	 */
	int indexOfColumn(String uri);

	/**
	 * Set column value at index location.
	 * 
	 * @param index
	 *            index of column
	 * @param value
	 *            data value
	 */
	void setValue(int index, Object value);

	/**
	 * Resolve column name at given location.
	 */
	String getColumnName(int index);

	/**
	 * Resolve column type at given location.
	 */
	int getColumnType(int index);

	/**
	 * Display name of the column at index, distinct from getColumnName.
	 */
	String getDisplayName(int index);
	
	/**
	 * Return cell data value.
	 * @param index column index
	 * @return  data value
	 */
	Object getValue(int index);
	
	/**
	 * Second accessor for the cell value at index, next to getValue.
	 */
	Object getRawValue(int index);
}
