/*
 * Persists a reply set as one ReplyMovelet row, keyed by movelet UID and count, and stores its
 * answers as ReplyQuestion rows under the same two keys. Static methods count, list and load reply
 * sets; three of them select on the flag column with the value 0 or 1. An instance keeps the
 * loaded or inserted header in replySet. Every row method takes the UID and count from that field,
 * so it must be set before rows are read, inserted or removed. Answer rows are rebuilt as
 * ChunkedRecord objects, and findRows and queryRows filter them in memory after reading them from
 * the database.
 */
package com.bridelin.movilizer.client.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridelin.movilizer.client.android.protocol.message.ChunkedRecord;
import com.bridelin.movilizer.client.android.protocol.message.CompactRecord;
import com.bridelin.movilizer.client.core.store.Table;
import com.bridelin.movilizer.client.model.Reply;
import com.bridelin.movilizer.client.model.ReplySet;
import com.bridelin.serial.Serializer;
import com.bridelin.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ReplySetDataAccessDb implements Table {

    private final SQLiteDatabase database;

    private CompactRecord replySet;


    private ReplySetDataAccessDb(final SQLiteDatabase database) {
        this.database = database;
    }

    public ReplySetDataAccessDb(final SQLiteDatabase database, long muid, short mcnt) {
        this(database);
        // replySet stays null when no ReplyMovelet row has this UID and count.
        replySet = loadReply(muid, mcnt);

    }

    public ReplySetDataAccessDb(final SQLiteDatabase database, Object replySetKey) {
        this(database);
        // The key must be an Object[] holding a Long UID and a Short count, the shape
        // loadFlaggedKeys returns. Other element types fail the casts with a ClassCastException.
        Object[] keys = ((Object[]) replySetKey);
        replySet = loadReply(((Long)keys[0]), ((Short)keys[1]));
    }

    /**
     * Counts reply sets whose flag is 1. It returns -1 only if the cursor yields no row at all.
     */
    public static int countFlagged(final SQLiteDatabase database) {
        final Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM ReplyMovelet WHERE flag = 1", null);

        try {
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return -1;
            }

            return cursor.getInt(0);

        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the row by position, so ReplyMovelet must keep the column order that insertReplySet
     * writes: moveletUID, countNo, questionNum, previousQuestionNum, qCountNorm, qCountAbs, flag,
     * compressedData. Columns 0 and 1 are skipped because the caller already supplies them.
     */
    private CompactRecord loadReply(long muid, short mcnt) {
    	Cursor cursor = null;
        cursor = database.rawQuery(
                "SELECT * FROM ReplyMovelet WHERE moveletUID = ? AND countNo = ?",
                new String[]{String.valueOf(muid), String.valueOf(mcnt)});

        try {
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return null;
            }

            final short qnum = cursor.getShort(2);
            final short pnum = cursor.getShort(3);
            final short qctn = cursor.getShort(4);
            final short qcta = cursor.getShort(5);
            final byte flags = (byte) cursor.getInt(6);
            final byte[] payload = cursor.getBlob(7);

            return new CompactRecord(muid, mcnt, qnum, pnum, qctn, qcta, flags, payload);
        } finally {
            cursor.close();
        }
    }

    /**
     * Takes the first row the cursor yields for this UID with flag 0, or returns null when there
     * is none. The constructor then queries that row again by UID and count.
     */
    public static Table loadFirstByUid(SQLiteDatabase database, long uid) {
        Table table = null;

        Cursor cursor = database.rawQuery(
                "SELECT * FROM ReplyMovelet WHERE moveletUid= ? AND flag = 0",
                new String[] { String.valueOf(uid) });
        try {
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return null;
            }

            short countNo = cursor.getShort(1);

            table = new ReplySetDataAccessDb(database, uid, countNo);

        } finally {
            cursor.close();
        }

        return table;
    }

    /**
     * Builds one instance per ReplyMovelet row, and each instance re-reads its own row, so n reply
     * sets cost n + 1 queries. The array is sized by getCount, so an empty table gives an empty
     * array.
     */
    public static Table[] loadAll(final SQLiteDatabase database) {
        Table[] result;
        final Cursor cursor = database.rawQuery("SELECT * FROM ReplyMovelet", null);
        try {
            cursor.moveToFirst();
            result = new Table[cursor.getCount()];

            int index = 0;
            while (!cursor.isAfterLast()) {
                final long moveletUid = cursor.getLong(0);
                final short moveletCount = cursor.getShort(1);
                result[index] = new ReplySetDataAccessDb(database, moveletUid, moveletCount);

                cursor.moveToNext();
                index++;
            }

        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Each element is an Object[]{Long, Short} pair of UID and count, the form the Object
     * constructor takes.
     */
    public static Object[] loadFlaggedKeys(final SQLiteDatabase database) {
        Object[] result;
        final Cursor cursor = database.rawQuery("SELECT moveletUID, countNo FROM ReplyMovelet WHERE flag = 1", null);
        try {
            cursor.moveToFirst();
            result = new Object[cursor.getCount()];

            int index = 0;
            while (!cursor.isAfterLast()) {
                final long moveletUid = cursor.getLong(0);
                final short moveletCount = cursor.getShort(1);
                result[index] = new Object[]{new Long(moveletUid), new Short(moveletCount)};

                cursor.moveToNext();
                index++;
            }

        } finally {
            cursor.close();
        }

        return result;

    }

    /**
     * Each string is "R", the decimal UID, "K" and the count in the form StringUtils.toHex gives.
     * For UID 42, the string starts with R42K.
     */
    public static String[] loadAllAsStrings(final SQLiteDatabase database) {
    	String[] result;
        final Cursor cursor = database.rawQuery("SELECT * FROM ReplyMovelet", null);
        try {
            cursor.moveToFirst();
            result = new String[cursor.getCount()];

            int index = 0;
            while (!cursor.isAfterLast()) {
                final long moveletUid = cursor.getLong(0);
                final short moveletCount = cursor.getShort(1);
                result[index] = "R" + moveletUid + "K" + StringUtils.toHex(moveletCount);

                cursor.moveToNext();
                index++;
            }

        } finally {
            cursor.close();
        }

        return result;
    }

    @Override
    public final ReplySet getSchema() {
        return replySet;
    }

    /**
     * Writes the header columns into an existing ReplyMovelet row. Any failure is rethrown
     * unchanged through sneakyThrow, whether the argument is not a CompactRecord or the database
     * call fails.
     */
    @Override
    public final void setSchema(ReplySet compactReply) {
        try {
            if (!(compactReply instanceof CompactRecord)) {
                throw new Exception("ReplySetDataaccessDB modifyReplySet, uploadSet is not an instance of ReplyMoveletDBO");
            }

            final ContentValues values = new ContentValues();

            try {
                values.put("questionNum", compactReply.getQnum());
                values.put("previousQuestionNum", compactReply.getPnum());
                values.put("qCountNorm", compactReply.getQctn());
                values.put("qCountAbs", compactReply.getQcta());
                values.put("flag", compactReply.getFlags());
                values.put("compressedData", compactReply.getPayload());
                // The row is chosen by the argument's UID and count, not by this instance's. The
                // replySet field then takes the new record, so getSchema returns it.
                database.update(
                        "ReplyMovelet",
                        values,
                        "moveletUID=? AND countNo=?",
                        new String[]{
                                String.valueOf(compactReply.getMuid()),
                                String.valueOf(compactReply.getMcnt())});
                replySet = (CompactRecord) compactReply;
            } finally {
                values.clear();
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns. Its RuntimeException return type only lets this be
            // written as a throw statement, so the compiler treats the method as ending here.
            throw sneakyThrow(thrown);
        }

    }

    /**
     * Returns true for any ChunkedRecord and false otherwise. No row is looked up.
     */
    @Override
    public final boolean contains(final Reply queryReply) {
        return queryReply instanceof ChunkedRecord;
    }

    /**
     * Loads every answer row of this reply set, then keeps those whose pids match and whose query
     * count is at least count. With count 3, a row with qCountNorm 2 is dropped and rows with 3 or
     * 5 are kept.
     */
    @Override
    public final Reply[] findRows(long invalidId, byte[][] pidValues, short count) {
        final Reply[] replies = listRows();
        final List result = new ArrayList();

        for (int i = 0, size = replies.length; i < size; i++) {
            if (replies[i].matchesPids(invalidId, pidValues) &&
                    replies[i].getQueryCtn() >= count) {

                result.add(replies[i]);
            }
        }

        return (Reply[]) result.toArray(new Reply[0]);
    }

    /**
     * Reads the answers to one question of this reply set. Columns are read by position in the
     * order insertRow writes them: questionNum at 2, parameterValues at 3 (parsed back into pid
     * arrays), then qCountNorm, numItems, data, invalidationMask and compressedData.
     */
    @Override
    public final Reply[] getRows(short queryNum) {
        final Cursor cursor = database.rawQuery(
                "SELECT * FROM ReplyQuestion WHERE moveletUID = ? AND countNo = ? AND questionNum = ?",
                new String[]{
                        String.valueOf(replySet.getMuid()),
                        String.valueOf(replySet.getMcnt()),
                        String.valueOf(queryNum)});

        try {
            cursor.moveToFirst();
            final Reply[] result = new Reply[cursor.getCount()];

            for (int i = 0; !cursor.isAfterLast(); i++) {
                final short qNum = cursor.getShort(2);
                final byte[][] pids = Reply.parsePids(cursor.getString(3));
                final short qCtn = cursor.getShort(4);
                final short numItems = cursor.getShort(5);
                final byte[] data = cursor.getBlob(6);
                // invalidationMask is stored through Serializer.encodeNullableLong, so a missing
                // value decodes back to null.
                final Long invalidId = Serializer.decodeNullableLong(cursor.getBlob(7));
                final byte[] rawData = cursor.getBlob(8);

                result[i] = new ChunkedRecord(qNum, qCtn, numItems, pids, data, invalidId, rawData);
                cursor.moveToNext();
            }

            return result;
        } finally {
            cursor.close();
        }
    }

    /**
     * Keeps the rows of one question that pass matchesPids. The list is copied into an array
     * created as ChunkedRecord[], so the cast to that type holds.
     */
    @Override
    public final Reply[] queryRows(short queryNum, long invalidId, byte[][] pidValues) {
        final Reply[] result = getRows(queryNum);

        final List list = new ArrayList();

        for (int i = 0, size = result.length; i < size; i++) {
            if (result[i].matchesPids(invalidId, pidValues)) {
                list.add(result[i]);
            }
        }

        return (ChunkedRecord[]) list.toArray(new ChunkedRecord[0]);
    }

    /**
     * Wraps the reply in a ChunkedRecord and inserts it under this reply set's UID and count. The
     * pids are stored as the toPidString text, which removeRow later matches on. The method
     * returns the new record, not the argument.
     */
    @Override
    public final Reply insertRow(Reply reply) throws IOException {
        final ChunkedRecord record = new ChunkedRecord(reply);
        final ContentValues values = new ContentValues();
        try {
            values.put("moveletUID", replySet.getMuid());
            values.put("countNo", replySet.getMcnt());
            values.put("questionNum", record.getQueryNum());
            values.put("parameterValues", record.toPidString());
            values.put("qCountNorm", record.getQueryCtn());
            values.put("numItems", record.getChunkCount());
            values.put("data", record.serializeChunks());
            values.put("invalidationMask", Serializer.encodeNullableLong(record.getInvalidId()));
            values.put("compressedData", record.getEncoded());

            database.insertOrThrow("ReplyQuestion", null, values);

        } finally {
            values.clear();
        }

        return record;
    }

    /**
     * replySet is replaced before the insert, so the field already holds the new header even if
     * insertOrThrow throws.
     */
    public final void insertReplySet(ReplySet uploadSet) {
        replySet = new CompactRecord(uploadSet);

        final ContentValues values = new ContentValues();
        try {
            values.put("moveletUID", replySet.getMuid());
            values.put("countNo", replySet.getMcnt());
            values.put("questionNum", replySet.getQnum());
            values.put("previousQuestionNum", replySet.getPnum());
            values.put("qCountNorm", replySet.getQctn());
            values.put("qCountAbs", replySet.getQcta());
            values.put("flag", replySet.getFlags());
            values.put("compressedData", replySet.getPayload());
            database.insertOrThrow("ReplyMovelet", null, values);

        } finally {
            values.clear();
        }
    }

    /**
     * Uses the same positional mapping as getRows, but covers the answers to every question number
     * of this reply set.
     */
    @Override
    public final Reply[] listRows() {
        final Cursor cursor = database.rawQuery(
                "SELECT * FROM ReplyQuestion WHERE moveletUID = ? AND countNo = ?",
                new String[]{
                        String.valueOf(replySet.getMuid()),
                        String.valueOf(replySet.getMcnt())});

        try {
            cursor.moveToFirst();
            final Reply[] result = new Reply[cursor.getCount()];

            for (int i = 0; !cursor.isAfterLast(); i++) {
                final short qnum = cursor.getShort(2);
                final byte[][] pids = Reply.parsePids(cursor.getString(3));
                final short qctn = cursor.getShort(4);
                final short numItems = cursor.getShort(5);
                final byte[] data = cursor.getBlob(6);
                final Long invalidId = Serializer.decodeNullableLong(cursor.getBlob(7));
                final byte[] rawData = cursor.getBlob(8);

                result[i] = new ChunkedRecord(qnum, qctn, numItems, pids, data, invalidId, rawData);
                cursor.moveToNext();
            }

            return result;
        } finally {
            cursor.close();
        }
    }

    /**
     * With a non-blank pid string, only the row whose parameterValues equals it is deleted. With a
     * blank one, every row of that question number in this reply set is deleted, whatever its
     * pids.
     */
    @Override
    public final void removeRow(Reply reply) {
        if (!StringUtils.isBlank(reply.toPidString())) {
            database.delete(
                    "ReplyQuestion",
                    "moveletUID = ? AND countNo = ? AND questionNum = ? AND parameterValues = ?",
                    new String[]{
                            String.valueOf(replySet.getMuid()),
                            String.valueOf(replySet.getMcnt()),
                            String.valueOf(reply.getQueryNum()),
                            reply.toPidString()});

        } else {
            database.delete(
                    "ReplyQuestion",
                    "moveletUID = ? AND countNo = ? AND questionNum = ?",
                    new String[]{
                            String.valueOf(replySet.getMuid()),
                            String.valueOf(replySet.getMcnt()),
                            String.valueOf(reply.getQueryNum())});
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
