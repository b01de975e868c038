/*
 * Gives one movelet scripted access to stored data. A lazily opened index container named after
 * the movelet holds its variables, the record store's master-data database answers lookups and
 * queries, and cached VariableDataAccess objects cover local and global variables. Every
 * dependency comes from the ManagerFactory's core context at construction. close drops the cached
 * accessors and container so later calls reopen them, while flush only clears their contents.
 * Store failures are rethrown as ProtocolException with a distinct code per operation and this
 * movelet's muid.
 */
package com.bridelin.movilizer.client.cache;

import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.core.CoreContext;
import com.bridelin.movilizer.client.core.crypto.Codec;
import com.bridelin.movilizer.client.core.store.Database;
import com.bridelin.movilizer.client.core.store.IndexStore;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.movilizer.client.core.store.Session;
import com.bridelin.movilizer.client.model.MasterdataEntry;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.model.Variable;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.common.ProtocolException;

import java.util.Hashtable;

public final class DataAccessManager {
    private VariableDataAccess globalVariableDataAccess;
    private VariableDataAccess localVariableDataAccess;
    /**
     * Opened on first use by loadContainer and set back to null by close; a null result is not
     * cached, so each later call tries to open it again.
     */
    private IndexStore container;
    private final AppConfig appConfig;
    private final Logger logger;
    private final Hashtable extras;
    private final ManagerFactory managers;
    private final ErrorListener errorListener;
    private final RecordStore containerFactory;
    private final Codec codec;
    /**
     * Online state of the core context, handed to every VariableDataAccess this class creates.
     */
    private final boolean sharedFlag;
    private final long muid;
    private final Movelet dataRoot;
    private final String namespace;
    /**
     * When true, a lookup that finds nothing by its first method retries with a second one:
     * lookupIndex, findEntry or getEntryByKey.
     */
    private final boolean fallback;

    public DataAccessManager(ManagerFactory manager, Movelet root, boolean fallback) {
        this.appConfig = manager.getAppConfig();
        logger = appConfig.getLogger();
        extras = new Hashtable();
        managers = manager;
        errorListener = manager.getErrorListener();
        CoreContext spiFactory = manager.getSpiFactory();
        containerFactory = spiFactory.getRecordStore();
        codec = spiFactory.getCrypto();
        sharedFlag = spiFactory.isOnline();
        // The body is decoded first, so the muid and name below are read from the decoded root.
        root.decodeBody(codec);
        muid = root.getMuid();
        dataRoot = root;
        namespace = root.getName();
        this.fallback = fallback;
    }

    /**
     * Opens the index named after the movelet and falls back to lookupIndex only when that gives
     * null and fallback is set; any exception, including one from the fallback, becomes
     * ProtocolException 310 carrying the namespace.
     */
    private IndexStore loadContainer() {
        try {
            if (container == null) {
                container = containerFactory.openIndex(namespace);
                if (container == null && fallback) {
                    container = containerFactory.lookupIndex(namespace);
                }
            }
            return container;
        } catch (Exception exception) {
            throw new ProtocolException((short) 310, namespace, exception, (byte) 3, new Long(muid));
        }
    }

    /**
     * Delegates to the record store's count(); failures become code 246.
     */
    public final int size() {
        try {
            return containerFactory.count();
        } catch (Exception exception) {
            throw new ProtocolException((short) 246, containerFactory, exception, (byte) 3, new Long(muid));
        }
    }

    /**
     * Builds a new accessor for the given name on every call, unlike getGlobalVariableDataAccess,
     * which caches one for this movelet's own name.
     */
    public final VariableDataAccess openGlobalAccess(String name) {
        try {
            Session entry = containerFactory.getEntryByName(name);
            return new VariableDataAccess(entry, appConfig, codec, sharedFlag);
        } catch (Exception exception) {
            throw new ProtocolException((short) 330, namespace, exception, (byte) 3, new Long(muid));
        }
    }

    /**
     * Returns the database's insertRecord result, or 0 when the store has no database. The muid
     * parameter shadows the field, so the error detail names the searched muid/sequence while the
     * exception's context is this.muid.
     */
    public final long findValue(long muid, String sequence, String filterType1, String filterType2, String filterType3, String group, int valueMin, int valueMax, int maxRecords) {
        try {
            Database obj = containerFactory.getDatabase();
            return obj == null ? 0L : obj.insertRecord(muid, sequence, filterType1, filterType2, filterType3, group, valueMin, valueMax, maxRecords);
        } catch (Exception exception) {
            throw new ProtocolException((short) 321, muid + "/" + sequence, exception, (byte) 3, new Long(this.muid));
        }
    }

