/*
 * Builds, entirely inside the constructor, the binary request body a client sends for one sync, so
 * the bytes are ready as soon as the object exists. buildPayload writes a fixed header of identity
 * and version fields, then an optional client-info block, then acknowledgement, resync, journal,
 * index, upload or variable sections chosen by sync type, each framed by an opening and a closing
 * marker byte, and ends with byte 255. A budget of 524288 bytes, reduced by each section's
 * reported size, decides whether later sections are written and whether isNeedsResync reports
 * true. The resync entries listed during the build are kept so that a later call to releasePending
 * can mark them acknowledged.
 */
package com.bridelin.movilizer.client.sync;

import com.bridelin.serial.Serializer;
import com.bridelin.util.StringUtils;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.StringResolver;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.dataaccess.DataaccessManager;
import com.bridelin.movilizer.client.core.CoreContext;
import com.bridelin.movilizer.client.core.store.Database;
import com.bridelin.movilizer.client.core.store.IndexStore;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.movilizer.client.core.store.Table;
import com.bridelin.movilizer.client.model.ErrorRecord;
import com.bridelin.movilizer.client.model.MasterdataAck;
import com.bridelin.movilizer.client.model.Reply;
import com.bridelin.movilizer.client.model.ReplySet;
import com.bridelin.movilizer.client.model.Variable;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.common.ProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Only pendingEntries and needsResync change after construction: the build sets both, and
 * releasePending clears pendingEntries.
 */
public final class SyncRequest {

    private final Logger log;
    private final ManagerFactory session;
    private final CoreContext clientContext;
    private final RecordStore dataStore;
    private final AppConfig config;
    /**
     * Comes from the record store and supplies the channels for the resync section; when it is
     * null that section is skipped and pendingEntries stays null.
     */
    private final Database resyncQueue;
    private final AppSettings identity;
    /**
     * Both ack collections are written as given: a null array leaves its section out, but an empty
     * array still writes an empty section, while deletedAcks needs at least one element.
     */
    private final long[] receivedAcks;
    private final Vector deletedAcks;
    private final SyncCallback callback;
    private final DataaccessManager dataManager;
    /**
     * Caches whether the config supplied a logger; every logging call checks this flag, so a null
     * logger turns off all SyncSnd output rather than failing.
     */
    private final boolean loggingEnabled;
    private final boolean fullSync;
    private final byte[] payload;
    /**
     * Sync type as written on the wire; it also selects which optional sections buildPayload adds.
     */
    private final byte syncType;
    private final long requestNumber;
    /**
     * Filled by writeResyncEntries during the build; only its first 255 elements were sent, and
     * releasePending acknowledges those and then sets it to null.
     */
    private MasterdataAck[] pendingEntries = null;
    /**
     * Set only when the size budget reaches zero or below, so that some data may not have fit into
     * this request.
     */
    private boolean needsResync = false;

    /**
     * All serialization happens here, so a failure while building shows up as a ProtocolException
     * thrown by the constructor.
     */
    public SyncRequest(AppConfig appConfig, ManagerFactory session, SyncCallback syncCallback,
            DataaccessManager dataaccessManager, byte typeOfSync, boolean fullSync, long requestId, Vector deletedAck, long[] receivedAck) {
        this.config = appConfig;
        this.log = appConfig.getLogger();
        this.loggingEnabled = this.log != null;
        this.session = session;
        this.identity = session.getSettings();
        this.clientContext = session.getSpiFactory();
        this.dataStore = this.clientContext.getRecordStore();
        this.resyncQueue = this.dataStore.getDatabase();
        this.fullSync = fullSync;
        // A full sync always uses type 33 whatever typeOfSync says; 33 is among the types that add
        // client info, journal records, index entries and uploads.
        this.syncType = fullSync ? (byte) 33 : typeOfSync;
        this.requestNumber = requestId;
        this.receivedAcks = receivedAck;
        this.deletedAcks = deletedAck;
        this.callback = syncCallback;
        this.dataManager = dataaccessManager;
        // Must stay last, because buildPayload reads every field assigned above.
        this.payload = buildPayload();
    }

    /**
     * Writes the received acks between markers 6 and 7 and returns an estimate of 16 bytes per ack
     * for the budget, not the bytes actually written; for 5 acks it returns 80.
     */
    private final int writeReceivedAcks(DataOutput output) {
        try {
            if (this.receivedAcks != null) {
                Serializer.writeUnsignedByte(6, output);
                Serializer.writeLongArray(this.receivedAcks, output);
                Serializer.writeUnsignedByte(7, output);
                return 16 * this.receivedAcks.length;
            }

            return 0;
        } catch (Exception exception) {
            throw new ProtocolException((short) 133, this, exception, (byte) 3);
        }
    }

