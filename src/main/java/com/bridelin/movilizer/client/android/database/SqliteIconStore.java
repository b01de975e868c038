package com.bridelin.movilizer.client.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridelin.movilizer.client.core.store.BlobStore;

/**
 * BlobStore over the CustomIcons table, keyed by customIconID. A stored null is never kept:
 * writing null removes the row.
 */
public final class SqliteIconStore implements BlobStore {

    private final SQLiteDatabase database;

    /**
     * Create a new {@link SqliteIconStore} upon the given writable
     * {@link SQLiteDatabase}, in which this class expects a `CustomIcons'
     * table.
     *
     * @param database The writable database in which to find the icons.
     */
    public SqliteIconStore(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * True when a row exists for id. On an empty result, moveToFirst leaves the cursor after the
     * last row, so isAfterLast is the emptiness test.
     */
    private boolean hasIcon(int id) {
        final Cursor cursor =
                database.rawQuery("SELECT value FROM CustomIcons WHERE customIconID = ?",
                        new String[] {String.valueOf(id)});

        try {
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                return true;
            }
            else {
                return false;
            }
        }
        finally {
            cursor.close();
        }
    }

    @Override
    public final void writeBlob(byte[] buffer,
                                short iconId) {

        // Upsert keyed by iconId. An existing row is updated, or deleted when buffer is null. A
        // null buffer for an id with no row does nothing.
        if (hasIcon(iconId)) {
            if (buffer == null) {
                database.delete("CustomIcons",
                        "customIconID = ?",
                        new String[] { String.valueOf(iconId) });
            }
            else {
                final ContentValues values = new ContentValues();
                try {
                    values.put("value", buffer);

                    database.update("CustomIcons",
                            values,
                            "customIconID = ?",
                            new String[] { String.valueOf(iconId) });
                }
                finally {
                    values.clear();
                }
            }
        }
        else {
            if (buffer != null) {
                final ContentValues values = new ContentValues();
                try {
                    // The short id widens to int, so a negative short id is stored as the same
                    // negative integer.
                    values.put("customIconID", Integer.valueOf(iconId));
                    values.put("value", buffer);

                    database.insertOrThrow("CustomIcons", null, values);
                }
                finally {
                    values.clear();
                }
            }
        }
    }

    @Override
    public final byte[] readBlob(short iconId) {
        final Cursor cursor =
                database.rawQuery("SELECT value FROM CustomIcons WHERE customIconID = ?",
                        new String[] {String.valueOf(iconId)});

        try {
            cursor.moveToFirst();

            // Null when no row exists for iconId, including after a null write deleted it.
            if (!cursor.isAfterLast()) {
                return cursor.getBlob(0);
            }
            else {
                return null;
            }
        }
        finally {
            cursor.close();
        }
    }

}
