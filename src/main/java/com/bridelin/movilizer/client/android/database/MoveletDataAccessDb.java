/*
 * Stores movelet headers in the Movelet table and their questions in the Question table of a
 * SQLite database, keyed by movelet UID. Static methods create the tables, insert or load a
 * header, find UIDs by filter and delete rows. Both insert and load return an instance bound to
 * one header. Through the Channel methods, that instance reads and writes question rows under its
 * header's UID, so every question query depends on the header given to the constructor. Both
 * delete methods clear the Question rows of the same scope as the Movelet rows.
 */
package com.bridelin.movilizer.client.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridelin.movilizer.client.android.protocol.message.ItemListPayload;
import com.bridelin.movilizer.client.android.protocol.message.TimedPayload;
import com.bridelin.movilizer.client.core.store.Channel;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.model.Question;
import com.bridelin.util.ArrayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database access layer for movelet payload entities.
 */
public class MoveletDataAccessDb implements Channel {

	private static final String TAG = MoveletDataAccessDb.class.getSimpleName();

	private final SQLiteDatabase database;

	private final Movelet movelet;

	/**
	 * The header is wrapped in a TimedPayload; getHeader returns it, and its UID keys every
	 * question query.
	 */
	private MoveletDataAccessDb(final SQLiteDatabase database, final Movelet movelet) {
		this.database = database;
		this.movelet = new TimedPayload(movelet);
	}

	/**
	 * Writes a new Movelet row from the header's fields and returns an instance bound to it. On
	 * failure insertOrThrow raises an SQLException instead of returning -1, for example when a row
	 * with the same moveletUID (the primary key) already exists, so no instance is built.
	 */
	public static MoveletDataAccessDb insert(final SQLiteDatabase database, final Movelet movelet) {
		final ContentValues values = new ContentValues();
		try {
			values.put("moveletUID", movelet.getMuid());
			values.put("moveletCount", movelet.getMcnt());
			values.put("filterValue", movelet.getKey());
			values.put("flag", movelet.getFlag());
			values.put("compressedData", movelet.getData());

			database.insertOrThrow("Movelet", null, values);
			return new MoveletDataAccessDb(database, movelet);

		} finally {
			values.clear();
		}
	}

	public static void deleteAll(final SQLiteDatabase database) {
		database.execSQL("DELETE FROM Movelet");
		database.execSQL("DELETE FROM Question");

	}

	/**
	 * Deletes the movelet with this UID and all its question rows, binding the UID as its decimal
	 * string. A UID with no rows deletes nothing and raises no error.
	 */
	public static void deleteByUid(final SQLiteDatabase database, final long moveletUid) {
		final String uidString = String.valueOf(moveletUid);
		final String[] uidValue = { uidString };
		database.delete("Movelet", "moveletUID = ?", uidValue);
		database.delete("Question", "moveletUID = ?", uidValue);
	}

	/**
	 * IF NOT EXISTS lets these statements run against a database that already has the tables. load
	 * and readBlock read SELECT * results by position, so they depend on the column order declared
	 * here.
	 */
	public static void addTableDefinitions(final List tableDefinitions) {
		tableDefinitions.add(
				new TableDefinition("Movelet", "CREATE TABLE IF NOT EXISTS Movelet "
						+ "(moveletUID INTEGER PRIMARY KEY, "
						+ "moveletCount INTEGER, "
						+ "filterValue BLOB, "
						+ "flag INTEGER, "
						+ "compressedData BLOB)"));

		// The composite key allows at most one row per question number within one movelet.
		tableDefinitions.add(new TableDefinition("Question", "CREATE TABLE IF NOT EXISTS Question "
				+ "(moveletUID INTEGER, "
				+ "questionNum INTEGER, "
				+ "numAnswers INTEGER, "
				+ "data BLOB, "
				+ "compressedData BLOB, "
				+ "PRIMARY KEY(moveletUID, questionNum))"));

	}

