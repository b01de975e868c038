/*
 * Opens a SQLite database file named from the namespace followed by "MD.db", at schema version 1,
 * and builds its schema from a list of TableDefinition objects. On creation each table's create
 * statement runs, followed by its extra statements in list order. On a version change every listed
 * table is dropped by name and the schema is rebuilt through onCreate, so stored rows are lost.
 */
package com.bridelin.movilizer.client.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;
import java.util.List;

public final class DatabaseHelper2 extends SQLiteOpenHelper {

	private final List tables;

	public DatabaseHelper2(final Context context, final String namespace,
			final List tables) {
		// For example, namespace "sales" opens "salesMD.db"; the null factory selects the default
		// cursor factory.
		super(context, namespace + "MD" + ".db", null, 1);
		this.tables = tables;
	}

	@Override
	public final void onCreate(final SQLiteDatabase database) {
		for (final Iterator i = tables.iterator(); i.hasNext();) {
			final TableDefinition table = (TableDefinition) i.next();
			database.execSQL(table.getCreateSql());
			final List statements = table.getExtraStatements();
			// A table with no extra statements may return null here, and it is then created with
			// its create statement alone.
			if (statements != null) {
				for (final Iterator j = statements.iterator(); j.hasNext();) {
					final String sql = (String) j.next();
					database.execSQL(sql);
				}
			}
		}
	}

	@Override
	public final void onUpgrade(final SQLiteDatabase database,
			final int oldVersion, final int newVersion) {
		for (final Iterator i = tables.iterator(); i.hasNext();) {
			final TableDefinition table = (TableDefinition) i.next();
			database.execSQL("DROP TABLE IF EXISTS " + table.getName());
		}
		this.onCreate(database);
	}

}
