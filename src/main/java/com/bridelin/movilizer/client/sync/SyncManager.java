/*
 * Runs one server sync at a time on a background thread. start() resets the counters, decides
 * whether a full sync is needed and launches run(). Each round of run() builds a SyncRequest from
 * pending ids and sends it over the stream channel. It passes the reply to a SyncReceiver and
 * saves the server and local id vectors in store records 11 and 14, repeating while either side
 * asks for more, for up to 1000 rounds or until a cancel. SyncRequest and SyncReceiver report back
 * through the SyncCallback counters and addWarning, and getStatusText renders the state, message
 * and counters. Afterwards cleanupLists drops the tables of lists that are gone; thread and
 * cancelRequests are volatile because other threads read them.
 */
package com.bridelin.movilizer.client.sync;

import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.list.ListManager;
import com.bridelin.movilizer.client.dataaccess.DataaccessManager;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.StringResolver;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.model.IndexedLabel;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.core.CoreContext;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.movilizer.client.core.store.Database;
import com.bridelin.movilizer.client.connection.StreamChannel;
import com.bridelin.util.ArrayUtils;

import java.io.DataInput;
import java.util.Vector;

/**
 * Manages entire server synchronization.
 */
public final class SyncManager implements SyncCallback, Runnable {

    /**
     * Value passed to start: 1 and 17 enable the login update in cleanupLists, and 49 selects the
     * longer timeout, skips the GUID check and triggers the listener calls in run.
     */
    private byte syncType;
    /**
     * Version passed to start; every request carries it, and for sync types other than 1 and 17 a
     * non-zero value is used to unpin movelets after the loop.
     */
    private long timestamp;
    /**
     * start zeroes all five counters; attemptCount is run's loop counter, and the others rise only
     * through the SyncCallback count methods and appear in the status text.
     */
    private int state, attemptCount, uploadCount, downloadCount, mergeCount, conflictCount;
    /**
     * Number of requestCancel calls since the last start; any positive value stops further rounds
     * and suppresses the login update.
     */
    private volatile int cancelRequests = 0;
    private final RecordStore store;
    private final ListManager listManager;
    private final AppSettings appSettings;
    private final StringResolver valueSource;
    private final ErrorListener errorLog;
    private final StreamChannel httpSPI;
    private final CoreContext httpFactory;
    private final String syncUrl;
    /**
     * Non-null while a sync thread exists; only the finally block of run clears it, and start and
     * isIdle both test it.
     */
    private volatile Thread thread;
    /**
     * When true, pending ids come from ds.decodeLongs(null) instead of localIds, and a successful
     * round zeroes record 15 and writes the GUID.
     */
    private boolean initialSync;
    private final Vector warnings = new Vector();
    /**
     * serverIds is stored as record 11 and localIds as record 14; both are loaded in the
     * constructor and rewritten after each reply, even a partial one.
     */
    private Vector serverIds, localIds;
    /**
     * Optional detail that getStatusText shows in parentheses in place of the counters.
     */
    private String message;
    private final AppConfig config;
    private final ManagerFactory services;
    private final StringMapper strings;
    private DataaccessManager listener;
    private final Logger logger;
    private final boolean debug;

    public SyncManager(ManagerFactory serviceManager) {
        this.config = serviceManager.getAppConfig();
        this.logger = config.getLogger();
        // True exactly when a logger is configured.
        this.debug = logger != null & true;
        this.store = serviceManager.getDataAccess();
        this.services = serviceManager;
        this.listManager = serviceManager.getListManager();
        this.appSettings = serviceManager.getSettings();
        this.valueSource = serviceManager.getValueSource();
        this.errorLog = serviceManager.getErrorListener();
        this.httpFactory = serviceManager.getSpiFactory();
        this.strings = serviceManager.getStringMapper();
        this.httpSPI = httpFactory.getSettings();
        // Looked up once; each request appends "?u=" and the current user id.
        this.syncUrl = valueSource.translate("SyncURL", null);
        // If a load fails, the error is reported and an empty vector is used, so the sync starts
        // with no known ids instead of failing.
        try {
            serverIds = store.getVector(11);
        } catch (ProtocolException pe) {
            services.getErrorListener().onError(pe);
            serverIds = new Vector();
        }
        try {
            localIds = store.getVector(14);
        } catch (ProtocolException pe) {
            services.getErrorListener().onError(pe);
            localIds = new Vector();
        }
    }

