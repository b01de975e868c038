/*
 * Serves a table of app options to callers that read it through the ColumnTable interface, each
 * option held as a ScreenMessage under an Integer ID. The constructor fills entry 0 from the app's
 * string mapper and its camera check. Getters look an ID up, cast the entry and read one property;
 * because they swallow every exception, a missing ID gives null, 0 or false. The table is static,
 * so all instances share it and each construction replaces entry 0.
 */
package com.bridelin.movilizer.client.android.image;

import android.util.Log;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.model.ScreenMessage;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.core.values.ColumnTable;

import java.util.Enumeration;
import java.util.Hashtable;

public final class AndroidOptionsSpi implements ColumnTable {
	/**
	 * Static and shared by all instances. Keys are autoboxed Integers, so int lookups such as
	 * get(0) find them.
	 */
	private static final Hashtable optionsTable = new Hashtable();

	public AndroidOptionsSpi(ActivityHelper app) {
		StringMapper nlsStringProvider = app.getStringMapper();
		optionsTable.put(0, new ScreenMessage(nlsStringProvider.localize("options-barcodescan-searchbar"), 0, "prop.BarcodeScanInSearchField", Boolean.valueOf(false), new Boolean[0], app.hasCamera()));
	}

	/**
	 * The enabled state is read from isCancelable, and an unknown ID gives false.
	 */
	public static boolean isOptionEnabled(int optionID) {
		boolean ret = false;

		try {
			ScreenMessage option = (ScreenMessage) optionsTable.get(optionID);
			ret = option.isCancelable();
		} catch (Exception e) {
			;
		}

		return ret;
	}

	private static Object[] getValueArray(int optionID) {
		Object[] ret = null;

		try {
			ScreenMessage option = (ScreenMessage) optionsTable.get(optionID);
			ret = option.getArguments();
		} catch (Exception e) {
			;
		}

		return ret;
	}

	@Override
	public final int getColumnCount() {
		return optionsTable.size();
	}

	/**
	 * Only logs the new value when debug is on. Nothing is stored, so getValue keeps returning the
	 * original payload.
	 */
	@Override
	public final void setValue(int optionID, Object optionValue) {
		if (DebugFlags.debug)
			Log.d("OPTIONS", "value changed for id: " + optionID + " " + optionValue.toString());
	}

	@Override
	public final String getColumnName(int colID) {
		String ret = null;

		try {
			ScreenMessage option = (ScreenMessage) optionsTable.get(colID);
			ret = option.getTitle();
		} catch (Exception e) {
			;
		}

		return ret;
	}

	@Override
	public final int getColumnType(int colID) {
		int ret = 0;

		try {
			ScreenMessage option = (ScreenMessage) optionsTable.get(colID);
			ret = option.getType();
		} catch (Exception e) {
			;
		}

		return ret;
	}

	/**
	 * Scans the keys for the entry whose getMessage equals colName, which is the text
	 * getDisplayName returns, not getColumnName's title. Returns -1 when no entry matches.
	 */
	@Override
	public final int indexOfColumn(String colName) {
		Enumeration optionKeys = optionsTable.keys();

		Integer i;
		do {
			if (!optionKeys.hasMoreElements()) {
				return -1;
			}

			i = (Integer) optionKeys.nextElement();
		} while (!((ScreenMessage) optionsTable.get(i)).getMessage().equals(colName));

		return i.intValue();
	}

	@Override
	public final String getDisplayName(int colID) {
		String ret = null;

		try {
			ScreenMessage option = (ScreenMessage) optionsTable.get(colID);
			ret = option.getMessage();
		} catch (Exception e) {
			;
		}

		return ret;
	}

	@Override
	public final Object getValue(int colID) {
		Object ret = null;

		try {
			ScreenMessage option = (ScreenMessage) optionsTable.get(colID);
			ret = option.getPayload();
		} catch (Exception e) {
			;
		}

		return ret;
	}

	@Override
	public final Object getRawValue(int colID) {
		return getValueArray(colID);
	}
}