    /**
     * Writes each record of each index as index name plus variable between markers 46 and 47,
     * counting one upload per record. size is the remaining budget; it is checked only after a
     * record is written, so the total can exceed it by one record before both loops stop. The
     * total counts only what Variable.writeTo reports, not markers or names.
     */
    private final int writeEntries(DataOutput output, int size) {
        try {
            int total = 0;
            String[] indexNames = this.dataStore.listIndexes();
            if (indexNames != null) {
                for (int i = 0; i < indexNames.length; ++i) {
                    String indexName = indexNames[i];
                    IndexStore index = this.dataStore.openIndex(indexName);

                    if (index != null) {
                        // A null key list skips the index and keeps it, while an empty one removes
                        // it below.
                        String[] recordKeys = index.listKeysFor(null);
                        if (recordKeys != null) {
                            for (int j = 0; j < recordKeys.length; ++j) {
                                Variable var = index.getRecord(recordKeys[j]);

                                if (var != null) {
                                    Serializer.writeUnsignedByte(46, output);
                                    Serializer.writeNonNullString(indexName, output);
                                    total += var.writeTo(output);
                                    Serializer.writeUnsignedByte(47, output);
                                    this.callback.countUpload();
                                }
                                if (total > size) {
                                    break;
                                }
                            }
                        }
                        // an index without keys is dropped
                        if (recordKeys != null && recordKeys.length <= 0) {
                            this.dataStore.removeIndex(indexName);
                        }
                    }
                    if (total > size) {
                        break;
                    }
                }
            }

            return total;
        } catch (Exception exception) {
            // Failures are wrapped with code 137, with the output stream as context.
            throw new ProtocolException((short) 137, output, exception, (byte) 3);
        }
    }

    /**
     * Writes the deleted acks between markers 40 and 41, only when at least one exists, and
     * returns the same 16-per-ack estimate; 3 acks give 48.
     */
    private final int writeDeletedAcks(DataOutput output) {
        try {
            if ((this.deletedAcks != null) && (this.deletedAcks.size() > 0)) {
                Serializer.writeUnsignedByte(40, output);
                Serializer.writeLongVector(this.deletedAcks, output);
                Serializer.writeUnsignedByte(41, output);
                return 16 * this.deletedAcks.size();
            }

            return 0;
        } catch (Exception exception) {
            throw new ProtocolException((short) 134, this, exception, (byte) 3);
        }
    }

    /**
     * Writes one upload command per store entry: marker 4, the reply set, each valid reply between
     * markers 32 and 33, then marker 5, counting one upload per entry. The budget check follows
     * each entry, so the total can exceed size by one entry.
     */
    private final int writeUploads(DataOutput output, int size) {
        try {
            int total = 0;
            Object[] entries = this.dataStore.listEntries();

            if (entries != null) {
                for (int i = entries.length, j = 0; j < i; ++j) {
                    Table table = this.dataStore.getTableFor(entries[j]);
                    // A new DataaccessManager per table; the finally below closes it whether or
                    // not writing succeeds.
                    DataaccessManager dam = new DataaccessManager(this.session, table);
                    ReplySet replySet = dam.findUploadSet();

                    try {
                        if (this.loggingEnabled) {
                            this.log.logMessage("SyncSnd",
                                    new StringBuffer().append("cmd=4(SCMD_UPLOAD); MUID=").append(replySet.getMuid()).append("; MCNT=").append(replySet.getMcnt()).append(";").toString());
                        }
                        Serializer.writeUnsignedByte(4 /* SCMD_UPLOAD */, output);
                        total += replySet.writeTo(output);

                        Reply[] replies = dam.resolveReplies();
                        for (int k = 0; k < replies.length; ++k) {
                            // Invalid replies are left out of the command but do not stop it.
                            if (replies[k].isValid()) {
                                Serializer.writeUnsignedByte(32, output);
                                total += replies[k].write(output);
                                Serializer.writeUnsignedByte(33, output);
                            }
                        }
                        Serializer.writeUnsignedByte(5, output);
                        this.callback.countUpload();
                    } catch (Exception exception) {
                        // The context string joins table, manager and reply set to show which
                        // entry failed.
                        throw new ProtocolException((short) 139, table + "/" + dam + "/" + replySet, exception, (byte) 3);
                    } finally {
                        dam.close();
                    }
                    if (total > size) {
                        break;
                    }
                }
            }
            return total;
        } catch (Exception exception) {
            throw new ProtocolException((short) 139, output, exception, (byte) 3);
        }
    }

