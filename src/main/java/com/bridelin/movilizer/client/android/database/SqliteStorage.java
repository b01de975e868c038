/*
 * Android SQLite implementation of RecordStore built on two databases: a main file for data
 * containers, errors, variables, movelet and reply tables, properties and custom icons, and a
 * separate masterdata file opened through DatabaseHelper2. The constructor assembles both
 * table-definition lists, opens both databases writable, and creates the error, icon and
 * masterdata stores that the getters hand out. Most other overrides delegate to per-table helper
 * classes or run deletes directly. open begins a transaction on both databases; close marks both
 * successful and ends them, while reset ends them without marking, so open must come before
 * either.
 */
package com.bridelin.movilizer.client.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.core.crypto.Codec;
import com.bridelin.movilizer.client.core.store.BlobStore;
import com.bridelin.movilizer.client.core.store.Channel;
import com.bridelin.movilizer.client.core.store.Database;
import com.bridelin.movilizer.client.core.store.IndexStore;
import com.bridelin.movilizer.client.core.store.RecordLog;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.movilizer.client.core.store.Session;
import com.bridelin.movilizer.client.core.store.Table;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.model.ReplySet;

import java.util.ArrayList;
import java.util.List;

public final class SqliteStorage extends RecordStore {

    private final String name;
    /**
     * Definitions for the main database; DatabaseHelper runs them on creation and drops and
     * recreates them on upgrade.
     */
    private final List tableDefinitions;
    /**
     * Definitions for the masterdata database, handed to DatabaseHelper2.
     */
    private final List masterdataTables;

    private DatabaseHelper dataOpenHelper;
    private DatabaseHelper2 masterdataOpenHelper;

    private SQLiteDatabase database;
    private SQLiteDatabase masterdataDatabase;

    private ErrorStore errorStore;
    private SqliteIconStore iconStore;
    private SqliteMasterdataStore masterdataStore = null;


