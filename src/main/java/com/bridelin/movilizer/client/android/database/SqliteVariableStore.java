/*
 * Stores encoded variable values in SQLite, routing each operation to LocalVariable when the
 * namespace is a Long and to GlobalVariable otherwise, where the namespace is cast to String. find
 * inserts a new row, findByName returns the first row for a name, update overwrites the stored
 * data, delete removes a name, and begin clears the whole namespace. The static helpers delete a
 * namespace or list the distinct global namespaces without needing an instance.
 */
package com.bridelin.movilizer.client.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridelin.movilizer.client.android.protocol.message.KeyedBlob;
import com.bridelin.movilizer.client.core.store.Session;
import com.bridelin.movilizer.client.model.VariableValue;

public final class SqliteVariableStore implements Session {	
	private final SQLiteDatabase database;	
	/**
	 * Only Long and String are handled; any other type reaches a String cast and throws
	 * ClassCastException.
	 */
	private Object namespace;

	public SqliteVariableStore(SQLiteDatabase database, Object namespace) {
		this.database = database;
		this.namespace = namespace;
	}
	
	public static void deleteLocalNamespace(SQLiteDatabase database, long workflowInstanceId) {
		database.delete("LocalVariable", "namespace=?", new String[] {String.valueOf(workflowInstanceId)});
	}

	public static void deleteGlobalNamespace(SQLiteDatabase database, String masterdataPoolName) {
		database.delete("GlobalVariable", "namespace = ?", new String[] { masterdataPoolName });
	}

    @Override
	public final VariableValue find(final VariableValue variableValue) {
		// Despite looking up nothing, this inserts the value as a new row and returns the same
		// argument; insertOrThrow raises an SQLException if the insert fails.
		if (namespace instanceof Long) {		
			ContentValues values = new ContentValues();
            try {
                values.put("variableName", variableValue.getName());
				values.put("namespace", (Long) namespace);
                values.put("data", variableValue.getEncodedValue());
                database.insertOrThrow("LocalVariable", null, values);
            } finally {
                values.clear();
            }
		} else {
            ContentValues values = new ContentValues();
	        try {
	            values.put("variableName", variableValue.getName());
				values.put("namespace", (String) namespace);	            
	            values.put("data", variableValue.getEncodedValue());
	            database.insertOrThrow("GlobalVariable", null, values);
	        } finally {
	            values.clear();
	        }
		}

		return variableValue;
	}

    @Override
	public final VariableValue findByName(String variableName) {
		if (namespace instanceof Long) {
			Long workflowInstanceId = (Long) namespace;
			Cursor cursor = database.rawQuery("SELECT * FROM LocalVariable WHERE variableName=? AND namespace=?",
									  new String[] {variableName, String.valueOf(workflowInstanceId.longValue())});
			VariableValue[] results = readVariables(cursor);
			// Only the first matching row is returned; null means the name is not stored in this
			// namespace.
			return results.length > 0 ? results[0] : null;
		} else {
			String masterdataPoolName = (String) namespace;
	        Cursor cursor = database.rawQuery("SELECT * FROM GlobalVariable WHERE variableName = ? AND namespace = ?",
	                                          new String[] {variableName, masterdataPoolName});
	        VariableValue[] results = readVariables(cursor);
	        return results.length > 0 ? results[0] : null;    				
 		}
	}
	
    @Override
	public final void begin() {
		// Deletes every variable in this store's namespace, local or global, leaving the table's
		// other namespaces untouched.
		if (namespace instanceof Long) {
			Long workflowInstanceId = (Long) namespace;
			deleteLocalNamespace(database, workflowInstanceId.longValue());
		} else {
			String masterdataPoolName = (String) namespace;		
			deleteGlobalNamespace(database, masterdataPoolName);
		}
	}
	
    @Override
	public final void update(final VariableValue variableValue) {
        ContentValues values = new ContentValues();
        try {
			// Only the data column is rewritten; a name with no stored row is not inserted.
			if (namespace instanceof Long) {
				Long workflowInstanceId = (Long) namespace;
				values.put("data", variableValue.getEncodedValue());
	            String whereClause = "variableName=? AND namespace=?";
	            String[] whereArgs = {variableValue.getName(), String.valueOf(workflowInstanceId.longValue())};
	            database.update("LocalVariable", values, whereClause, whereArgs);
			} else {
				 String masterdataPoolName = (String) namespace;		           
                 values.put("data", variableValue.getEncodedValue());
                 String whereClause = "variableName=? AND namespace=?";
                 String[] whereArgs = {variableValue.getName(), masterdataPoolName};
                 database.update("GlobalVariable", values, whereClause, whereArgs);
			}
        } finally {
            values.clear();
        }
   	}

    @Override
	public final void delete(VariableValue variableValue) {
		if (namespace instanceof Long) {
			Long workflowInstanceId = (Long) namespace;
	        String whereClause = "variableName=? AND namespace=?";
	        String[] whereArgs = {variableValue.getName(), String.valueOf(workflowInstanceId.longValue())};
	        database.delete("LocalVariable", whereClause, whereArgs);
		} else {
			 String masterdataPoolName = (String) namespace;
			 String whereClause = "variableName=? AND namespace=?";
             String[] whereArgs = {variableValue.getName(), masterdataPoolName};
             database.delete("GlobalVariable", whereClause, whereArgs);
		}
	}

	/**
	 * Reads column 0 as the name and column 2 as the data blob into KeyedBlob values. The cursor
	 * is always closed here, so callers must not use it afterwards.
	 */
	private static VariableValue[] readVariables(final Cursor cursor) {
		try {
			cursor.moveToFirst();
			// Sized from the row count, so an empty result yields an empty array.
			final VariableValue[] variables = new VariableValue[cursor.getCount()];
			for (int j = 0; !cursor.isAfterLast(); j++) {
				// column 1 (namespace) is not read
				final String nameBuffer = cursor.getString(0);
				final byte[] dataBuffer = cursor.getBlob(2);
				variables[j] = new KeyedBlob(nameBuffer, dataBuffer);
				cursor.moveToNext();
			}
			return variables;
		} finally {
			cursor.close();
		}
	}
	
	public static String[] getGlobalNamespaces(SQLiteDatabase database) {
		// Lists each namespace that currently holds at least one global variable, or an empty
		// array when the table has no rows.
		Cursor cursor = database.rawQuery("SELECT DISTINCT(namespace) FROM GlobalVariable", null);
		try {
			cursor.moveToFirst();
			final String[] namespaces = new String[cursor.getCount()];
			for (int j = 0; !cursor.isAfterLast(); j++) {
				namespaces[j] = cursor.getString(0);
				cursor.moveToNext();
			}
			return namespaces;
		} finally {
			cursor.close();
		}
	}

}