    /**
     * Returns null when there is no database, no row for muid/sequence, or no cipher for the row;
     * a missing cipher is reported to the error listener with code 323 and is not thrown.
     */
    public final Hashtable getEntryInfo(long muid, String sequence) {
        Hashtable result = null;
        Database obj = containerFactory.getDatabase();
        if (obj != null) {
            try {
                MasterdataEntry record = obj.getRow(muid, sequence);
                if (record != null) {
                    CipherBase key = managers.createCipher(record);
                    if (key == null) {
                        errorListener.onError(new ProtocolException((short) 323, record, (byte) 2, new Long(this.muid)));
                    } else {
                        record.decodeData(codec, key);
                        // Hashtable rejects null values, so a null from any of the six getters
                        // below raises NullPointerException, which surfaces as ProtocolException
                        // 320; only data is checked for null first.
                        result = new Hashtable();
                        result.put("group", record.getPoolGroup());
                        result.put("key", record.getKey());
                        result.put("description", record.getDescription());
                        result.put("filter1", record.getFilter1());
                        result.put("filter2", record.getFilter2());
                        result.put("filter3", record.getFilter3());
                        if (record.getDecodedData() != null) {
                            result.put("data", record.getDecodedData());
                        }
                    }
                }
            } catch (Exception exception) {
                throw new ProtocolException((short) 320, muid + "/" + sequence, exception, (byte) 2, new Long(this.muid));
            }
        }

        return result;
    }

    /**
     * The namespace parameter shadows the field and is passed to the database as given; with no
     * database an empty table is returned, not null.
     */
    public final Hashtable query(long muid, String sequence, String group, String namespace, String key, String description, int type1, int type2, int type3, int type4, int type5, int type6, int maxRecords) {
        try {
            Database ex = containerFactory.getDatabase();
            return ex == null ? new Hashtable() : ex.readRecord(muid, sequence, group, namespace, key, description, type1, type2, type3, type4, type5, type6, maxRecords);
        } catch (Exception exception) {
            throw new ProtocolException((short) 322, muid + "/" + sequence, exception, (byte) 3, new Long(this.muid));
        }
    }

    public final void startSession(long timeoutSeconds, byte[] logoutFunction) {
        // Starts a login session: the timeout in seconds is scaled to milliseconds, and
        // logoutFunction is the logout function that ManagerFactory.logout runs in this movelet.
        this.managers.startSession(namespace, timeoutSeconds * 1000L, logoutFunction, this.muid);
    }

    /**
     * Stores content under identifier, encrypted with a cipher built from the root movelet and the
     * device ID and stamped with the current date; null content removes the record instead. Any
     * failure, including the IllegalStateException below, becomes ProtocolException 311 whose
     * detail joins identifier and content, e.g. "total/42".
     */
    public final void put(String identifier, Object content, short contentType) {
        try {
            IndexStore ex = loadContainer();
            if (logger != null && ex == null) {
                throw new IllegalStateException("Container access not initialized!");
            }

            byte contentFormat = dataRoot.getFormat();
            byte[] deviceID = managers.getDeviceIdBytes();
            CipherBase cipher = managers.createCipher(dataRoot, deviceID);
            if (content != null) {
                ex.addRecord(new Variable(muid, identifier, content, codec, cipher, contentType, contentFormat, deviceID, appConfig.currentDate()));
            } else {
                ex.removeRecord(identifier);
            }
        } catch (Exception exception) {
            throw new ProtocolException((short) 311, identifier + "/" + content, exception, (byte) 2, new Long(this.muid));
        }
    }

    public final int count() {
        try {
            return containerFactory.size();
        } catch (Exception exception) {
            throw new ProtocolException((short) 314, containerFactory, exception, (byte) 3, new Long(muid));
        }
    }

    /**
     * Returns null when there is no container or no record.
     */
    public final Object get(String identifier) {
        try {
            Object e = null;
            IndexStore ex = loadContainer();
            if (ex != null) {
                Variable rec = ex.getRecord(identifier);
                if (rec != null) {
                    // The record's fields are decrypted with the codec first; its object is then
                    // decrypted with a cipher created from that record.
                    rec.decryptFields(codec);
                    e = rec.decryptObject(managers.createCipher(rec));
                }
            }

            return e;
        } catch (Exception exception) {
            throw new ProtocolException((short) 312, identifier, exception, (byte) 2, new Long(muid));
        }
    }

