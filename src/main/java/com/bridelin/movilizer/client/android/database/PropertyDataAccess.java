/*
 * Returns the value blob of the Property row with the given id, bound as its decimal string, or
 * null when no such row exists.
 */
package com.bridelin.movilizer.client.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class PropertyDataAccess {

    public static byte[] getPropertyValue(final SQLiteDatabase database, final int propertyId) {
        final Cursor cursor = database.rawQuery("SELECT value FROM Property WHERE propertyId = ?",
                new String[]{String.valueOf(propertyId)});

        try {
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return null;
            }

            return cursor.getBlob(0);

        } finally {
            cursor.close();
        }
    }

}