    /**
     * Errors go to the error listener and are never thrown, so callers keep their own control flow
     * after a failure state.
     */
    private void setState(int newState, ProtocolException error, String statusMessage) {
        this.state = newState;
        this.message = statusMessage;
        if (error != null) {
            errorLog.onError(error);
        }
    }

    /**
     * Verifies for changes in GUID. If no changes are detected, nothing is
     * done. If changes are detected and the "create" flag is specified, the
     * new GUID is written to the index table.
     *
     * @param create whether a changed GUID is to be written
     * @return true if the GUID has been modified, false if not
     */
    private boolean ensureSyncMarker(boolean create) {

        // The GUID is the profile id, "|" and the install id, kept as the label of index 1; for
        // example profile "p7" and install "a1" give "p7|a1". Without a database the result is
        // false.
        RecordStore ds = store;
        boolean changed = false;

        Database db = ds.getDatabase();
        if (db != null) {

            IndexedLabel index = db.getIndexAt(1);
            String guid = appSettings.getProfileId() + "|" + appSettings.getInstallId();

            /**
             * No stored id, or a different one
             */
            if (index == null || !guid.equals(index.getLabel())) {

                changed = true;

                // In check-only mode a difference is reported and nothing is written; run uses
                // this before the first round to force a full sync.
                if (!create) {
                    return true;
                }

                /**
                 * Create guid initially, or recreate it
                 */
                IndexedLabel newIndex = new IndexedLabel(1, guid);

                // An absent index is saved as new and a differing one is updated in place, so
                // index 1 exists at most once.
                if (index == null) {
                    db.saveIndex(newIndex);
                } else {
                    db.updateIndex(newIndex);
                }
            }
        }
        return changed;
    }

    /**
     * Removes the tables of lists that no longer exist and releases the
     * lists used during sync.
     *
     * @param lastLoginCheck whether the last login time is to be updated
     */
    private void cleanupLists(boolean lastLoginCheck) {
        // Any failure here, including the one thrown for a null list entry, is wrapped as
        // ProtocolException 76 and raised to run, which turns it into state 798.
        try {
            //Reload list index
            RecordStore ds = store;
            Movelet[] ma;
            // The store is opened for the whole cleanup and closed in the finally block, even when
            // deleting tables fails.
            ds.open();
            try {
                ma = listManager.getAllMovelets();

                // Collect the names of all active lists
                Vector activeMlts = new Vector();

                // Duplicate list names are added once; a null entry throws only when a logger is
                // configured and is otherwise skipped.
                for (int i = 0, mx = ma.length; i < mx; i++) {
                    final Movelet m = ma[i];
                    if (m == null) {
                        if (logger != null) {
                            throw new NullPointerException("SyncManager: _listManager.reload() returned null element: " + i);
                        }
                    } else {
                        String listName = m.getName();
                        if (!activeMlts.contains(listName)) {
                            activeMlts.addElement(listName);
                        }
                    }
                }

                // Delete the tables of lists that are no longer active
                final String[] keys = ds.listTables();

                // Each table whose name is not an active list name is removed; for example tables
                // "A" and "B" with only list "A" active remove "B".
                for (int i = 0, kx = keys.length; i < kx; i++) {
                    String key;
                    if (!activeMlts.contains(key = keys[i])) {
                        ds.removeEntry(key);
                    }
                }
                // For types 1 and 17 the login time is updated and pending entries are cleared
                // only if no cancel was requested; other types instead unpin movelets by
                // timestamp.
                if (syncType == 1 || syncType == 17) {
                    if (cancelRequests <= 0) {
                        if (lastLoginCheck) {
                            appSettings.updateLastLogin();
                        }
                        listManager.clearPending();
                    }
                } else if (this.timestamp != 0) {
                    listManager.unpinMovelet(this.timestamp);
                }
            } finally {
                ds.close();
            }
        } catch (Exception e) {
            throw new ProtocolException((short) 76, this, e, (byte) 3);
        }
    }