    public SqliteStorage(Context context,
                         String name,
                         AppConfig config,
                         Codec codec) {

        super(codec);

        this.name = name;

        tableDefinitions = new ArrayList();

        // The composite key matches the name-plus-namespace lookups in SqliteDataContainerStore.
        tableDefinitions.add(new TableDefinition("DataContainer",
                "CREATE TABLE IF NOT EXISTS DataContainer (" +
                        "containerName TEXT, " +
                        "namespace TEXT, " +
                        "replicPriority INTEGER, " +
                        "compressedData BLOB, " +
                        "PRIMARY KEY(containerName, namespace)" +
                        ")"));

        // List order is creation and drop order, since DatabaseHelper walks the list front to
        // back.
        ErrorStore.addTableDefinition(tableDefinitions);

        tableDefinitions.add(new TableDefinition("GlobalVariable",
                "CREATE TABLE IF NOT EXISTS GlobalVariable (" +
                        "variableName TEXT, " +
                        "namespace TEXT, " +
                        "data BLOB, " +
                        "PRIMARY KEY(variableName, namespace)" +
                        ")"));
        // Same shape as GlobalVariable, except namespace is INTEGER here and TEXT there.
        tableDefinitions.add(new TableDefinition("LocalVariable",
                "CREATE TABLE IF NOT EXISTS LocalVariable (" +
                        "variableName TEXT, " +
                        "namespace INTEGER, " +
                        "data BLOB, " +
                        "PRIMARY KEY(variableName, namespace)" +
                        ")"));

        MoveletDataAccessDb.addTableDefinitions(tableDefinitions);

        // One row per property id; writeBytes inserts or updates it, readBytes reads it.
        tableDefinitions.add(new TableDefinition("Property",
                "CREATE TABLE IF NOT EXISTS Property (" +
                        "propertyId INTEGER PRIMARY KEY, " +
                        "value BLOB" +
                        ")"));

        tableDefinitions.add(new TableDefinition("ReplyMovelet",
                "CREATE TABLE IF NOT EXISTS ReplyMovelet (" +
                        "moveletUID INTEGER, " +
                        "countNo INTEGER, " +
                        "questionNum INTEGER, " +
                        "previousQuestionNum INTEGER, " +
                        "qCountNorm INTEGER, " +
                        "qCountAbs INTEGER, " +
                        "flag INTEGER," +
                        "compressedData BLOB, " +
                        "PRIMARY KEY(moveletUID, countNo)" +
                        ")"));

        tableDefinitions.add(new TableDefinition("ReplyQuestion",
                "CREATE TABLE IF NOT EXISTS ReplyQuestion (" +
                        "moveletUID INTEGER, " +
                        "countNo INTEGER, " +
                        " questionNum INTEGER, " +
                        "parameterValues TEXT, " +
                        "qCountNorm INTEGER, " +
                        "numItems INTEGER, " +
                        "data BLOB, " +
                        "invalidationMask BLOB, " +
                        "compressedData BLOB, " +
                        "PRIMARY KEY(moveletUID, countNo, questionNum, parameterValues)" +
                        ")"));

        // Table that SqliteIconStore reads and writes, keyed by icon id.
        tableDefinitions.add(new TableDefinition(
                "CustomIcons",
                "CREATE TABLE IF NOT EXISTS CustomIcons (" +
                        "customIconID INTEGER PRIMARY KEY, " +
                        "value BLOB" +
                        ")"));

        masterdataTables = new ArrayList();

        final TableDefinition masterdataDef;

        // The definition is captured as it is added so the index statements below can be attached
        // to it.
        masterdataTables.add(masterdataDef =
                new TableDefinition("Masterdata",
                        "CREATE TABLE IF NOT EXISTS Masterdata (" +
                                "poolId INTEGER, " +
                                "poolGroup TEXT, " +
                                "key TEXT, " +
                                "filter1 TEXT, " +
                                "filter2 TEXT, " +
                                "filter3 TEXT," +
                                "description TEXT, " +
                                "encryptionAlgorithm INTEGER, " +
                                "encryptionIV BLOB, " +
                                "encryptionHMAC BLOB, " +
                                "data BLOB, " +
                                "PRIMARY KEY(poolid, key)" +
                                ")"));

        // Extra statements run right after the Masterdata create in onCreate; each index pairs
        // poolId with the group or one filter column.
        masterdataDef.addExtraStatement("CREATE INDEX IF NOT EXISTS MasterdataGroup " +
                "ON Masterdata (poolId, poolGroup)");
        masterdataDef.addExtraStatement("CREATE INDEX IF NOT EXISTS MasterdataF1 " +
                "ON Masterdata (poolId, filter1)");
        masterdataDef.addExtraStatement("CREATE INDEX IF NOT EXISTS MasterdataF2 " +
                "ON Masterdata (poolId, filter2)");
        masterdataDef.addExtraStatement("CREATE INDEX IF NOT EXISTS MasterdataF3 " +
                "ON Masterdata (poolId, filter3)");

        masterdataTables.add(new TableDefinition("MasterdataAck",
                "CREATE TABLE IF NOT EXISTS MasterdataAck (" +
                        "poolId INTEGER, " +
                        "poolGroup TEXT, " +
                        "timestamp INTEGER, " +
                        "needsAck INTEGER, " +
                        "PRIMARY KEY(poolId, poolGroup)" +
                        ")"));

        masterdataTables.add(new TableDefinition("MasterdataInfo",
                "CREATE TABLE IF NOT EXISTS MasterdataInfo (" +
                        "infoId INTEGER, " +
                        "value TEXT, " +
                        "PRIMARY KEY(infoId)" +
                        ")"));

        // A failure while opening is printed and rethrown, so construction fails at the cause.
        try {
            dataOpenHelper = new DatabaseHelper(context, name, tableDefinitions);
            database = dataOpenHelper.getWritableDatabase();

            errorStore = new ErrorStore(database);
            iconStore = new SqliteIconStore(database);

            masterdataOpenHelper = new DatabaseHelper2(context, name, masterdataTables);
            masterdataDatabase = masterdataOpenHelper.getWritableDatabase();

            masterdataStore = new SqliteMasterdataStore(masterdataDatabase);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public final RecordLog getJournal() {
        return errorStore;
    }

    @Override
    public final void touch(long uniqueId) {
        SqliteVariableStore.deleteLocalNamespace(database, uniqueId);
    }

    @Override
    public final void flush() {
        // Empties only the Error table; every other table keeps its rows.
        ErrorStore.clearErrors(database);
    }

    @Override
    public final IndexStore openIndex(String namespace) {
        return new SqliteDataContainerStore(database, namespace);
    }

    @Override
    public final String[] listIndexes() {
        return SqliteDataContainerStore.getNamespaces(database);
    }

    @Override
    public final String[] listTables() {
        return SqliteVariableStore.getGlobalNamespaces(database);
    }

    @Override
    public final Database getDatabase() {
        return masterdataStore;
    }

    @Override
    public final Channel getChannel(long uniqueId) {
        return MoveletDataAccessDb.load(database, uniqueId);
    }

    @Override
    public final Channel getChannelByKey(Movelet key) {
        return MoveletDataAccessDb.insert(database, key);
    }

    @Override
    public final Table getTableAt(long uniqueId, short count) {
        // Builds an accessor for the given movelet id and count without inserting anything, unlike
        // getTableByRef.
        return new ReplySetDataAccessDb(database, uniqueId, count);
    }

    @Override
    public final Table getTableByRef(ReplySet key) {
        final ReplySetDataAccessDb result =
                new ReplySetDataAccessDb(database, key.getMuid(), key.getMcnt());
        // The reply set is inserted before the accessor is returned, so the caller gets a table
        // already backed by a row.
        result.insertReplySet(key);

        return result;
    }

    @Override
    public final Table getTableFor(Object key) {
        return new ReplySetDataAccessDb(database, key);
    }

    @Override
    public final long[] decodeLongs(byte[] filter) {
        return MoveletDataAccessDb.findUidsByFilter(database, filter);
    }

    @Override
    public final Object[] listEntries() {
        // listEntries and listRecords both return the same flagged keys.
        return ReplySetDataAccessDb.loadFlaggedKeys(database);
    }

    @Override
    public final Object[] listRecords() {
        return ReplySetDataAccessDb.loadFlaggedKeys(database);
    }

    @Override
    public final int size() {
        // Counts DataContainer rows over all namespaces, not those of one index.
        return SqliteDataContainerStore.countContainers(database);
    }

    @Override
    public final IndexStore lookupIndex(String namespace) {
        return openIndex(namespace);
    }

    @Override
    public final Session getEntryByKey(String name) {
        return getEntryByName(name);
    }

    @Override
    public final Session findEntry(long key) {
        return getEntryById(key);
    }

    @Override
    public final void removeEntry(String namespace) {
        SqliteVariableStore.deleteGlobalNamespace(database, namespace);
    }

    @Override
    public final void deleteRecord(long uniqueId) {
        MoveletDataAccessDb.deleteByUid(database, uniqueId);
    }

    @Override
    public final void deleteRecordAt(long uniqueId, short closeNo) {
        // Removes the reply rows for one close number from both reply tables; other counts of the
        // same movelet stay.
        database.delete("ReplyMovelet",
                "moveletUID = ? AND countNo = ?",
                new String[] { String.valueOf(uniqueId), String.valueOf(closeNo) });

        database.delete("ReplyQuestion",
                "moveletUID = ? AND countNo = ?",
                new String[] { String.valueOf(uniqueId), String.valueOf(closeNo) });
    }

    @Override
    public final void writeBytes(int propertyId, byte[] data) {
        final SQLiteDatabase database = this.database;

        // Upsert: the first write of property 5 finds no value and inserts, and later writes
        // update the existing row.
        final byte[] current = PropertyDataAccess.getPropertyValue(database, propertyId);

        if (current == null) {
            final ContentValues values = new ContentValues();
            try {
                values.put("propertyId", propertyId);
                values.put("value", data);

                database.insertOrThrow("Property", null, values);
            }
            finally {
                values.clear();
            }
        }
        else {
            final ContentValues values = new ContentValues();
            try {
                values.put("value", data);

                database.update("Property", values,
                        "propertyId = ?",
                        new String[] { String.valueOf(propertyId) });
            }
            finally {
                values.clear();
            }
        }
    }

    @Override
    public final int count() {
        return ReplySetDataAccessDb.countFlagged(database);
    }

    /**
     * Does nothing, so changes made since open are not undone by this call.
     */
    @Override
    public final void rollback() {
    }

    @Override
    public final Table getTableById(long uniqueId) {
        return ReplySetDataAccessDb.loadFirstByUid(database, uniqueId);
    }

    @Override
    public final void removeIndex(String namespace) {
        database.delete("DataContainer", "namespace = ?", new String[] { namespace });
    }

    @Override
    public final void deleteAt(long uniqueId) {
        database.delete("ReplyMovelet", "moveletUID = ?", new String[] { String.valueOf(uniqueId) });
        database.delete("ReplyQuestion", "moveletUID = ?", new String[] { String.valueOf(uniqueId) });
    }

    @Override
    public final Session getEntryById(long id) {
        return new SqliteVariableStore(database, id);
    }

    @Override
    public final int getRecordCount() {
        // getRecordCount, getFreeSpace and getVersion each return a constant 0.
        return 0;
    }

    @Override
    public final int getFreeSpace() {
        return 0;
    }

    @Override
    public final int getVersion() {
        return 0;
    }

    @Override
    public final void commit() {

        final SQLiteDatabase database = this.database;

        // Despite its name, beginTransaction deletes rows here; together with the three deletes
        // below, commit empties Property, Error and CustomIcons in addition to every table that
        // beginTransaction clears.
        beginTransaction();

        database.execSQL("DELETE FROM Property");
        ErrorStore.clearErrors(database);
        database.execSQL("DELETE FROM CustomIcons");
    }

    @Override
    public final void beginTransaction() {
        final SQLiteDatabase database = this.database;

        database.execSQL("DELETE FROM ReplyMovelet");
        database.execSQL("DELETE FROM ReplyQuestion");
        // Movelet tables are cleared through MoveletDataAccessDb, the class that contributed their
        // definitions.
        MoveletDataAccessDb.deleteAll(this.database);
        this.database.execSQL("DELETE FROM GlobalVariable");
        this.database.execSQL("DELETE FROM LocalVariable");
        this.database.execSQL("DELETE FROM DataContainer");

        // The masterdata tables live in the second database, so they are cleared through its own
        // handle.
        masterdataDatabase.execSQL("DELETE FROM Masterdata");
        masterdataDatabase.execSQL("DELETE FROM MasterdataAck");
        masterdataDatabase.execSQL("DELETE FROM MasterdataInfo");
    }

    @Override
    public final void compact() {
        // Closing each helper closes the database it opened; the fields keep their references
        // afterwards.
        if ((database != null) && (dataOpenHelper != null)) {
            dataOpenHelper.close();
        }

        if ((masterdataDatabase != null) && (masterdataOpenHelper != null)) {
            masterdataOpenHelper.close();
        }
    }

    @Override
    public final boolean isOpen() {
        // Returns false whatever the state of the databases.
        return false;
    }

    @Override
    public final boolean isDirty() {
        return true;
    }

    @Override
    public final void open() {
        // Main database first, then masterdata; close and reset end the two in the same order.
        database.beginTransaction();
        masterdataDatabase.beginTransaction();
    }

    @Override
    public final void close() {
        try {
            // The finally ends the transaction even if marking it fails; that exception then
            // propagates, and the masterdata transaction is left open.
            database.setTransactionSuccessful();
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            database.endTransaction();
        }

        try {
            masterdataDatabase.setTransactionSuccessful();
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            masterdataDatabase.endTransaction();
        }
    }

    @Override
    public final void reset() {
        // Ending without setTransactionSuccessful rolls back everything written on both databases
        // since open.
        database.endTransaction();
        masterdataDatabase.endTransaction();
    }

    @Override
    public final BlobStore getBlobStore() {
        return iconStore;
    }

    @Override
    public final Session getEntryByName(String name) {
        return new SqliteVariableStore(database, name);
    }

    @Override
    public final String[] listNames() {
        return ReplySetDataAccessDb.loadAllAsStrings(database);
    }

    @Override
    public final Table[] getAllTables() {
        return ReplySetDataAccessDb.loadAll(database);
    }

    @Override
    public final byte[] readBytes(int propertyId) {
        // Returns null when no row exists for the id, the same case writeBytes treats as absent.
        return PropertyDataAccess.getPropertyValue(database, propertyId);
    }
}
