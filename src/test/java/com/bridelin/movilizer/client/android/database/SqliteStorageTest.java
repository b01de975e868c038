/*
 * Exercises the SQLite record store through the interfaces the sync and forms use. A form header
 * and its question are written as byte streams, stored as a channel and read back. Reply sets are
 * inserted, closed by a flag and removed by their acknowledgement, and masterdata entries, acks
 * and index labels are saved, replaced and deleted. Before each test openStore builds a
 * SqliteStorage named "data", and closeStore compacts it after each test. The input helper turns a
 * lambda that fills a DataOutputStream into a DataInputStream, so the model classes parse exactly
 * the bytes written.
 */
package com.bridelin.movilizer.client.android.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.SQLException;

import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.crypto.mode.NullCipher;
import com.bridelin.movilizer.client.android.image.DeflateCompression;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.core.crypto.Codec;
import com.bridelin.movilizer.client.core.store.Channel;
import com.bridelin.movilizer.client.core.store.Database;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.movilizer.client.core.store.Table;
import com.bridelin.movilizer.client.model.IndexedLabel;
import com.bridelin.movilizer.client.model.MasterdataAck;
import com.bridelin.movilizer.client.model.MasterdataEntry;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.model.Question;
import com.bridelin.movilizer.client.model.Reply;
import com.bridelin.movilizer.client.model.ReplyItem;
import com.bridelin.movilizer.client.model.ReplySet;
import com.bridelin.serial.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SQLite record store as the sync and the forms use it: movelets with their questions, reply
 * sets, masterdata with its acknowledgements.
 */
@RunWith(RobolectricTestRunner.class)
public class SqliteStorageTest {

    /**
     * The one codec both encodes the bodies written here and is given to the store, decodeBody and
     * parse, so bytes are written and read back through the same instance.
     */
    private final Codec codec = new DeflateCompression();
    /**
     * Handed to decodeTitle and parse; the asserts expect the title and texts back exactly as they
     * were written.
     */
    private final CipherBase cipher = new NullCipher();
    private RecordStore store;

    @Before
    public void openStore() {
        final AppConfig config = new AppConfig(null, false, true, false, 1, true, false, false, true, true, true, true, (byte) 11);
        // The store gets the same codec the test encodes with.
        store = new SqliteStorage(RuntimeEnvironment.getApplication(), "data", config, codec);
    }

    @After
    public void closeStore() {
        // As an @After method this also runs when a test has failed.
        store.compact();
    }