    /**
     * The first call only raises the count; the second also calls connect on the channel, and
     * later calls just count.
     */
    public final synchronized void requestCancel() {
        if (cancelRequests == 1) {
            httpSPI.connect();
        }
        cancelRequests++;
    }

    /**
     * SyncCallback implementation...
     */
    @Override
    public final void addWarning(String warning) {
        // Equal warnings are stored once, so "sync-done-warn" depends only on whether any warning
        // arrived.
        if (!warnings.contains(warning)) {
            warnings.addElement(warning);
        }
    }

    /**
     * Returns false and changes nothing while an earlier sync thread is alive; any failure while
     * preparing is raised as ProtocolException 72.
     */
    public final boolean start(byte syncType, long version, DataaccessManager clientListener) {
        try {
            boolean start = false;
            // Make sure the thread is dead...
            if (thread == null || !thread.isAlive()) {
                // Initialize status values...
                attemptCount = uploadCount = downloadCount = mergeCount = conflictCount = 0;
                this.timestamp = version;
                this.syncType = syncType;
                this.cancelRequests = 0;
                this.listener = clientListener;

                // Prepare...
                warnings.removeAllElements();

                // Full sync if there is no user id yet or one has been requested
                RecordStore ds = store;
                ds.open();
                try {
                    // A full sync is chosen when no user id is set (0) or ds.getLong(15, 1L) is
                    // positive; a successful initial round later writes 0 to record 15.
                    initialSync = this.appSettings.getUserId() == 0 || ds.getLong(15, 1L) > 0;
                } finally {
                    ds.close();
                }

                // State 2 is set before the thread starts, so the status reads as starting
                // immediately.
                setState(2, null, null);

                // Start the thread...
                thread = new Thread(this);
                thread.start();
                if (debug) {
                    logger.logMessage("SyncManager", " syncStart");
                }
                start = true;
            }
            return start;
        } catch (Exception e) {
            throw new ProtocolException((short) 72, this, e, (byte) 3);
        }
    }

    /**
     * True only after a thread has finished or none was started; run clears the field in its
     * finally block.
     */
    public final boolean isIdle() {
        return thread == null;
    }

    /**
     * Auxiliary method. Returns the current sync state.
     */
    public final int getState() {
        return state;
    }

    /**
     * Auxiliary method. Returns the warning vector. Can be used by a callback
     * to get the last warnings.
     */
    public final Vector getWarnings() {
        return warnings;
    }

    /**
     * Auxiliary method. Returns the current conflict count
     */
    public final int getConflictCount() {
        return conflictCount;
    }

    /**
     * Auxiliary method. Updates the upload count
     */
    @Override
    public final void countUpload() {
        uploadCount++;
    }

    @Override
    public final void countDownload() {
        downloadCount++;
    }

    @Override
    public final void countMerge() {
        mergeCount++;
    }

    @Override
    public final void countConflict() {
        conflictCount++;
    }