    /**
     * Copies every journal record into the payload between markers 20 and 21, counting one upload
     * each, and returns the exact byte count including markers. Unlike the other writers it does
     * not throw: on failure it logs and appends a substitute record instead.
     */
    private final int writeRecords(DataOutput output) {
        int total = 0;
        try {
            ErrorRecord[] records = this.dataStore.getJournal().readAll();
            for (int k = records.length, l = 0; l < k; ++l) {
                ErrorRecord rec = records[l];

                // Each record goes to its own buffer first, so its exact length can be added to
                // total and a record that fails while serializing never reaches the output.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
                DataOutputStream data = new DataOutputStream(bytes);

                Serializer.writeUnsignedByte(20, data);
                rec.writeTo(data);
                Serializer.writeUnsignedByte(21, data);

                byte[] rawData = bytes.toByteArray();
                total += rawData.length;
                output.write(rawData);
                this.callback.countUpload();
            }
        } catch (Exception exception) {
            if (this.loggingEnabled) {
                this.log.logException("SyncSnd", exception);
            }

            // The substitute record carries code 135, severity 3 and the exception text; records
            // already copied stay in the output, and its bytes are not added to total.
            try {
                ErrorRecord rec = new ErrorRecord();
                rec.setTime(this.config.currentTime());
                rec.setExceptionClass(exception.toString());
                rec.setCode((short) 135);
                rec.setMessage(exception.getMessage());
                rec.setSeverity((byte) 3);
                Serializer.writeUnsignedByte(20, output);
                rec.writeTo(output);
                Serializer.writeUnsignedByte(21, output);
            } catch (Exception ex2) {
                if (this.loggingEnabled) {
                    this.log.logException("SyncSnd", exception);
                }
            }
        }
        return total;
    }

    /**
     * Writes the resync channel list between markers 66 and 67: a one-byte count, then id, name
     * and version for each channel. The return value is a budget estimate of 50 per entry, not the
     * bytes written.
     */
    private final int writeResyncEntries(DataOutput output) {
        int total = 0;
        try {
            if (this.resyncQueue != null) {
                this.pendingEntries = this.resyncQueue.listChannels(!this.fullSync);
                // The count is written as a single byte, so at most 255 channels are sent; with
                // 300 listed, 255 are written and the method returns 255 * 50 = 12750.
                total = Math.min(255, this.pendingEntries.length);

                // A full sync writes the section even with no channels, as a count of 0 between
                // the two markers.
                if ((total > 0) || this.fullSync) {
                    Serializer.writeUnsignedByte(66, output);
                    output.writeByte((byte) total);
                    for (int k = 0; k < total; ++k) {
                        MasterdataAck entry = this.pendingEntries[k];
                        output.writeLong(entry.getId());
                        Serializer.writeNonNullString(entry.getName(), output);
                        output.writeLong(entry.getVersion());
                    }
                    Serializer.writeUnsignedByte(67, output);
                }
                total *= 50;
            }
            return total;
        } catch (Exception exception) {
            throw new ProtocolException((short) 136, this, exception, (byte) 3);
        }
    }

    /**
     * Writes every pending variable between markers 50 and 51, counting one upload each. Variables
     * with a negative type are held back and written after all the others, keeping Hashtable
     * enumeration order within each group.
     */
    private final int writeHashtableRecords(DataOutput output) {
        try {
            Hashtable variables = this.dataManager.getPendingVariables();
            Enumeration keys = variables.keys();
            Vector pointers = new Vector();

            while (keys.hasMoreElements()) {
                Variable classVar = (Variable) variables.get(keys.nextElement());
                if (classVar.getVariableType() < 0) {
                    pointers.addElement(classVar);
                } else {
                    Serializer.writeUnsignedByte(50, output);
                    classVar.writeTo(output);
                    Serializer.writeUnsignedByte(51, output);
                    this.callback.countUpload();
                }
            }

            int k = 0;
            Variable classVar;
            for (int ptcnt = pointers.size(); k < ptcnt; ++k) {
                classVar = (Variable) pointers.elementAt(k);
                Serializer.writeUnsignedByte(50, output);
                classVar.writeTo(output);
                Serializer.writeUnsignedByte(51, output);
                this.callback.countUpload();
            }

        } catch (Exception exception) {
            throw new ProtocolException((short) 138, this.dataManager, exception, (byte) 3);
        }
        // Always returns 0, so these variables never reduce the size budget in buildPayload.
        return 0;
    }

