package com.bridelin.movilizer.client.android.ui.table;

/**
 * These table options are made changeable with the options dialog.
 */
public final class TableOptions {

	/**
	 * Both flags are plain mutable state; TableOptionsDialog writes them back in place when OK is
	 * pressed.
	 */
	private boolean showSearchFields;
	private boolean showColumnHeaders;

	/**
	 * Set options
	 * 
	 * @param showFilter
	 *            Show filter in table header?
	 * @param showColumnHeaders
	 *            Show the column headers?
	 */
	public TableOptions(boolean showFilter, boolean showColumnHeaders) {
		this.showSearchFields = showFilter;
		this.showColumnHeaders = showColumnHeaders;
	}

	/**
	 * Should the table filter field be shown?
	 * 
	 * @param visible
	 *            Should it be visible?
	 */
	public final void setShowSearchFields(boolean visible) {
		this.showSearchFields = visible;
	}

	/**
	 * Are the search fields enabled?
	 * 
	 * @return Are the search field visible?
	 */
	public final boolean getShowSearchFields() {
		return showSearchFields;
	}

	/**
	 * Should the table column headers be shown?
	 * 
	 * @param visible
	 *            Should the headers be visible?
	 */
	public final void setShowColumnHeaders(boolean visible) {
		this.showColumnHeaders = visible;
	}

	/**
	 * Are the table column headers displayed?
	 * 
	 * @return Are the headers visible?
	 */
	public final boolean getShowColumnHeaders() {
		return showColumnHeaders;
	}
}