    /**
     * Builds the state label followed by a parenthesised detail. Example: state 5 with no message,
     * one attempt, 3 uploads, 0 downloads and 1 merge gives the downloading text and " (S=1, U=3,
     * D=0, M=1)".
     */
    public final String getStatusText() {
        StringBuffer sbuf = new StringBuffer(128);

        switch (state) {
            case 0: {
                sbuf.append(strings.localize("sync-waiting"));
                break;
            }
            // State 1 falls through and shows the same text as state 2.
            case 1: {
            }
            case 2: {
                sbuf.append(strings.localize("sync-starting"));
                break;
            }
            case 3: {
                sbuf.append(strings.localize("sync-uploading"));
                break;
            }
            case 4: {
                sbuf.append(strings.localize("sync-connecting"));
                break;
            }
            case 5: {
                sbuf.append(strings.localize("sync-downloading"));
                break;
            }

            case 800: {
                sbuf.append(strings.localize("sync-notconnect"));
                break;
            }
            case 799: {
                sbuf.append(strings.localize("sync-httperror"));
                break;
            }
            case 276: {
                sbuf.append(strings.localize("sync-canceling"));
                break;
            }
            // State 266 is set after a reply was processed without a cancel.
            case 266: {
                if (warnings.size() > 0) {
                    sbuf.append(strings.localize("sync-done-warn"));
                } else {
                    sbuf.append(strings.localize("sync-successful"));
                }
                break;
            }
            // Every other state, including 798 and 801 set by run, shows the failure text.
            default: {
                sbuf.append(strings.localize("sync-syncfailure"));
                break;
            }
        }

        sbuf.append(" (");

        // A pending cancel outranks both the message and the counters.
        if (cancelRequests > 0) {
            sbuf.append(strings.localize("sync-canceling")).append(" ").append(cancelRequests);
        } else {
            if (message != null) {
                sbuf.append(message);
            } else {
                sbuf.append("S=").append(attemptCount).append(", U=").append(uploadCount).append(", D=").append(downloadCount).append(", M=").append(mergeCount);
            }
        }
        sbuf.append(")");

        return sbuf.toString();
    }