    /**
     * Writes the header, then the sections for the sync type, and returns the buffered bytes. Any
     * exception escaping the inner steps is wrapped in a ProtocolException with code 130 and this
     * request as context.
     */
    private final byte[] buildPayload() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(8192);
            DataOutputStream output = new DataOutputStream(buffer);
            try {
                if (this.loggingEnabled) {
                    this.log.logMessage("SyncSnd", new StringBuffer().append("  version: ").append(Integer.toString(10)).toString());
                    this.log.logMessage("SyncSnd", new StringBuffer().append("   userID: ").append(Long.toString(this.identity.getUserId())).toString());
                    // the secret itself is never written to the log
                    this.log.logMessage("SyncSnd", new StringBuffer().append("   secret: ").append("********").toString());
                    this.log.logMessage("SyncSnd", new StringBuffer().append(" deviceID: ").append(Integer.toString(this.identity.getProfileId())).toString());
                    this.log.logMessage("SyncSnd", new StringBuffer().append("installID: ").append(Integer.toString(this.identity.getInstallId())).toString());
                    this.log.logMessage("SyncSnd", new StringBuffer().append(" syncType: ").append(Integer.toString(this.syncType)).append(this.fullSync ? "(intermediate)" : "").toString());
                }

                // Header order: marker 10, user id, secret, profile id, install id and protocol
                // version; readers depend on this exact sequence.
                Serializer.writeUnsignedByte(10, output);
                output.writeLong(this.identity.getUserId());
                output.writeLong(this.identity.getSecret());
                output.writeInt(this.identity.getProfileId());
                output.writeInt(this.identity.getInstallId());
                output.writeByte(this.config.getProtocolVersion());

                StringResolver stringManager = this.session.getValueSource();
                // The client version string combines the fixed core version with the resolved
                // Version and Build values, separated by slashes.
                Serializer.writeNullableString(new StringBuffer().append("2.0.4").append("/").append(stringManager.translate("Version", null)).append("/")
                        .append(stringManager.translate("Build", null)).toString(), output);
                Serializer.writeUnsignedByte(this.syncType, output);
                // Informational only: the runtime (OS release and API level), the environment
                // (architecture, device and model), then the operating system's name and version.
                Serializer.writeNullableString(this.clientContext.getDeviceId(), output);
                Serializer.writeNullableString(this.clientContext.getServerUrl(), output);
                Serializer.writeNullableString(System.getProperty("os.name"), output);
                Serializer.writeNullableString(System.getProperty("os.version"), output);

                // The client-info case has no break, so types 1, 2, 17, 18 and 33 write client
                // info and then run the default branch, which every type reaches.
                switch (this.syncType) {
                    case 1:
                    case 2:
                    case 17:
                    case 18:
                    case 33: {
                        try {
                            long freeMem;
                            long totalMem;
                            long currTime;

                            // With mock time the memory figures and the timestamp are all written
                            // as zero.
                            if (this.config.isMockTime()) {
                                freeMem = totalMem = currTime = 0L;
                            } else {
                                Runtime runtime = Runtime.getRuntime();
                                this.dataStore.rollback();
                                totalMem = runtime.totalMemory();
                                freeMem = runtime.freeMemory();
                                currTime = System.currentTimeMillis();
                                this.dataStore.rollback();
                                this.dataStore.getRecordCount();
                                this.dataStore.getFreeSpace();
                                this.dataStore.getVersion();
                            }

                            Serializer.writeUnsignedByte(12 /* SCMD_CLINFO */, output);
                            // Memory sizes are clamped to fit an int; 3000000000 bytes of total
                            // memory is sent as 2147483647.
                            output.writeInt((int) Math.min(totalMem, (long) Integer.MAX_VALUE));
                            output.writeInt((int) Math.min(freeMem, (long) Integer.MAX_VALUE));
                            // These three zero ints correspond to the STOT, SMIN and SMAX values
                            // shown as 0 in the log line below.
                            output.writeInt(0);
                            output.writeInt(0);
                            output.writeInt(0);
                            output.writeLong(currTime);
                            Serializer.writeUnsignedByte(13, output);

                            if (this.loggingEnabled) {
                                StringBuffer out = new StringBuffer(512);
                                out.append(new StringBuffer().append("cmd=12").append("(SCMD_CLINFO);").toString());
                                out.append(new StringBuffer().append(" MTOT=").append(totalMem).append(';').toString());
                                out.append(new StringBuffer().append(" MFRE=").append(freeMem).append(';').toString());
                                out.append(new StringBuffer().append(" STOT=0").append(';').toString());
                                out.append(new StringBuffer().append(" SMIN=0").append(';').toString());
                                out.append(new StringBuffer().append(" SMAX=0").append(';').toString());
                                out.append(new StringBuffer().append(" TIME=").append(currTime).append(';').toString());
                                out.append(new StringBuffer().append(" CORE=").append("2.0.4").append(';').toString());

                                this.log.logMessage("SyncSnd", out.toString());
                            }
                        } catch (Exception exception) {
                            throw new ProtocolException((short) 132, output, exception, (byte) 3);
                        }
                    }
                    default: {
                        // remaining size budget for the optional sections
                        int left = 524288 - writeDeletedAcks(output) - writeReceivedAcks(output) - writeResyncEntries(output);
                        // Only the client-info types add journal, index and upload sections, and
                        // only type 49 adds pending variables; other types stop after the acks and
                        // resync entries.
                        switch (this.syncType) {
                            case 1:
                            case 2:
                            case 17:
                            case 18:
                            case 33: {
                                left -= writeRecords(output);
                                // Journal records are always written, but index entries and
                                // uploads are added only while budget remains, and each receives
                                // the remaining amount as its limit.
                                if (left > 0) {
                                    left -= writeEntries(output, left);
                                }
                                if (left > 0) {
                                    left -= writeUploads(output, left);
                                }
                                break;
                            }
                            case 49: {
                                left -= writeHashtableRecords(output);
                            }
                        }

                        try {
                            // The request number is written between markers 42 and 43 only when it
                            // is non-zero.
                            if ((this.requestNumber != 0L)) {
                                Serializer.writeUnsignedByte(42, output);
                                output.writeLong(this.requestNumber);
                                Serializer.writeUnsignedByte(43, output);
                            }
                        } catch (Exception exception) {
                            throw new ProtocolException((short) 131, output, exception, (byte) 3);
                        }

                        // An exhausted budget, including one driven below zero by the last
                        // section, flags that another request is needed.
                        if (left <= 0) {
                            this.needsResync = true;
                        }
                        // Byte 255 ends the payload for every sync type.
                        Serializer.writeUnsignedByte(255, output);
                    }
                }
            } finally {
                output.close();
            }

