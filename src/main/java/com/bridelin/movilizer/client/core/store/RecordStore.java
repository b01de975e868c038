/*
 * Abstract local store that keeps each integer slot's bytes in an in-memory cache in front of the
 * subclass's readBytes and writeBytes. Typed accessors serialize values into slots: strings and
 * long vectors pass through the codec, while booleans, longs and raw bytes are stored as they are.
 * Read failures are wrapped in ProtocolException code 10 and write failures in code 11, both with
 * severity 3. The remaining abstract methods expose tables, channels, sessions, indexes, the
 * journal and transaction control for subclasses to supply.
 */
package com.bridelin.movilizer.client.core.store;

import com.bridelin.movilizer.client.core.crypto.Codec;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.model.ReplySet;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.serial.Serializer;
import com.bridelin.util.VectorUtil;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Local data storage.
 */
public abstract class RecordStore {

	/**
	 * Sentinel for a slot known to be empty; it is matched by identity, so only this instance
	 * means absent.
	 */
	private static final byte[] EMPTY = new byte[0];

	/**
	 * Slot number to bytes, including the sentinel for missing slots; entries are dropped only by
	 * clear.
	 */
	private Hashtable cache = new Hashtable();
	private Codec codec;

	public RecordStore(Codec codec) {
		this.codec = codec;
	}

	/**
	 * Pending work is committed before the cache is emptied, so later reads go back to readBytes.
	 */
	public final void clear() {
		commit();

		cache.clear();
	}

	private void storeBytes(int i, byte[] raw) {
		final Integer key = new Integer(i);

		// A null value is cached as the sentinel so later reads report absence without asking the
		// subclass, while writeBytes still receives null.
		byte[] value = (raw == null) ? EMPTY : raw;

		// update in memory
		cache.put(key, value);

		// write
		writeBytes(i, raw);
	}

	private long[] loadLongs(int i) {
		try {
			byte[] raw = loadBytes(i);
			if (raw == null) {
				return null;
			} else {
				// Decrypts before decoding, mirroring putVector.
				return Serializer.decodeLongArray(codec.decrypt(raw));
			}
		} catch (Exception e) {
			throw new ProtocolException((short) 10, i, e, (byte) 3);
		}
	}

	private byte[] loadBytes(int i) {
		final Integer key = new Integer(i);

		byte[] raw = (byte[]) cache.get(key);
		// A miss asks the subclass once; a null answer is cached as the sentinel so the slot is
		// not read again.
		if (raw == null) {
			raw = readBytes(i);

			if (raw == null) {
				raw = EMPTY;
			}
			cache.put(key, raw);
		}
		// A zero-length array read from the subclass is a different instance, so it comes back as
		// an empty array, not null.
		return (raw == EMPTY) ? null : raw;
	}

	public abstract void writeBytes(int i, byte[] v);

	public abstract long[] decodeLongs(byte[] encrypted);

	public final Boolean getBoolean(int i) {
		try {
			byte[] raw = loadBytes(i);
			// Not decrypted, matching putBoolean, which stores unencrypted bytes.
			return (raw == null) ? null : new Boolean(Serializer.decodeBoolean(raw));
		} catch (Exception e) {
			throw new ProtocolException((short) 10, i, e, (byte) 3);
		}
	}

	public abstract void close();

	public abstract void open();

	public abstract void beginTransaction();

	public abstract void commit();

	public abstract void rollback();

	public abstract void flush();

	public final void putBoolean(int i, boolean v) {
		try {
			storeBytes(i, Serializer.encodeBoolean(v));
		} catch (Exception e) {
			throw new ProtocolException((short) 11, i, e, (byte) 3);
		}
	}

	public final String getString(int i, String defver) {
		try {
			byte[] raw = loadBytes(i);
			// A missing slot reads as the default, a zero-length stored array as null. Otherwise the
			// bytes are decrypted, then decoded.
			return (raw == null) ? defver : (raw.length > 0) ? Serializer.decodeNullableString(codec.decrypt(raw)) : null;
		} catch (Exception e) {
			throw new ProtocolException((short) 10, i, e, (byte) 3);
		}
	}

	public final void putString(int i, String v) {
		try {
			storeBytes(i, codec.encrypt(Serializer.encodeNullableString(v)));
		} catch (Exception e) {
			throw new ProtocolException((short) 11, i, e, (byte) 3);
		}
	}

