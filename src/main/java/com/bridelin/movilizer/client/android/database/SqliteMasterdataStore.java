/*
 * Implements the Database store over an already opened SQLiteDatabase, using three tables:
 * Masterdata rows addressed by pool id and key, MasterdataAck rows by pool id and group, and
 * MasterdataInfo labels by index. Each read binds its arguments through rawQuery, reads columns by
 * position and closes the cursor in a finally block. saveEntry calls getRow to choose between
 * insert and update. insertRecord and readRecord build the same filtered SELECT through
 * appendFilter and then re-check each returned row with matchesFilter; the first returns the
 * number of matches, the second one page as a key-to-value table.
 */
package com.bridelin.movilizer.client.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridelin.movilizer.client.android.protocol.message.IndexedText;
import com.bridelin.movilizer.client.android.protocol.message.LongKeyedRecord;
import com.bridelin.movilizer.client.android.db.escape.LikeEscaper;
import com.bridelin.movilizer.client.core.store.Database;
import com.bridelin.movilizer.client.model.IndexedLabel;
import com.bridelin.movilizer.client.model.MasterdataAck;
import com.bridelin.movilizer.client.model.MasterdataEntry;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class SqliteMasterdataStore implements Database {
	private final SQLiteDatabase database;

	public SqliteMasterdataStore(final SQLiteDatabase database) {
		this.database = database;
	}

    @Override
	public final MasterdataAck getChannelByName(final long poolId, final String poolGroup) {
        // Columns are read by position (2 as timestamp, 3 as needsAck), so this relies on the
        // MasterdataAck column order; if several rows match, only the first is returned.
        final Cursor cursor =
                database.rawQuery("SELECT * FROM MasterdataAck WHERE poolId = ? AND poolGroup = ?",
                        new String[] {String.valueOf(poolId), poolGroup});
        try {
            cursor.moveToFirst();
            // On an empty result moveToFirst leaves the cursor after the last row, so this detects
            // "not found" and returns null.
            if (cursor.isAfterLast()) {
                return null;
            } else {
                // needsAck is stored as an integer by saveAck and updateAck; only 1 reads as true,
                // any other value as false.
                final boolean needsAck = cursor.getInt(3) == 1;
                return new MasterdataAck(poolId, poolGroup, cursor.getLong(2), needsAck);
            }
        } finally {
            cursor.close();
        }
	}

    @Override
	public final MasterdataAck[] listChannels(final boolean needAckOnly) {
        final Cursor cursor;
        if (needAckOnly) {
            cursor = database.rawQuery("SELECT * FROM MasterdataAck WHERE needsAck = 1", null);
        } else {
            cursor = database.rawQuery("SELECT * FROM MasterdataAck", null);
        }
		try {
			cursor.moveToFirst();
            int i = 0;
			// The array is sized from the row count and filled as the cursor advances, so an empty
			// table yields an empty array rather than null.
			final MasterdataAck[] acks = new MasterdataAck[cursor.getCount()];
			while (!cursor.isAfterLast()) {
				final boolean needsAck = cursor.getInt(3) == 1;
				acks[i++] = new MasterdataAck(cursor.getLong(0),
						cursor.getString(1), cursor.getLong(2), needsAck);
				cursor.moveToNext();
			}
			return acks;
		} finally {
			cursor.close();
		}
	}

    @Override
	public final void saveEntry(final MasterdataEntry entry) {
        // An existing row with the same pool id and key turns the save into an update, so saving
        // the same entry twice does not insert a duplicate.
        if (getRow(entry.getPoolId(), entry.getKey()) == null) {
            final ContentValues values = new ContentValues();
            try {
                values.put("poolId", entry.getPoolId());
                values.put("poolGroup", entry.getPoolGroup());
                values.put("key", entry.getKey());
                values.put("filter1", entry.getFilter1());
                values.put("filter2", entry.getFilter2());
                values.put("filter3", entry.getFilter3());
                values.put("description", entry.getDescription());
                values.put("encryptionAlgorithm", entry.getFormat());
                values.put("encryptionIV", entry.getIv());
                values.put("encryptionHMAC", entry.getMac());
                values.put("data", entry.getData());
                // insertOrThrow raises an SQLException on a constraint failure instead of
                // returning -1.
                database.insertOrThrow("Masterdata", null, values);
            } finally {
                values.clear();
            }
        } else {
            final ContentValues values = new ContentValues();
            try {
                values.put("poolGroup", entry.getPoolGroup());
                values.put("filter1", entry.getFilter1());
                values.put("filter2", entry.getFilter2());
                values.put("filter3", entry.getFilter3());
                values.put("description", entry.getDescription());
                values.put("encryptionAlgorithm", entry.getFormat());
                values.put("encryptionIV", entry.getIv());
                values.put("encryptionHMAC", entry.getMac());
                values.put("data", entry.getData());
                // The update leaves poolId and key untouched, since they select the row, and
                // overwrites every other column, including poolGroup.
                database.update("Masterdata", values, "poolId = ? AND key = ?",
                        new String[] {String.valueOf(entry.getPoolId()), entry.getKey()});
            } finally {
                values.clear();
            }
        }
	}

    @Override
	public final void deleteRow(final long poolId, final String poolGroup) {
        // Removes every Masterdata row of the pool id and group, whatever its key; updateRecord
        // removes a single key instead.
        database.delete("Masterdata", "poolId = ? AND poolGroup = ?",
                new String[] {String.valueOf(poolId), poolGroup});
	}

    @Override
	public final MasterdataEntry getRow(final long poolId, final String key) {
        final Cursor cursor = database.rawQuery("SELECT * FROM Masterdata WHERE poolId = ? AND key = ?",
                new String[] {String.valueOf(poolId), key});
		try {
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return null;
            } else {
                // The key comes from the argument rather than column 2, and the format in column 7
                // is read as an int and narrowed to a byte.
                return new LongKeyedRecord(poolId,
                        cursor.getString(1),
                        key,
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        (byte) cursor.getInt(7),
                        cursor.getBlob(8),
                        cursor.getBlob(9),
                        cursor.getBlob(10));
            }
        } finally {
			cursor.close();
		}
	}

    @Override
	public final void saveAck(final MasterdataAck masterdataAck) {
        final ContentValues values = new ContentValues();
        try {
            values.put("poolId", masterdataAck.getPoolId());
            values.put("poolGroup", masterdataAck.getPoolGroup());
            values.put("timestamp", masterdataAck.getTimestamp());
            // The boolean is bound as 1 or 0, which is what getChannelByName and listChannels
            // compare against 1.
            values.put("needsAck", masterdataAck.isNeedsAck());
            database.insertOrThrow("MasterdataAck", null, values);
        } finally {
            values.clear();
        }
	}

    @Override
	public final void updateAck(final MasterdataAck masterdataAck) {
        final ContentValues values = new ContentValues();
        try {
            values.put("timestamp", masterdataAck.getTimestamp());
            values.put("needsAck", masterdataAck.isNeedsAck());
            // Only timestamp and needsAck change; if no row matches the pool id and group, nothing
            // is inserted and the affected-row count is ignored.
            database.update("MasterdataAck", values, "poolId = ? AND poolGroup = ?",
                    new String[] {String.valueOf(masterdataAck.getPoolId()), masterdataAck.getPoolGroup()});
        } finally {
            values.clear();
        }
	}

    @Override
	public final void saveIndex(final IndexedLabel masterDataInfo) {
        final ContentValues values = new ContentValues();
        try {
            values.put("infoId", Integer.valueOf(masterDataInfo.getIndex()));
            values.put("value", masterDataInfo.getLabel());
            // Inserts a new label row; an existing row for the same index should go through
            // updateIndex.
            database.insertOrThrow("MasterdataInfo", null, values);
        } finally {
            values.clear();
        }
	}

    @Override
	public final void updateIndex(final IndexedLabel masterDataInfo) {
        final ContentValues values = new ContentValues();
        try {
            values.put("value", masterDataInfo.getLabel());
            database.update("MasterdataInfo", values, "infoId = ?",
                    new String[] {String.valueOf(masterDataInfo.getIndex())});
        } finally {
            values.clear();
        }
	}

    @Override
	public final IndexedLabel getIndexAt(final int index) {
        // reads the info entry with the given id
        final Cursor cursor = database.rawQuery("SELECT * FROM MasterdataInfo " +
                        "WHERE infoId = ?",
                new String[] {String.valueOf(index)});
		try {
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return null;
            } else {
                // Column 1 is taken as the label, paired with the requested index.
                return new IndexedText(index, cursor.getString(1));
            }
        } finally {
			cursor.close();
		}
	}

	/**
	 * Adds one filter clause and its bound parameter: type 0 is equality, type 1 wraps the escaped
	 * value in % on both sides, type 2 appends only a trailing %. The value goes through
	 * LikeEscaper.escape, and the clause declares backslash as the LIKE escape character. Any
	 * other type adds nothing, so that filter does not restrict the query.
	 */
	private static void appendFilter(final String value,
			final int clauseType, final StringBuilder query,
			final List parameters, final String column) {
		switch (clauseType) {
		case 0: // exact match
			query.append(" AND ").append(column + " = ?");
			parameters.add(value);
			break;
		case 1: // contains
			query.append(" AND ").append(column + " LIKE ? ESCAPE '\\'");
			parameters.add("%" + LikeEscaper.escape(value) + "%");
			break;
		case 2: // begins with
			query.append(" AND ").append(column + " LIKE ? ESCAPE '\\'");
			parameters.add(LikeEscaper.escape(value) + "%");
			break;
		default:
			break;
		}
	}

	// re-checks a "begins with" filter case-sensitively; other types always match
	private static boolean matchesFilter(final String value,
			final String filter, final int clauseType) {
		// SQLite LIKE ignores ASCII case, so a "begins with" match from the query is confirmed
		// here with a case-sensitive startsWith. A NULL column never satisfies LIKE, so value is
		// not null when this branch runs.
		switch (clauseType) {
		case 2:
			return value.startsWith(filter);
		default:
			return true;
		}
	}

    @Override
	public final long insertRecord(final long poolId, final String poolGroup, final String searchString,
			final String filter1, final String filter2, final String filter3,
			final int filter1Type, final int filter2Type, final int filter3Type) {
		// A pool id of zero or below throws IllegalArgumentException before any query is built.
		if (poolId > 0L) {
			final StringBuilder query = new StringBuilder();
			final List conditions = new ArrayList();
			query.append("SELECT filter1, filter2, filter3 FROM Masterdata" +
					" WHERE poolId = ?");
			conditions.add(String.valueOf(poolId));
			if (poolGroup != null) {
				query.append(" AND poolGroup = ?");
				conditions.add(poolGroup);
			}
			if (searchString != null) {
				// The search text is escaped, lower-cased and wrapped in %, and compared against
				// lower(description), so it matches anywhere in the description regardless of
				// case.
				query.append(" AND lower(description) LIKE ? ESCAPE '\\'");
				conditions.add("%" + LikeEscaper.escape(searchString).toLowerCase() + "%");
			}
			if (filter1 != null) {
				appendFilter(filter1, filter1Type, query, conditions, "filter1");
			}
			if (filter2 != null) {
				appendFilter(filter2, filter2Type, query, conditions, "filter2");
			}
			if (filter3 != null) {
				appendFilter(filter3, filter3Type, query, conditions, "filter3");
			}
			// Parameters were collected in the same order as their ? placeholders, which keeps
			// each bound value aligned with its clause.
			final Cursor cursor = database.rawQuery(query.toString(),
                    (String[]) conditions.toArray(new String[0]));
			try {
				cursor.moveToFirst();
				// Matches are counted in Java rather than with COUNT(*) so the case-sensitive
				// prefix re-check can drop rows that LIKE accepted.
				int count = 0;
				while (!cursor.isAfterLast()) {
					final String s1 = cursor.getString(0);
					final String s2 = cursor.getString(1);
					final String s3 = cursor.getString(2);
					if (filter1 == null || matchesFilter(s1, filter1, filter1Type)) {
						if (filter2 == null || matchesFilter(s2, filter2, filter2Type)) {
							if (filter3 == null || matchesFilter(s3, filter3, filter3Type)) {
								count++;
							}
						}
					}
					cursor.moveToNext();
				}
				return count;
			} finally {
				cursor.close();
			}
		} else {
			throw new IllegalArgumentException("Pool ID must be set");
		}
	}

    @Override
	public final Hashtable readRecord(final long poolId, final String poolGroup, final String searchString,
			final String filter1, final String filter2, final String filter3,
			final int first, final int max, final int sortFilter,
			final int sortOrder, final int filter1Type, final int filter2Type,
			final int filter3Type) {
        if (poolId > 0L) {
			final StringBuilder query = new StringBuilder();
			final List conditions = new ArrayList();
			// The second selected column becomes the value in the result table: filter1 to filter3
			// when sortFilter is 1 to 3, otherwise description. For example, sortFilter 2 selects
			// "key, filter2, filter1, filter2, filter3", so indexes 2 to 4 always hold filter1 to
			// filter3.
			query.append("SELECT key, ");
			switch (sortFilter) {
			case 1: // fall through
			case 2: // fall through
			case 3:
				query.append("filter").append(sortFilter);
				break;
			default:
				query.append("description");
				break;
			}
			query.append(", filter1, filter2, filter3" +
					" FROM Masterdata WHERE poolId = ?");
			conditions.add(String.valueOf(poolId));
			if (poolGroup != null) {
				query.append(" AND poolGroup = ?");
				conditions.add(poolGroup);
			}
			if (searchString != null) {
				query.append(" AND lower(description) LIKE ? ESCAPE '\\'");
				conditions.add("%" + LikeEscaper.escape(searchString).toLowerCase() + "%");
			}
			if (filter1 != null) {
				appendFilter(filter1, filter1Type, query, conditions, "filter1");
			}
			if (filter2 != null) {
				appendFilter(filter2, filter2Type, query, conditions, "filter2");
			}
			if (filter3 != null) {
				appendFilter(filter3, filter3Type, query, conditions, "filter3");
			}
			// positive sort order is ascending, negative descending
			switch (sortOrder) {
			// Absolute values map to columns: 1 key, 2 description, 3 to 5 filter1 to filter3; 0
			// or any other value adds no ORDER BY.
			case 1:
				query.append(" ORDER BY KEY ASC");
				break;
			case -1:
				query.append(" ORDER BY KEY DESC");
				break;
			case 2:
				query.append(" ORDER BY DESCRIPTION ASC");
				break;
			case -2:
				query.append(" ORDER BY DESCRIPTION DESC");
				break;
			case 3:
				query.append(" ORDER BY FILTER1 ASC");
				break;
			case -3:
				query.append(" ORDER BY FILTER1 DESC");
				break;
			case 4:
				query.append(" ORDER BY FILTER2 ASC");
				break;
			case -4:
				query.append(" ORDER BY FILTER2 DESC");
				break;
			case 5:
				query.append(" ORDER BY FILTER3 ASC");
				break;
			case -5:
				query.append(" ORDER BY FILTER3 DESC");
				break;
			default:
				break;
			}
			// LIMIT and OFFSET apply in SQL before the Java prefix re-check, so a page can hold
			// fewer than max entries even when more matches follow.
			query.append(" LIMIT ").append(max);
			query.append(" OFFSET ").append(first);
			// Hashtable keeps no insertion order, so the ORDER BY only decides which rows fall
			// inside the LIMIT window. A repeated key keeps the last value, and put throws
			// NullPointerException if the key or chosen value column is NULL.
			final Hashtable result = new Hashtable();
			final Cursor cursor = database.rawQuery(query.toString(),
                    (String[]) conditions.toArray(new String[0]));
			try {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					final String key = cursor.getString(0);
					final String value = cursor.getString(1);
					final String s1 = cursor.getString(2);
					final String s2 = cursor.getString(3);
					final String s3 = cursor.getString(4);
					if (filter1 == null || matchesFilter(s1, filter1, filter1Type)) {
						if (filter2 == null || matchesFilter(s2, filter2, filter2Type)) {
							if (filter3 == null || matchesFilter(s3, filter3, filter3Type)) {
								result.put(key, value);
							}
						}
					}
					cursor.moveToNext();
				}
			} finally {
				cursor.close();
			}
			return result;
		} else {
			throw new IllegalArgumentException("Pool ID must be set");
		}
	}

    @Override
	public final void updateRecord(final long poolId, final String poolGroup, final String poolKey) {
		// Removes at most the rows matching all three of pool id, group and key.
		database.delete("Masterdata", "poolId = ? AND poolGroup = ? AND key = ?",
                new String[] {String.valueOf(poolId), poolGroup, poolKey});
	}
}
