/*
 * Opens a SQLite database file named after the given name plus "TS.db" at schema version 2, and
 * builds its schema from a list of table definitions supplied by the caller. On first creation,
 * each definition's create statement runs, followed by its extra statements. An upgrade from
 * version 1 to 2 drops every listed table and recreates it through the same onCreate path, so the
 * rows held under the old schema are discarded.
 */
package com.bridelin.movilizer.client.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bridelin.movilizer.client.android.app.debug.DebugFlags;

import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Schema version handed to SQLiteOpenHelper; raising it makes the framework call onUpgrade on
     * existing files, but onUpgrade acts only on the 1 to 2 step.
     */
    private static final int version = 2;

    /**
     * Raw list that must hold TableDefinition objects; both dropTables and onCreate cast each
     * element, and any other type fails there with ClassCastException.
     */
    private final List tables;

    private final String tag = DatabaseHelper.class.getSimpleName();

    public DatabaseHelper(Context context,
                          String name,
                          List tableDefinitions) {

        // The suffix is appended to the caller's name, so a name of "app" opens the file
        // "appTS.db".
        super(context, name + "TS.db", null, version);

        tables = tableDefinitions;
    }

    private void dropTables(SQLiteDatabase database) {
        for (TableDefinition definition : (List<TableDefinition>) tables) {
            if (DebugFlags.enabled) {
                String msg = "dropTables() dropTable:" + definition.getName();
                Log.d(tag, msg);
            }

            // IF EXISTS keeps an upgrade from failing when an older file lacks a table that the
            // current list defines.
            database.execSQL("DROP TABLE IF EXISTS " + definition.getName());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        for (Object t : tables) {
            TableDefinition definition = (TableDefinition) t;

            if (DebugFlags.enabled) {
                String msg = "OnCreate() createTable:" + definition.getName();
                Log.d(tag, msg);
            }

            database.execSQL(definition.getCreateSql());

            final List extraStatements;

            // A definition without extra statements returns null and is skipped; extras run after
            // the create statement, so an index created there refers to a table that already
            // exists.
            if ((extraStatements = definition.getExtraStatements()) != null) {
                for (Object s : extraStatements) {
                    database.execSQL((String) s);
                }
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (DebugFlags.enabled) {
            String msg = "onUpgrade: oldVersion:" + oldVersion + " newVersion:" + newVersion;
            Log.d(tag, msg);
        }

        // Any other old version, or version 1 going to anything but 2, leaves the schema as it is
        // without raising an error.
        switch (oldVersion) {
            case 1:
                if (newVersion == 2) {
                    // The drop must come first, because the create statements use IF NOT EXISTS
                    // and would otherwise keep the old table layout.
                    dropTables(db);
                    onCreate(db);
                }
                break;  // Only the upgrade from version 1 to 2 is handled.
        }
    }
}
