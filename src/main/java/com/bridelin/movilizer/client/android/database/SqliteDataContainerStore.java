/*
 * Key-value store over the DataContainer table, scoped to a single namespace fixed at
 * construction: every read, write, listing and delete filters on both containerName and namespace.
 * Values come back as a NamedPayload built from the replicPriority column, used as the type, and
 * the compressedData blob. Static helpers work across all namespaces, listing the distinct ones
 * and counting every row.
 */
package com.bridelin.movilizer.client.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridelin.movilizer.client.android.protocol.message.NamedPayload;
import com.bridelin.movilizer.client.core.store.IndexStore;
import com.bridelin.movilizer.client.model.Variable;
import com.bridelin.util.StringUtils;

public final class SqliteDataContainerStore implements IndexStore {

    private final SQLiteDatabase database;
    /**
     * Bound into every instance query, so two stores with different namespaces never see each
     * other's keys.
     */
    private String namespace;

    public SqliteDataContainerStore(SQLiteDatabase database,
                                    String namespace) {

        this.namespace = namespace;
        this.database = database;
    }

    @Override
    public final Variable getRecord(String key) {
        // SELECT * yields the columns in create order: containerName 0, namespace 1,
        // replicPriority 2, compressedData 3; the getters below rely on that.
        final Cursor cursor =
                database.rawQuery("SELECT * FROM DataContainer " +
                        "WHERE containerName = ? AND namespace = ?",
                        new String[] {key, namespace});
        try {
            cursor.moveToFirst();

            // No matching row gives null; addRecord uses this null to choose between insert and
            // update.
            if (!cursor.isAfterLast()) {
                final short type = cursor.getShort(2);
                final byte[] data = cursor.getBlob(3);

                return new NamedPayload(key, type, data);
            }
            else {
                return null;
            }
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Add (or overwrite) a {@link Variable} in this {@link SqliteDataContainerStore}'s namespace.
     * The {@link Variable}'s name, {@link Variable#getName()}, is used as a key, the
     * {@link Variable}'s type, {@link Variable#getVariableType()}, and the {@link Variable}'s value,
     * {@link Variable#getValue()}, are stored as the record's value.  The namespace is inferred from this
     * store object and not read from the {@link Variable}.
     *
     * @param record The record to be stored
     */
    @Override
    public final void addRecord(Variable record) {
        // The existence check decides the path: a new name inserts a full row, and an existing one
        // updates only type and value.
        boolean contained = getRecord(record.getName()) != null;

        if (!contained) {
            final ContentValues values = new ContentValues();
            try {
                values.put("containerName", record.getName());
                values.put("namespace", namespace);
                // The variable type is stored in replicPriority and read back by getRecord with
                // getShort.
                values.put("replicPriority", record.getVariableType());
                values.put("compressedData", record.getValue());

                database.insertOrThrow("DataContainer", null, values);
            }
            finally {
                values.clear();
            }
        }
        else {
            final ContentValues values = new ContentValues();
            try {
                // The update leaves the key columns alone, since the row is already found by name
                // and namespace.
                values.put("replicPriority", record.getVariableType());
                values.put("compressedData", record.getValue());

                database.update("DataContainer", values,
                        "containerName = ? AND namespace = ?",
                        new String[] {record.getName(), namespace});
            }
            finally {
                values.clear();
            }
        }
    }

    /**
     * List all keys in this {@link SqliteDataContainerStore} with the given prefix.
     *
     * @param prefix The prefix to filter for; if blank, all keys of the namespace are listed.
     * @return A string array of all keys with that prefix or an empty array
     */
    @Override
    public final String[] listKeysFor(String prefix) {
        Cursor cursor = null;

        try {
            if (StringUtils.isBlank(prefix)) {
                cursor = database.rawQuery("SELECT containerName FROM DataContainer "
                        + "WHERE namespace = ?",
                        new String[] { namespace });
            }
            else {
                // LIKE with prefix + "%" treats any % or _ inside the prefix as a wildcard, and
                // SQLite's LIKE ignores ASCII case by default, so the prefix "cfg" matches "cfg.a"
                // and "CFG1".
                cursor = database.rawQuery("SELECT containerName FROM DataContainer "
                        + "WHERE containerName LIKE ? AND namespace= ?",
                        new String[] { prefix + "%", namespace });
            }

            cursor.moveToFirst();
            // Sized from the row count, so an empty result gives a zero-length array, not null.
            final String[] result = new String[cursor.getCount()];

            int count = 0;
            while (!cursor.isAfterLast()) {
                result[count] = cursor.getString(0);
                cursor.moveToNext();
                count++;
            }

            return result;
        }
        finally {
            // cursor is still null if rawQuery threw, so it is closed only when it was assigned.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads across the whole table, not one namespace; SqliteStorage.listIndexes returns this
     * result.
     */
    public static String[] getNamespaces(SQLiteDatabase database) {
        final Cursor cursor =
                database.rawQuery("SELECT DISTINCT(namespace) " +
                        "FROM DataContainer", null);

        try {
            cursor.moveToFirst();

            int count = 0;
            final String[] namespaces = new String[cursor.getCount()];

            while (!cursor.isAfterLast()) {
                namespaces[count++] = cursor.getString(0);
                cursor.moveToNext();
            }

            return namespaces;
        }
        finally {
            cursor.close();
        }
    }

    public static int countContainers(SQLiteDatabase database) {
        final Cursor cursor =
                database.rawQuery("SELECT COUNT(*) FROM DataContainer", null);

        try {
            cursor.moveToFirst();

            // COUNT(*) always produces one row, so -1 is reached only if the cursor is
            // unexpectedly empty.
            if (cursor.isAfterLast()) {
                return -1;
            }
            else {
                return cursor.getInt(0);
            }
        }
        finally {
            cursor.close();
        }
    }

    @Override
    public final void removeRecord(String name) {
        // Deleting a name that has no row in this namespace affects nothing and does not throw.
        database.delete("DataContainer",
                "containerName = ? AND namespace = ?",
                new String[] {name, namespace});
    }
}
