/*
 * Persists error records in the Error table, one row per record. Each row holds key columns for
 * lookup plus the whole record serialized through SerializableRecord as a BLOB. append writes a
 * row; truncate deletes the row matching code, movelet id, time and message hash; readSince
 * queries by code, severity, movelet id and message, then re-checks each decoded record; readAll
 * decodes every row. The static helpers contribute the table's schema to a definition list and
 * empty the table.
 */
package com.bridelin.movilizer.client.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridelin.movilizer.client.android.protocol.message.SerializableRecord;
import com.bridelin.movilizer.client.core.store.RecordLog;
import com.bridelin.movilizer.client.model.ErrorRecord;
import com.bridelin.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ErrorStore implements RecordLog {
    private final SQLiteDatabase database;

    private static final String TAG = ErrorStore.class.getSimpleName();

    public ErrorStore(SQLiteDatabase database)
    {
        this.database = database;
    }

    /**
     * Static so that the owning storage can empty the table without an instance; SqliteStorage
     * calls it from flush and commit.
     */
    public static void clearErrors(SQLiteDatabase database)
    {
        database.execSQL("DELETE FROM Error");
    }

    public static void addTableDefinition(List list) {
        // The primary key uses the message hash rather than the text, so two records with equal
        // code, movelet id, time and message collide, and the second append throws.
        list.add(new TableDefinition("Error",
                "CREATE TABLE IF NOT EXISTS Error (" +
                    "errCode INTEGER, " +
                    "errSeverity INTEGER, " +
                    "errMoveletID INTEGER, " +
                    "errTime INTEGER, " +
                    "errMsg TEXT, " +
                    "errMsgHash INTEGER, " +
                    "errData BLOB, " +
                    "PRIMARY KEY(errCode, errMoveletID, errTime, errMsgHash)" +
                ")"));
    }

    @Override
    public final void truncate(ErrorRecord errorRecord)
    {
        final String message = errorRecord.getMessage();
        final int hash;

        // A null message maps to hash 0, the same rule append uses, so the delete finds the row
        // append wrote for that record.
        if (message != null) {
            hash = message.hashCode();
        }
        else {
            hash = 0;
        }

        database.delete("Error", "errCode = ? AND errMoveletID = ? AND errTime = ? AND errMsgHash = ?",
                new String[] { String.valueOf(errorRecord.getCode()),
                               String.valueOf(errorRecord.getMachineUid()),
                               String.valueOf(errorRecord.getTime()),
                               String.valueOf(hash) });
    }

    @Override
    public final void append(ErrorRecord errorRecord) throws IOException
    {
        // The wrapper serializes the record with writeFields; readSince and readAll decode the
        // blob with readFields, so the two field layouts must stay in step.
        final SerializableRecord record = new SerializableRecord(errorRecord);

        final byte[] data;

        {
            final ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
            final DataOutputStream output = new DataOutputStream(outBytes);
            record.writeFields(output);

            data = outBytes.toByteArray();
        }

        final ContentValues values = new ContentValues();
        try {
            final String message = errorRecord.getMessage();
            final int hash;

            // Same null-to-0 rule as truncate; the two must agree or truncate would miss rows.
            if (message != null) {
                hash = message.hashCode();
            }
            else {
                hash = 0;
            }

            values.put("errCode", record.getCode());
            values.put("errSeverity", record.getSeverity());
            values.put("errMoveletID", record.getMachineUid());
            values.put("errTime", record.getTime());
            values.put("errMsg", message);
            values.put("errMsgHash", hash);
            values.put("errData", data);

            // insertOrThrow raises SQLException on a primary-key conflict instead of returning -1,
            // so a duplicate record surfaces to the caller as an exception.
            database.insertOrThrow("Error", null, values);
        }
        finally {
            // The values object is emptied in finally, whether the insert succeeds or throws.
            values.clear();
        }
    }

    @Override
    public final ErrorRecord[] readSince(ErrorRecord errorRecord) throws IOException
    {
        final String message = errorRecord.getMessage();
        final String msg;

        // A null or blank message is bound as the empty string, because a selection argument is
        // matched with SQL equality against errMsg.
        if (StringUtils.isBlank(message)) {
            msg = "";
        }
        else {
            msg = message;
        }

        // errTime is not part of the filter, so rows for this code, severity, movelet id and
        // message are candidates whatever time they carry.
        final Cursor cursor =
                database.rawQuery("SELECT errData FROM Error "
                        + "WHERE errCode = ? AND "
                        + "errSeverity = ? AND "
                        + "errMoveletID = ? AND "
                        + "errMsg = ?",
                        new String[] { String.valueOf(errorRecord.getCode()),
                                       String.valueOf(errorRecord.getSeverity()),
                                       String.valueOf(errorRecord.getMachineUid()),
                                       msg });
        try {

            cursor.moveToFirst();

            final List results = new ArrayList();

            boolean found;
            while (!cursor.isAfterLast()) {
                final byte[] data = cursor.getBlob(0);

                final ByteArrayInputStream inBytes = new ByteArrayInputStream(data);
                final DataInputStream input = new DataInputStream(inBytes);
                final SerializableRecord serialized = new SerializableRecord();
                serialized.readFields(input);

                // Each candidate must also match in its decoded fields; the message is compared
                // null-safe against the argument's original message, not the blank-mapped query
                // value.
                found = true;

                found = found && (serialized.getCode() == errorRecord.getCode());
                found = found && (StringUtils.equalsNullSafe(serialized.getMessage(), errorRecord.getMessage()));
                found = found && (serialized.getSeverity() == errorRecord.getSeverity());
                found = found && (serialized.getMachineUid() == errorRecord.getMachineUid());

                if (found) {
                    results.add(serialized);
                }

                cursor.moveToNext();
            }

            // Returns an empty array when no row passes both the SQL filter and the decoded check.
            return (ErrorRecord[]) results.toArray(new ErrorRecord[0]);
        }
        finally {
            cursor.close();
        }
    }

    @Override
    public final ErrorRecord[] readAll() throws IOException
    {
        final Cursor cursor =
                database.rawQuery("SELECT * FROM Error", null);

        try {
            cursor.moveToFirst();

            int count = 0;
            // The array is sized from the cursor's row count and filled in cursor order, so every
            // slot is assigned.
            final ErrorRecord[] result = new ErrorRecord[cursor.getCount()];

            while (!cursor.isAfterLast()) {
                // Index 6 is errData, the seventh column in the create statement (errCode is 0);
                // this depends on SELECT * keeping that column order.
                final byte[] serialized = cursor.getBlob(6);

                final ByteArrayInputStream inBytes = new ByteArrayInputStream(serialized);

                final DataInputStream input = new DataInputStream(inBytes);

                final SerializableRecord record = new SerializableRecord();
                record.readFields(input);

                result[count++] = record;
                cursor.moveToNext();
            }

            return result;
        }
        finally {
            cursor.close();
        }
    }
}