	// TODO execution time O(n), not perfect, but should do.
	public static long[] findUidsByFilter(final SQLiteDatabase database, final byte[] key) {
		Cursor cursor = null;
		// A null or empty key returns every UID. Otherwise a row matches when its stored filter is
		// empty or equals it, so rows without a filter match any key.
		final boolean isEmpty = ArrayUtils.isEmpty(key);

		try {
			final List moveletUids = new ArrayList();
			cursor = database.rawQuery("SELECT moveletUID, filterValue FROM Movelet", null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				if (isEmpty) {
					moveletUids.add(cursor.getLong(0));

				} else {
					// For key {1, 2}: a row with an empty filter is kept, a row storing {1, 2} is
					// kept, and a row storing {3} is skipped.
					final byte[] filter = cursor.getBlob(1);
					if (ArrayUtils.isEmpty(filter) || ArrayUtils.equals(filter, key)) {
						moveletUids.add(cursor.getLong(0));
					}
				}

				cursor.moveToNext();
			}

			// Unboxes the collected Long values. With no matching rows the result is an empty
			// array, not null.
			final long[] returnValue = new long[moveletUids.size()];
			for (int index = 0; index < moveletUids.size(); index++) {
				returnValue[index] = ((Long) moveletUids.get(index)).longValue();
			}

			return returnValue;

		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns null when no row has this UID. Columns are read by position in CREATE order: 1
	 * moveletCount, 2 filterValue, 3 flag, 4 compressedData. Column 0 is not read, because muid is
	 * already known.
	 */
	public static MoveletDataAccessDb load(final SQLiteDatabase database, final long muid) {
		final Cursor cursor = database.rawQuery("SELECT * FROM Movelet WHERE moveletUID = ?", new String[] { String.valueOf(muid) });
		try {
			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				return null;
			}

			final short moveletCount = cursor.getShort(1);

			final byte[] filterValue = cursor.getBlob(2);

			// The INTEGER flag is narrowed to a byte, so only its low eight bits survive.
			final byte flag = (byte) cursor.getShort(3);

			final byte[] compressedData = cursor.getBlob(4);

			final TimedPayload movelet =
					new TimedPayload(
							muid,
							moveletCount,
							filterValue,
							flag,
							compressedData);

			return new MoveletDataAccessDb(database, movelet);

		} finally {
			cursor.close();
		}
	}

	@Override
	public final Movelet getHeader() {
		return movelet;
	}


	/**
	 * Returns the question row matching this header's UID and the given number, or null if none.
	 * Columns 2, 3 and 4 become the item count, the data and the compressed data.
	 */
	@Override
	public final Question readBlock(final short questionNumber) {
		final Cursor cursor = database.rawQuery(
				"SELECT * FROM Question where moveletUID = ? AND questionNum = ?",
				new String[] { String.valueOf(movelet.getMuid()), String.valueOf(questionNumber) });
		try {
			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				return null;
			}

			final int itemCount = cursor.getInt(2);

			final byte[] data = cursor.getBlob(3);

			final byte[] compressedData = cursor.getBlob(4);

			return new ItemListPayload(questionNumber, itemCount, data, compressedData);

		} finally {
			cursor.close();
		}
	}

	/**
	 * Any Movelet other than a TimedPayload fails with a RuntimeException before anything is
	 * written. The row is chosen by the message's own UID. The movelet field is not replaced, so
	 * getHeader keeps returning the header this instance was built with.
	 */
	@Override
	public final void writeHeader(final Movelet message) {
		if (!(message instanceof TimedPayload)) {
			throw new RuntimeException(
					"MoveletDataaccessFileIO modifyMovelet, movelet is not an instance of MoveletFileIO");
		}

		final TimedPayload movelet = (TimedPayload) message;
		final ContentValues values = new ContentValues();
		try {
			values.put("moveletCount", movelet.getMcnt());
			values.put("filterValue", movelet.getKey());
			values.put("flag", movelet.getFlag());
			values.put("compressedData", movelet.getData());

			database.update(
					"Movelet", values, "moveletUID = ?", new String[] { String.valueOf(movelet.getMuid()) });

		} finally {
			values.clear();
		}
	}

	/**
	 * (moveletUID, questionNum) is the primary key, so writing a question number that already
	 * exists makes insertOrThrow throw. sendBlock is the method that overwrites an existing row.
	 */
	@Override
	public final void writeBlock(final Question question) throws IOException {
		final ItemListPayload listPayload = new ItemListPayload(question);
		final ContentValues values = new ContentValues();
		try {
			values.put("moveletUID", this.movelet.getMuid());
			values.put("questionNum", listPayload.getQuestionNumber());
			values.put("numAnswers", listPayload.getCount());
			values.put("data", listPayload.serialize());
			values.put("compressedData", listPayload.getRawData());

			database.insertOrThrow("Question", null, values);

		} finally {
			values.clear();
		}
	}

	/**
	 * Overwrites the count, data and compressed data of the row matched by this header's UID and
	 * the question's number. If no row matches, update changes nothing and raises no error.
	 */
	@Override
	public final void sendBlock(final Question question) throws IOException {
		final ItemListPayload item = new ItemListPayload(question);
		final ContentValues values = new ContentValues();
		try {
			values.put("numAnswers", item.getCount());
			values.put("data", item.serialize());
			values.put("compressedData", item.getRawData());
			database.update(
					"Question",
					values,
					"moveletUID = ? AND questionNum = ?",
					new String[] { String.valueOf(movelet.getMuid()), String.valueOf(item.getQuestionNumber()) });

		} finally {
			values.clear();
		}
	}
}