            // Closing a ByteArrayOutputStream leaves its contents readable, so the bytes are taken
            // after the finally has run.
            return buffer.toByteArray();
        } catch (Exception exception) {
            throw new ProtocolException((short) 130, this, exception, (byte) 3);
        }
    }

    /**
     * Reflects only the budget check made while building, since nothing later changes it.
     */
    public final boolean isNeedsResync() {
        return this.needsResync;
    }

    /**
     * Returns the array built in the constructor itself, so every call hands out the same
     * instance.
     */
    public final byte[] getPayload() {
        return this.payload;
    }

    /**
     * Flushes the store, then marks as acknowledged in the resync queue every entry sent when the payload
     * was built. Clearing the array makes a second call do nothing. If no entries were ever
     * listed, only the flush happens.
     */
    public final void releasePending() {
        this.dataStore.flush();
        if (this.pendingEntries != null) {
            // The same cap of 255 as in writeResyncEntries limits acknowledgement to the channels
            // actually written into the payload.
            for (int i = 0, l = Math.min(255, this.pendingEntries.length); i < l; ++i) {
                MasterdataAck channel = this.pendingEntries[i];
                this.resyncQueue.updateAck(new MasterdataAck(channel, channel.getVersion(), false));
            }
            this.pendingEntries = null;
        }
    }

    @Override
    public final String toString() {
        // Used as context in the ProtocolExceptions this class throws; it prints the ack
        // collections but not the payload bytes or any identity values.
        return new StringBuffer().append("[datSPI=")
                .append(this.dataStore)
                .append(",datMan=")
                .append(this.dataManager)
                .append(",syncType=")
                .append(this.syncType)
                .append(",isFullSync=")
                .append(this.fullSync)
                .append(",req=")
                .append(this.requestNumber)
                .append(",delAck=")
                .append(StringUtils.vectorToString(this.deletedAcks))
                .append(",rcvAck=")
                .append(StringUtils.longArrayToString(this.receivedAcks))
                .append(",needsResync=")
                .append(this.needsResync)
                .append("]").toString();
    }
}