	/**
	 * Stores eight big-endian bytes without the codec; e.g. 258 becomes 0,0,0,0,0,0,1,2.
	 */
	public final void putLong(int i, long l) {
		try {
			byte[] raw = new byte[8];
			raw[0] = (byte) (l >>> 56);
			raw[1] = (byte) (l >>> 48);
			raw[2] = (byte) (l >>> 40);
			raw[3] = (byte) (l >>> 32);
			raw[4] = (byte) (l >>> 24);
			raw[5] = (byte) (l >>> 16);
			raw[6] = (byte) (l >>> 8);
			raw[7] = (byte) (l >>> 0);
			storeBytes(i, raw);
		} catch (Exception e) {
			throw new ProtocolException((short) 11, i, e, (byte) 3);
		}
	}

	/**
	 * Returns the cached array itself, so changing it changes what later reads see.
	 */
	public final byte[] getRawBytes(int i) {
		try {
			return loadBytes(i);
		} catch (Exception e) {
			throw new ProtocolException((short) 10, i, e, (byte) 3);
		}
	}

	/**
	 * The caller's array goes into the cache as it is.
	 */
	public final void putBytes(int i, byte[] v) {
		try {
			storeBytes(i, v);
		} catch (Exception e) {
			throw new ProtocolException((short) 11, i, e, (byte) 3);
		}
	}

	public final long getLong(int i, long defl) {
		try {
			byte[] raw = loadBytes(i);
			// Masking each byte with 0xff stops sign extension: a last byte of 0x80 adds 128, not
			// -128. Fewer than eight stored bytes make the indexing fail, which surfaces as code
			// 10.
			return (raw == null) ? defl : (((long) (raw[0] & 0xff)) << 56 | ((long) (raw[1] & 0xff)) << 48 | ((long) (raw[2] & 0xff)) << 40 | ((long) (raw[3] & 0xff)) << 32
					| ((long) (raw[4] & 0xff)) << 24 | ((long) (raw[5] & 0xff)) << 16 | ((long) (raw[6] & 0xff)) << 8 | ((long) (raw[7] & 0xff)) << 0);
		} catch (Exception e) {
			throw new ProtocolException((short) 10, i, e, (byte) 3);
		}
	}

	public final void putVector(int i, Vector list) {
		try {
			storeBytes(i, codec.encrypt(Serializer.encodeLongVector(list)));
		} catch (Exception e) {
			throw new ProtocolException((short) 11, i, e, (byte) 3);
		}
	}

	public final Vector getVector(int i) {
		Vector v = new Vector();

		// Returns a fresh Vector on each call, filled from the decrypted and decoded slot.
		VectorUtil.addLongs(loadLongs(i), v);

		return v;
	}

	public abstract byte[] readBytes(int i);

	public abstract void reset();

	public abstract Table getTableById(long tableId);

	public abstract Table getTableAt(long timestamp, short i);

	public abstract Session getEntryByKey(String key);

	public abstract Database getDatabase();

	public abstract int getRecordCount();

	public abstract int getFreeSpace();

	public abstract void compact();

	public abstract BlobStore getBlobStore();

	public abstract int getVersion();

	public abstract boolean isOpen();

	public abstract boolean isDirty();

	public abstract RecordLog getJournal();

	public abstract Object[] listRecords();

	public abstract IndexStore lookupIndex(String movelet);

	public abstract void removeIndex(String movelet);

	public abstract IndexStore openIndex(String movelet);

	public abstract Object[] listEntries();

	public abstract Table getTableByRef(ReplySet table);

	public abstract Table[] getAllTables();

	public abstract Table getTableFor(Object data);

	/**
	 * Look up channel entry.
	 */
	public abstract Channel getChannel(long channelId);

	public abstract Channel getChannelByKey(Movelet channel);

	public abstract String[] listIndexes();

	public abstract String[] listTables();

	public abstract int count();

	public abstract void touch(long timestamp);

	public abstract void removeEntry(String movelet);

	public abstract int size();

	public abstract void deleteRecordAt(long timestamp, short index);

	public abstract void deleteAt(long timestamp);

	public abstract void deleteRecord(long timestamp);

	public abstract String[] listNames();

	public abstract Session getEntryByName(String appKey);

	public abstract Session getEntryById(long entryId);

	public abstract Session findEntry(long entryId);
}