    // Thread's main method
    @Override
    public final void run() {

        try {
            // Sleep before trying for sync...
            Thread.sleep(50);
            boolean lastLoginCheck = true;
            int timeout;
            // Type 49 gets three minutes per request and skips the GUID check; all other types get
            // 90 seconds and force a full sync if the GUID changed.
            if (this.syncType == 49) {
                timeout = 3 * 60000;
            } else {
                // If guid change, send full sync
                if (ensureSyncMarker(false)) {
                    initialSync = true;
                }
                timeout = 90000;
            }

            // At most 1000 rounds; each starts only while no cancel is pending and opens the store
            // for its whole duration.
            for (attemptCount = 1; attemptCount < 1001 && cancelRequests <= 0; attemptCount++) {
                // Prepare sync request
                RecordStore ds = store;
                ds.open();
                try {
                    SyncRequest request;
                    boolean hasMore;
                    try {
                        long[] pending;

                        // Initialize known pending inserts
                        if (initialSync) {
                            pending = ds.decodeLongs(null);
                        } else {
                            Vector ids = this.localIds;
                            int size = ids.size();
                            pending = new long[size];
                            for (int i = 0; i < size; i++) {
                                pending[i] = ((Long) ids.elementAt(i)).longValue();
                            }
                        }
                        request = new SyncRequest(config, services, this, listener, syncType, initialSync, timestamp, serverIds, pending);
                        hasMore = request.isNeedsResync();
                    } catch (Exception e) {
                        // If the request cannot be built, the loop stops with state 801 and the
                        // attempt number as message, and the login time is left unchanged.
                        setState(801, new ProtocolException((short) 130, "", e), "" + attemptCount);
                        lastLoginCheck = false;
                        break;
                    }

                    try {
                        // Prepare HTTP request...
                        setState(4, null, null);
                        appSettings.getCustomOptions();
                        // A result of 0 means a reply to read, 2 leads to state 800 and 3 to state
                        // 799; any other result throws ProtocolException 74.
                        switch (httpSPI.sendTo(syncUrl + "?u=" + appSettings.getUserId(), request.getPayload(), timeout, appSettings.getProxy())) {
                            case 0: {
                                setState(5, null, null);
                                DataInput in = httpSPI.getInput();
                                SyncReceiver receiver = new SyncReceiver(config, services, this, this.listener);

                                // If the header is rejected, the request releases its pending
                                // entries before the commands are still read.
                                if (!receiver.processHeader(in)) {
                                    request.releasePending();
                                }

                                // On a failure mid-stream, the ids received so far are merged into
                                // the stored vectors and saved before rethrowing, so the next sync
                                // still knows them.
                                try {
                                    receiver.processCommands(in);
                                } catch (Throwable t) {
                                    // Keep what has been received so far
                                    ArrayUtils.merge(receiver.getReceived(), localIds);
                                    ArrayUtils.merge(receiver.getDeleted(), serverIds);
                                    ds.putVector(11, serverIds);
                                    ds.putVector(14, localIds);
                                    throw t;
                                }
                                // After a complete reply, the receiver's lists replace the vectors
                                // outright instead of being merged.
                                localIds = receiver.getReceived();
                                serverIds = receiver.getDeleted();
                                ds.putVector(11, serverIds);
                                ds.putVector(14, localIds);
                                if (!hasMore && !receiver.getNeedsResync()) {
                                    receiver.getNeedsFullSync();
                                }

                                try {
                                    //update sync GUID
                                    //full sync should be cleared by now...
                                    if (listener != null && this.syncType == 49) {
                                        listener.clearVariables();
                                    }
                                    // After a successful initial round, record 15 is zeroed and
                                    // the GUID written, so the next start can choose an
                                    // incremental sync.
                                    if (initialSync) {
                                        if (ds.getLong(15, 1L) > 0) {
                                            ds.putLong(15, 0L);
                                        }
                                        ensureSyncMarker(true);
                                    }
                                } catch (Exception ex) {
                                    throw new ProtocolException((short) 75, this, ex, (byte) 3);
                                }
                                if (cancelRequests <= 0) {
                                    setState(266, null, null);
                                } else {
                                    setState(276, null, null);
                                    lastLoginCheck = false;
                                }
                                // A full-sync request repeats the round as initial and a resync or
                                // more data repeats it as incremental; continue skips the break
                                // below, but both finally blocks still run.
                                if (receiver.getNeedsFullSync()) {
                                    // Request a full sync in the next round
                                    initialSync = true;
                                    continue;
                                } else if (hasMore || receiver.getNeedsResync()) {
                                    // More to exchange, sync again
                                    initialSync = false;
                                    continue;
                                }
                                break;
                            }
                            case 2: {
                                if (listener != null && this.syncType == 49) {
                                    listener.markClean();
                                }
                                // The channel status becomes the message shown after the
                                // "sync-notconnect" text.
                                setState(800, null, httpSPI.getStatus());
                                lastLoginCheck = false;
                                break;
                            }
                            case 3: {
                                if (listener != null && this.syncType == 49) {
                                    listener.markClean();
                                }
                                setState(799, null, httpSPI.getStatus());
                                lastLoginCheck = false;
                                break;
                            }
                            default: {
                                if (listener != null && this.syncType == 49) {
                                    listener.markClean();
                                }
                                // This throw is caught by the outer catch of run, giving state 798
                                // and skipping cleanupLists.
                                throw new ProtocolException((short) 74, httpSPI.getStatus(), (byte) 3);
                            }
                        }
                        // Cases 2 and 3 and a finished reply end the loop here.
                        break;
                    } finally {
                        // The channel is closed after every round, whatever the outcome, before
                        // the store is closed.
                        try {
                            httpSPI.close();
                        } catch (Exception e) {
                            // Failures on close are ignored
                        }
                    }
                } finally {
                    ds.close();
                }
            }

            // Unpin entries that were pinned during processing
            cleanupLists(lastLoginCheck);
        } catch (Throwable e) {
            // Any throwable ends the sync in state 798; the finally block then clears thread so
            // isIdle turns true and start can run again.
            setState(798, new ProtocolException((short) 73, this, e, (byte) 3), null);
        } finally {
            // Thread stops...
            thread = null;
        }
    }

    @Override
    public final String toString() {
        return "SyncManager=[datSPI=" + store + "; err=" + errorLog + "; prop=" + valueSource + "; httpSPI=" + httpSPI + "]";
    }
}