    @Test
    public void formStoredBySqliteStoreIsReadBackThroughRecordStore() throws Exception {
        // header as the sync receives it (command 8): muid, mcnt, key, params, zlib(body)
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final DataOutputStream b = new DataOutputStream(body);
        b.writeShort(1);                                   // first question
        b.writeBoolean(false);
        b.writeShort(1);                                   // question count
        Serializer.writeBytes("Survey".getBytes("UTF-8"), b);
        b.writeShort(0);                                   // no category
        b.writeByte(0);                                    // format 0
        Serializer.writeBytes(new byte[0], b);             // salt
        Serializer.writeBytes(new byte[0], b);             // nonce
        b.writeBoolean(true);
        b.writeByte(0);
        b.writeBoolean(false);
        Serializer.writeNullableString("survey", b);
        // The count and order of these fields must match what the body reader consumes; one
        // missing field shifts every later read.
        for (int i = 0; i < 7; i++) {
            Serializer.writeBytes(new byte[0], b);         // MEL snippets
        }
        // The closing short is the body's last field.
        b.writeShort(0);
        final Movelet movelet = new Movelet();
        movelet.readFrom(input(out -> {
            out.writeLong(42L);
            out.writeShort(0);
            Serializer.writeNullableBytes(null, out);
            Serializer.writeBytes(new byte[0], out);
            // The body goes in codec-encoded behind an int length; decodeBody reverses this with
            // the same codec.
            Serializer.writeIntBytes(codec.encrypt(body.toByteArray()), out);
        }));

        final ByteArrayOutputStream qbody = new ByteArrayOutputStream();
        final DataOutputStream q = new DataOutputStream(qbody);
        q.writeByte(3);                                    // full-text screen
        q.writeByte(-1);
        q.writeByte(0);
        q.writeLong(0L);
        Serializer.writeBytes(new byte[0], q);             // key data
        Serializer.writeBytes("Comment".getBytes("UTF-8"), q);
        Serializer.writeBytes("Say something".getBytes("UTF-8"), q);
        q.write(new byte[] { 0, 0, 1, 0, 0, 0 });          // icon, display order, attributes, disp, layout
        Serializer.writeNullableBytes(null, q);            // hint
        q.writeByte(0);
        q.writeLong(0L);
        q.writeByte(0);
        for (int i = 0; i < 5; i++) {
            Serializer.writeBytes(new byte[0], q);         // MEL snippets
        }
        q.write(new byte[] { 0, 0, 0, 0, 0, 0 });          // scaled .. priority
        final Question question = new Question(input(out -> {
            // Question number 1, the first question the body names.
            out.writeShort(1);
            out.writeShort(0);
            // Like the movelet body, the question body is codec-encoded with an int length prefix.
            Serializer.writeIntBytes(codec.encrypt(qbody.toByteArray()), out);
        }));

        // Creates the channel under the movelet's uid 42 and stores the question as a block in it.
        store.getChannelByKey(movelet).writeBlock(question);

        final Channel channel = store.getChannel(42L);
        final Movelet header = channel.getHeader();
        // Title and name come from the decoded body, so this must run before decodeTitle and
        // getName.
        header.decodeBody(codec);
        assertEquals("Survey", header.decodeTitle(cipher));
        assertEquals("survey", header.getName());
        final Question stored = channel.readBlock(header.getNumber());
        // The question text is parsed with the header's key, so the header has to be read first.
        stored.parse(codec, cipher, header.getKey());
        assertEquals("Comment", stored.getTitle());
        assertEquals("Say something", stored.getText());
        // Lists the stored movelet uids; after one write it is exactly {42}.
        assertArrayEquals(new long[] { 42L }, store.decodeLongs(null));

        try {
            // A second channel for the same uid 42 is refused with SQLException.
            store.getChannelByKey(movelet);
            fail("a movelet uid is stored once");
        } catch (SQLException expected) {
            // the sync deletes the old copy first
        }
    }

    @Test
    public void replySetIsClosedListedAndDeletedByItsAcknowledgement() throws Exception {
        // The set is addressed by muid 42 and mcnt 1, the same pair deleteRecordAt names later.
        final Table table = store.getTableByRef(new ReplySet(42L, (short) 1, (short) 1, (short) -2, (short) 0, (short) 0, (byte) 0, new byte[0]));
        final Reply reply = new Reply((short) 1, (short) 1, (short) 1, (short) -2, (short) 2, new Date(0L), new byte[0][], new ReplyItem[0], codec);
        table.insertRow(reply);
        // The second row carries invalid id 5, checked after the read-back.
        table.insertRow(new Reply((short) 2, (short) 2, (short) 2, (short) 1, (short) -1, new Date(0L), new byte[0][], new ReplyItem[0], codec).copyWithInvalidId(5L));
        // While the set is still open, listEntries reports nothing.
        assertEquals(0, store.listEntries().length);

        // closing as DataaccessManager.updateReplySet does
        final ReplySet open = table.getSchema();
        // Flag 1 closes the set; setSchema writes the changed schema back, after which listEntries
        // and count both see one set.
        open.markFlag((byte) 1);
        table.setSchema(open);

        final Object[] keys = store.listEntries();
        assertEquals(1, keys.length);
        assertEquals(1, store.count());
        // The rows come back in insertion order: first without an invalid id, then the one with 5.
        final Reply[] rows = store.getTableFor(keys[0]).listRows();
        assertEquals(2, rows.length);
        assertNull(rows[0].getInvalidId());
        assertEquals(Long.valueOf(5L), rows[1].getInvalidId());

        // ACK_REPLY (command 2) names muid and mcnt
        store.deleteRecordAt(42L, (short) 1);
        // After the acknowledgement nothing is listed, and the set's schema reads as null.
        assertEquals(0, store.listEntries().length);
        assertNull(store.getTableAt(42L, (short) 1).getSchema());
    }