    /**
     * Created once by muid, falling back to findEntry when enabled, and cached even when no entry
     * was found, so later calls return the same accessor until close. Errors use code 331 with no
     * separate muid context.
     */
    public final VariableDataAccess getLocalVariableDataAccess() {
        try {
            if (localVariableDataAccess == null) {
                Session ex = containerFactory.getEntryById(muid);
                if (ex == null && fallback) {
                    ex = containerFactory.findEntry(muid);
                }
                localVariableDataAccess = new VariableDataAccess(ex, appConfig, codec, sharedFlag);
            }
            return localVariableDataAccess;
        } catch (Exception exception) {
            throw new ProtocolException((short) 331, muid, exception, (byte) 3);
        }
    }

    public final Hashtable listKeys(String filter) {
        try {
            IndexStore ex = loadContainer();
            if (ex == null) {
                return null;
            } else {
                String[] els = ex.listKeysFor(filter);
                int len = els.length;
                // Each kept key maps to itself, so the table works as a set.
                Hashtable keys = new Hashtable();

                for (int i = 0; i < len; ++i) {
                    String element = els[i];
                    // Keeps only keys that start with filter: for filter "ab", "abc" stays and
                    // "xab" is dropped; an empty filter keeps all, since indexOf("") is 0.
                    if (els[i].indexOf(filter) == 0) {
                        keys.put(element, element);
                    }
                }

                return keys;
            }
        } catch (Exception exception) {
            throw new ProtocolException((short) 313, filter, exception, (byte) 3, new Long(muid));
        }
    }

    /**
     * Looks up the entry by the movelet's name, then by key when fallback is set, and caches the
     * accessor until close.
     */
    public final VariableDataAccess getGlobalVariableDataAccess() {
        try {
            if (globalVariableDataAccess == null) {
                Session ex = containerFactory.getEntryByName(namespace);
                if (ex == null && fallback) {
                    ex = containerFactory.getEntryByKey(namespace);
                }
                globalVariableDataAccess = new VariableDataAccess(ex, appConfig, codec, sharedFlag);
            }
            return globalVariableDataAccess;
        } catch (Exception exception) {
            throw new ProtocolException((short) 330, namespace, exception, (byte) 3, new Long(muid));
        }
    }

    /**
     * The same mutable table is returned each time, so entries put by one caller are seen by the
     * next.
     */
    public final Hashtable getExtras() {
        return extras;
    }

    public final long getMuid() {
        return muid;
    }

    /**
     * Clears the contents of the open accessors but keeps them cached, unlike close.
     */
    public final void flush() {
        if (localVariableDataAccess != null) {
            localVariableDataAccess.clear();
        }

        if (globalVariableDataAccess != null) {
            globalVariableDataAccess.clear();
        }

    }

    /**
     * True only when the session started for this namespace is still valid and has time left; a
     * remaining time of 0 counts as expired.
     */
    public final boolean hasData() {
        return managers.isSessionValid(namespace) && managers.getSessionRemainingMillis() > 0L;
    }

    /**
     * Closes the global accessor before the local one; if the global close throws, the exception
     * leaves before the local accessor is closed, with the global field still set.
     */
    public final void close() {
        if (globalVariableDataAccess != null) {
            try {
                globalVariableDataAccess.close();
            } catch (Exception exception) {
                throw new ProtocolException((short) 337, this, exception, (byte) 3, new Long(muid));
            }

            globalVariableDataAccess = null;
        }

        if (localVariableDataAccess != null) {
            try {
                localVariableDataAccess.close();
            } catch (Exception exception) {
                throw new ProtocolException((short) 337, this, exception, (byte) 3, new Long(muid));
            }

            localVariableDataAccess = null;
        }

        // Dropping the container makes the next put, get or listKeys reopen it through
        // loadContainer.
        container = null;

    }

    @Override
    public final String toString() {
        return "MELDataAccessManager=[_globalVariableDataaccess=" + globalVariableDataAccess + ", _localVariableDataaccess=" + localVariableDataAccess + ", _muid=" + muid + ", _namespace=" + namespace + "]";
    }
}