    @Test
    public void masterdataIsStoredAndRead() {
        final Database db = store.getDatabase();
        db.saveEntry(new MasterdataEntry(7L, "towns", "B", "DE", null, null, "Berlin", (byte) 0, null, null, new byte[] { 1 }));
        db.saveEntry(new MasterdataEntry(7L, "towns", "M", "DE", null, null, "Munich", (byte) 0, null, null, new byte[] { 2 }));
        // Same pool 7 and key "M" as Munich, so this entry replaces it: the description and data
        // now read "München" and {3}.
        db.saveEntry(new MasterdataEntry(7L, "towns", "M", "DE", null, null, "München", (byte) 0, null, null, new byte[] { 3 }));

        assertEquals("München", db.getRow(7L, "M").getDescription());
        assertArrayEquals(new byte[] { 3 }, db.getRow(7L, "M").getData());
        assertEquals(1L, db.insertRecord(7L, "towns", "MÜN", "D", null, null, 2, 0, 0));
        // The page is a Hashtable from entry key to description; with these arguments it holds
        // only "M".
        final Hashtable page = db.readRecord(7L, "towns", null, null, null, null, 1, 10, 0, 2, 0, 0, 0);
        assertEquals(1, page.size());
        assertEquals("München", page.get("M"));

        // Afterwards row "B" of pool 7 is gone.
        db.updateRecord(7L, "towns", "B");
        assertNull(db.getRow(7L, "B"));
        // Removes the remaining rows of pool 7 named "towns", so "M" is gone too.
        db.deleteRow(7L, "towns");
        assertNull(db.getRow(7L, "M"));

        try {
            // Pool 0 with a null name throws IllegalArgumentException.
            db.insertRecord(0L, null, null, null, null, null, 0, 0, 0);
            fail("queries need a pool");
        } catch (IllegalArgumentException expected) {
            // MEL reports it as error 321
        }
    }

    @Test
    public void acknowledgedPoolKeepsItsVersionAndInstallIdIsReplaced() {
        final Database db = store.getDatabase();
        // Saved with the pending flag true, so listChannels(true) returns it.
        db.saveAck(new MasterdataAck(7L, "towns", 100L, true));
        final MasterdataAck pending = db.listChannels(true)[0];
        assertEquals("towns", pending.getName());

        // SyncRequest.releasePending after the upload went through
        db.updateAck(new MasterdataAck(pending, pending.getVersion(), false));
        assertEquals(0, db.listChannels(true).length);
        assertEquals(100L, db.listChannels(false)[0].getVersion());

        // SyncManager.ensureSyncMarker: create the GUID, then replace it
        db.saveIndex(new IndexedLabel(1, "3|a"));
        // Same index 1 as saved above; the label now reads "3|b".
        db.updateIndex(new IndexedLabel(1, "3|b"));
        assertEquals("3|b", db.getIndexAt(1).getLabel());
    }

    /**
     * Lets the lambdas throw the checked exceptions of DataOutputStream writes.
     */
    private interface Writer {
        void write(DataOutputStream out) throws Exception;
    }

    /**
     * Writes everything into memory first, then wraps the finished bytes for reading from their
     * start.
     */
    private static DataInputStream input(final Writer writer) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writer.write(new DataOutputStream(bytes));
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }
}
