/*
 * Parses one server sync response from a DataInput and applies each command to the local record
 * store, masterdata database, settings and callbacks. processHeader must run first on the stream:
 * it checks a magic short, records the resync flag and may begin a datastore transaction.
 * processCommands then reads command bytes until 255, and each case consumes its own payload plus
 * a trailer byte equal to its code plus one. Movelet commands stream their blocks through
 * _processMoveletCommands, and a failed movelet is rolled back by deleting its record. Uids of
 * received and deleted movelets and two flags build up during processing and are read back through
 * the getters.
 */
package com.bridelin.movilizer.client.sync;

import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.cache.MainMenuRunner;
import com.bridelin.movilizer.client.dataaccess.DataaccessManager;
import com.bridelin.movilizer.client.list.ListManager;
import com.bridelin.movilizer.client.core.CoreContext;
import com.bridelin.movilizer.client.core.store.Channel;
import com.bridelin.movilizer.client.core.store.Database;
import com.bridelin.movilizer.client.core.store.IndexStore;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.movilizer.client.core.store.Table;
import com.bridelin.movilizer.client.model.MasterdataAck;
import com.bridelin.movilizer.client.model.MasterdataEntry;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.model.Question;
import com.bridelin.movilizer.client.model.Variable;
import com.bridelin.serial.Serializer;
import com.bridelin.util.ArrayUtils;

import java.io.DataInput;
import java.util.Vector;

/**
 * One instance serves one response: the two lists are only appended to and the two flags are only
 * ever set to true, so a new sync needs a new receiver.
 */
public final class SyncReceiver {
    private final Logger logger;
    /**
     * True whenever a logger exists; it guards the debug calls so their message strings are only
     * built when they can be logged.
     */
    private final boolean debugLogging;
    private final ManagerFactory context;
    /**
     * The CoreContext from getSpiFactory supplies the crypto used to decode movelet bodies and the
     * record store below.
     */
    private final CoreContext storage;
    /**
     * Record store shared by every command: movelet channels, reply sets, the masterdata database
     * and the container indexes all come from it.
     */
    private final RecordStore dataAccess;
    private final ListManager queue;
    private final AppSettings hostAssigner;
    private final SyncCallback listener;
    private final DataaccessManager onlineHandler;
    /**
     * Long uids of movelets fully removed by command 10; a delete skipped because the movelet is
     * open or records remain is not added.
     */
    private final Vector deleted = new Vector();

    /**
     * Long uids of movelets stored by command 8 (only when not running) or extended by command 36.
     */
    private final Vector received = new Vector();

    /**
     * Set from header flag bit value 2 and read by callers through getNeedsResync.
     */
    private boolean needsResync = false;

    /**
     * Set by command 44 once its trailer byte has been checked.
     */
    private boolean needsFullSync = false;

    /**
     * Looks up every collaborator once; config.getLogger() may return null, which turns off both
     * debug and failure logging.
     */
    public SyncReceiver(final AppConfig config, final ManagerFactory context, final SyncCallback listener, final DataaccessManager onlineHandler) {
        this.logger = config.getLogger();
        this.debugLogging = this.logger != null;
        this.context = context;
        this.storage = context.getSpiFactory();
        this.dataAccess = storage.getRecordStore();
        this.queue = context.getListManager();
        this.hostAssigner = context.getSettings();
        this.listener = listener;
        this.onlineHandler = onlineHandler;
    }

    /**
     * Builds the code-70 error for an unexpected command byte. The text is "was/canBe", so
     * unexpectedCommand(7, 58) gives "7/58".
     */
    private static ProtocolException unexpectedCommand(final int was, final int canBe) {
        return new ProtocolException((short) 70, was + "/" + canBe, (byte) 4);
    }

    /**
     * Removes the movelet's record only when a channel exists for its uid; failures are logged and
     * swallowed so the calling delete or download carries on.
     */
    private void _deleteMoveletData(final long moveletUid) {
        try {
            final Channel moveletDataaccess = dataAccess.getChannel(moveletUid);
            if (moveletDataaccess != null) {
                dataAccess.deleteRecord(moveletUid);
            }
        } catch (final Exception e) {
            if (logger != null) {
                logger.logMessage("SyncRcv", "_processMovelet(" + moveletUid + ") failed: _dataAcces= " + dataAccess + ", e= " + e);
                logger.logException("SyncRcv", e);
            }
        }
    }

    /**
     * Runs downloaded bytecode for a movelet through a MainMenuRunner built with the movelet's
     * cipher; when data has no content nothing happens. errorType is 356 for a new movelet's
     * params and 357 for the body run before a delete.
     */
    private void _processDownload(final Movelet movelet, final byte[] data, final short errorType) {
        if (ArrayUtils.isNotEmpty(data)) {
            movelet.decodeBody(storage.getCrypto());
            final CipherBase cipher = this.context.createCipher(movelet);
            if (cipher != null) {
                final MainMenuRunner formspec = new MainMenuRunner(this.context, cipher, movelet, true);
                try {
                    // A failure inside the script is handed to the error listener instead of being
                    // thrown, so one faulty script does not abort the remaining commands.
                    formspec.runBytecode(data);
                } catch (final Exception e) {
                    this.context.getErrorListener().onError(new ProtocolException(errorType, movelet, e, (byte) 2, new Long(movelet.getMuid())));
                } finally {
                    // Released in finally so the runner is freed both after success and after a
                    // reported failure.
                    formspec.release();
                }
            } else {
                // The warning is added before throwing so the user sees the missing password even
                // though code 267 aborts this command.
                this.reportMissingPassword("Movelet-SyncDownload: " + movelet.getMuid());
                throw new ProtocolException((short) 267, "SyncDownload:" + movelet, (byte) 3);
            }
        }
    }

    /**
     * Reads movelet blocks until the closing byte openCommand + 1, so 9 ends command 8 and 37 ends
     * command 36. Each block is command 22, a Question, then byte 23. bufferBlocks picks sendBlock
     * over writeBlock, and a null channel means blocks are still parsed but dropped, keeping the
     * stream aligned.
     */
    private final void _processMoveletCommands(final DataInput dataInput, final Channel moveletBlocks, final boolean bufferBlocks, final int openCommand, final long moveletUid) {
        int command;

        while ((command = Serializer.readUnsignedByte(dataInput)) != (openCommand + 1)) {
            try {
                switch (command) {
                // Moveletblock
                    case 22: {
                        final Question question = new Question(dataInput);
                        try {
                            int blockCommand;
                            // 23 is the trailer of block command 22; any other byte fails with
                            // text such as "24/22".
                            if ((blockCommand = Serializer.readUnsignedByte(dataInput)) == 23) {
                                // The channel is null while the movelet is running; the Question
                                // has already been read, so skipping the write keeps the stream
                                // position correct.
                                if (moveletBlocks != null) {
                                    if (bufferBlocks)
                                        moveletBlocks.sendBlock(question);
                                    else
                                        moveletBlocks.writeBlock(question);
                                }
                            } else {
                                throw unexpectedCommand(blockCommand, 22);
                            }
                        } catch (final Exception e) {
                            // Wraps a block failure with the Question and the movelet uid so the
                            // error shows which block broke.
                            throw new ProtocolException((short) 106, question, e, (byte) 3, new Long(moveletUid));
                        }
                        break;
                    }

                    default:
                        // Only block command 22 or the closing byte may appear here; for command 8
                        // a stray 7 gives "7/8".
                        throw unexpectedCommand(command, openCommand);
                }

            } catch (final Exception er) {
                // Every failure in the loop is wrapped once more with the command byte that was
                // being handled.
                throw new ProtocolException((short) 105, command, er, (byte) 3, new Long(moveletUid));
            }
        }
    }

    /**
     * The warning is the localized text followed by the origin in parentheses, so a masterdata
     * case ends in " (Masterdata: 5/grp)" for pool 5 and group "grp".
     */
    private void reportMissingPassword(final String origin) {
        this.listener.addWarning(this.context.getStringMapper().localize("missing-password") + " (" + origin + ")");
    }

    /**
     * Trailer rule shared by most commands: the byte after a payload must be prevCmd + 1, so after
     * 60 only 61 passes and a 62 fails with text "62/60".
     */
    private static void _checkSequence(final int was, final int prevCmd) {
        if (was != (prevCmd + 1))
            throw new ProtocolException((short) 71, was + "/" + prevCmd, (byte) 4);
    }

    /**
     * Looks up the table stored under the movelet uid and, when its schema's getMcnt value is zero
     * or more, deletes the record at that position; a negative value or a missing table leaves
     * everything as is. Failures are logged and swallowed.
     */
    private void _deleteOldReplySet(final long moveletUid) {
        try {
            final Table replySet = dataAccess.getTableById(moveletUid);
            if (replySet != null) {
                final short movelet_limit = replySet.getSchema().getMcnt();
                if (movelet_limit >= 0)
                    dataAccess.deleteRecordAt(moveletUid, movelet_limit);
            }
        } catch (final Exception e) {
            if (logger != null) {
                logger.logMessage("SyncRcv", "_deleteOldReplySet(" + moveletUid + ") failed:  _dataAcces= " + dataAccess + ", e= " + e);
                logger.logException("SyncRcv", e);
            }
        }
    }

    /**
     * Deletes the movelet's record after a failed command 8 or 36 so a partly written movelet is
     * not left behind; a failure here is only logged, since the original error is thrown next.
     */
    private void _rollbackMovelet(final long moveletUid) {

        try {
            dataAccess.deleteRecord(moveletUid);
        } catch (final Exception e) {
            if (logger != null)
                logger.logMessage("SyncRcv", "_processMovelet() rollback failed for: uid= " + moveletUid + ", _dataAccesSPI= " + dataAccess);
        }
    }

    /**
     * Handles command 58: reads pool id, pool group and timestamp, then subcommands until 59,
     * where 60 saves an entry, 62 acts on one key and 64 on the whole group. When the store has no
     * database every byte is still read so the stream stays aligned, but nothing is saved and no
     * ack is written.
     */
    private final void _processMasterdata(final DataInput dataInput) {

        final Database containerStore = dataAccess.getDatabase();
        try {
            final long poolId = dataInput.readLong();
            final String poolGroup = Serializer.readNonNullString(dataInput);
            final long timestamp = dataInput.readLong();
            try {
                int command;

                if (this.debugLogging)
                    logger.logMessage("SyncRcv", "cmd=58(MASTERDATA_DOWNLOAD); poolId=" + poolId + ", poolGroup=" + poolGroup + ", lastTimestamp=" + timestamp + ";");

                // 59 closes the masterdata download
                while ((command = Serializer.readUnsignedByte(dataInput)) != 59) {
                    try {
                        switch (command) {
                            case 60: {
                                final String key = Serializer.readNonNullString(dataInput);
                                final byte[] filter1 = Serializer.readBytes(dataInput);
                                final byte[] filter2 = Serializer.readBytes(dataInput);
                                final byte[] filter3 = Serializer.readBytes(dataInput);
                                final byte[] description = Serializer.readBytes(dataInput);
                                // The fields must be read in exactly this order to match the
                                // stream layout; data is read with readIntBytes while the other
                                // byte fields use readBytes.
                                byte encryptionAlgorithm = dataInput.readByte();
                                final byte[] iv = Serializer.readBytes(dataInput);
                                final byte[] encryptionHmac = Serializer.readBytes(dataInput);
                                final byte[] data = Serializer.readIntBytes(dataInput);
                                // The trailer 61 is checked before anything is stored, so a
                                // malformed entry never reaches the database.
                                _checkSequence(Serializer.readUnsignedByte(dataInput), 60);
                                if (this.debugLogging)
                                    logger.logMessage("SyncRcv", "cmd=60(MASTERDATA_DOWNLOAD_UPDATE); key=" + key + ", data=" + data.length + ";");

                                if (containerStore != null) {
                                    // listener.countMerge() is called before each masterdata change
                                    // is applied, in all three commands.
                                    listener.countMerge();
                                    // The filter and description slots start as null and are
                                    // filled in below once the cipher exists to decrypt them.
                                    final MasterdataEntry entry = new MasterdataEntry(poolId, poolGroup, key, null, null, null, null, encryptionAlgorithm, iv, encryptionHmac, data);
                                    final CipherBase cipher = this.context.createCipher(entry);
                                    if (cipher != null) {
                                        // Each of the four fields is decrypted with the entry's iv
                                        // plus one extra byte, 1 to 4, so the four fields never
                                        // share the same input: filter2 uses the iv followed by
                                        // byte 2, and the description uses the iv followed by byte
                                        // 4.
                                        entry.setFilters(cipher.transformToText(filter1, ArrayUtils.appendByte(iv, (byte) 1)), cipher.transformToText(filter2, ArrayUtils.appendByte(iv, (byte) 2)), cipher.transformToText(filter3, ArrayUtils.appendByte(iv, (byte) 3)), cipher.transformToText(description, ArrayUtils.appendByte(iv, (byte) 4)));
                                        containerStore.saveEntry(entry);
                                    } else {
                                        this.reportMissingPassword("Masterdata: " + poolId + "/" + poolGroup);
                                        // Without a cipher the whole masterdata download fails
                                        // after the warning, so no ack is written for this pool
                                        // and group.
                                        throw new ProtocolException((short) 323, "Masterdata:" + entry, (byte) 3);
                                    }
                                }
                            }
                                break;
                            case 62: {
                                final String key = Serializer.readNonNullString(dataInput);
                                // Command 62 carries only the key; its trailer must be 63.
                                _checkSequence(Serializer.readUnsignedByte(dataInput), 62);
                                if (this.debugLogging)
                                    logger.logMessage("SyncRcv", "cmd=62(MASTERDATA_DOWNLOAD_DELETE_KEY); key=" + key + ";");

                                if (containerStore != null) {
                                    listener.countMerge();
                                    // The change applies to the single key within the current pool
                                    // id and group read at the start of the download.
                                    containerStore.updateRecord(poolId, poolGroup, key);
                                }
                            }
                                break;
                            case 64: {
                                // Command 64 has no payload; the next byte must be its trailer 65.
                                _checkSequence(Serializer.readUnsignedByte(dataInput), 64);
                                if (this.debugLogging)
                                    logger.logMessage("SyncRcv", "cmd=64(MASTERDATA_DOWNLOAD_DELETE_GRP);");

                                if (containerStore != null) {
                                    listener.countMerge();
                                    containerStore.deleteRow(poolId, poolGroup);
                                }
                            }
                                break;
                            default:
                                // Any other subcommand is fatal; its text pairs the byte with 58,
                                // for example "61/58".
                                throw unexpectedCommand(command, 58);
                        }
                    } catch (final Exception e) {
                        // Wraps any subcommand failure with the subcommand byte, which the two
                        // outer handlers wrap again.
                        throw new ProtocolException((short) 109, command, e, (byte) 3);
                    }
                }

                // Reached only when the loop ended on 59 without errors, so an aborted download
                // leaves the earlier ack and its timestamp unchanged.
                if (containerStore != null) {
                    // The ack is created on the first download of a pool id and group, and updated
                    // afterwards. Both cases carry timestamp.
                    final MasterdataAck ack = containerStore.getChannelByName(poolId, poolGroup);
                    if (ack == null) {
                        containerStore.saveAck(new MasterdataAck(poolId, poolGroup, timestamp, true));
                    } else {
                        containerStore.updateAck(new MasterdataAck(ack, timestamp, true));
                    }
                }
            } catch (final Exception e) {
                // Failures after the three header fields carry "poolId/poolGroup/timestamp" as
                // context, for example "5/grp/1000".
                throw new ProtocolException((short) 109, poolId + "/" + poolGroup + "/" + timestamp, e, (byte) 3);
            }
        } catch (final Exception e) {
            // The outermost wrapper also covers failures in reading the three header fields and
            // names the database as context.
            throw new ProtocolException((short) 109, containerStore, e, (byte) 3);
        }
    }

    /**
     * Returns the live Vector rather than a copy, so callers see and can change the receiver's
     * list.
     */
    public final Vector getDeleted() {
        return (this.deleted);
    }

    /**
     * Reads the response header: a short that must equal 0xFF, then a flags short. Bit value 2
     * sets needsResync; bit value 1 begins a datastore transaction and makes the method return
     * true. Flags 0x0003 set the flag, begin the transaction and return true; flags 0 return
     * false.
     */
    public final boolean processHeader(final DataInput dataInput) {
        try {
            if (dataInput.readShort() != 0xFF) { // check magic
                // byte
                throw new ProtocolException((short) 78, dataInput);
            }
            final short serverFlags = dataInput.readShort();
            if (this.debugLogging)
                logger.logMessage("SyncRcv", "server flags=0x" + Integer.toHexString(0xFFFF & serverFlags));

            // server requests a resync
            if ((serverFlags & 2) != 0) {
                this.needsResync = true;
            }
            // begin datastore transaction
            if ((serverFlags & 1) != 0) {
                // The store is opened only to begin the transaction and then closed again; if any
                // step fails it is reset before the code 77 error.
                try {
                    dataAccess.open();
                    dataAccess.beginTransaction();
                    dataAccess.close();
                    return true;
                } catch (final Exception e) {
                    dataAccess.reset();
                    throw new ProtocolException((short) 77, dataAccess);
                }
            }
            return false;
        } catch (final Exception e) {
            // Exceptions raised by the header reads and the store calls surface here with code
            // 100, with the receiver and the stream as context.
            throw new ProtocolException((short) 100, this + "/" + dataInput, e, (byte) 3);
        }
    }

    /**
     * Returns the live Vector of received uids, not a copy.
     */
    public final Vector getReceived() {
        return (this.received);
    }

    /**
     * Reads command bytes until 255 on the stream that processHeader already read. Each case reads
     * its payload, updates state and checks its trailer byte, so every case must consume exactly
     * its own bytes or every later command will be misread.
     */
    public final void processCommands(final DataInput dataInput) {
        int commands;
        do {
            String message;
            try {
                // A failure to read the command byte itself is reported as code 101 before any
                // case runs.
                commands = Serializer.readUnsignedByte(dataInput);
            } catch (final Exception e) {
                throw new ProtocolException((short) 101, this + "/" + dataInput, e, (byte) 3);
            }
            try {
                try {
                    switch (commands) {
                        case 58: // MASTERDATA_DOWNLOAD
                            _processMasterdata(dataInput);
                            break;
                        case 10: // DELETE
                            try {
                                final long moveletUid = dataInput.readLong();
                                try {
                                    // The movelet is only deleted when it is not open in the list
                                    // manager and listRecords returns an empty array; otherwise a
                                    // debug line is logged and the command only consumes its
                                    // trailer.
                                    if (this.queue.isOpened(moveletUid) == false) {
                                        if (dataAccess.listRecords().length <= 0) {
                                            final Channel moveletDataaccess = dataAccess.getChannel(moveletUid);

                                            if (moveletDataaccess != null) {
                                                final Movelet header = moveletDataaccess.getHeader();
                                                if (header != null) {
                                                    // Before removal the stored header's TextC bytecode
                                                    // runs with error type 357, and the movelet is then
                                                    // removed from the list manager.
                                                    listener.countDownload();
                                                    header.decodeBody(this.storage.getCrypto());
                                                    _processDownload(header, header.getTextC(), (short) 357);
                                                    queue.deleteMovelet(header);
                                                }
                                            }

                                            if (this.debugLogging)
                                                logger.logMessage("SyncRcv", "cmd=10(DELETE); moveletID=" + moveletUid + ";moveletDataaccess=" + moveletDataaccess);

                                            // The channel record goes first, then the reply set at
                                            // the schema's count, then the entry under the uid is
                                            // touched if it still exists.
                                            _deleteMoveletData(moveletUid);
                                            _deleteOldReplySet(moveletUid);

                                            try {
                                                if (dataAccess.getEntryById(moveletUid) != null) {
                                                    dataAccess.touch(moveletUid);
                                                }
                                            } catch (Exception e) {
                                                if (logger != null) {
                                                    logger.logMessage("SyncRcv", "_processDelete() calling _dataAccessSPI.deleteLocalVariableDataaccess(" + moveletUid + "), uid= " + moveletUid + ", e=" + e);
                                                    logger.logException("SyncRcv", e);
                                                }
                                            }

                                            // Only reached on the full delete path, so getDeleted
                                            // lists only movelets that were actually removed.
                                            deleted.addElement(new Long(moveletUid));
                                        } else {
                                            if (this.debugLogging) {
                                                logger.logMessage("SyncRcv", "_processDelete() Could not delete Movelet " + moveletUid + " yet because a ReplySet does still exists");
                                            }
                                        }
                                    } else {
                                        if (this.debugLogging) {
                                            logger.logMessage("SyncRcv", "_processDelete() Could not delete Movelet " + moveletUid + " because Movelet is currently running!");
                                        }
                                    }
                                    // The trailer 11 is read on every path, including the two
                                    // skipped ones, so the stream stays aligned.
                                    _checkSequence(Serializer.readUnsignedByte(dataInput), 10);
                                } catch (final Exception e) {
                                    throw new ProtocolException((short) 104, moveletUid, e, (byte) 3, new Long(moveletUid));
                                }
                            } catch (final Exception e) {
                                throw new ProtocolException((short) 104, this, e, (byte) 3);
                            }
                            break;
                        case 8: { // MOVELET
                            try {
                                final Movelet movelet = new Movelet();
                                // Reads the full movelet header before the blocks that follow it
                                // in the stream.
                                movelet.readFrom(dataInput);

                                if (this.debugLogging) {
                                    logger.logMessage("SyncRcv", "_processMovelet() start: " + movelet);
                                }

                                final long moveletUid = movelet.getMuid();

                                try {
                                    // check if the movelet is currently running
                                    final boolean running = this.queue.isOpened(moveletUid);
                                    final Channel moveletDataaccess;
                                    if (running == false) {

                                        // The conflict and download counters only count movelets
                                        // that are not running and will really be replaced.
                                        listener.countConflict();
                                        listener.countDownload();

                                        // Old data and the old reply set are removed before a new
                                        // channel is created, so the new blocks do not mix with
                                        // stale ones.
                                        _deleteMoveletData(moveletUid);
                                        // delete the oldest replyset of the movelet
                                        _deleteOldReplySet(moveletUid);

                                        final byte[] k = movelet.getKey();
                                        // The key is only decrypted when it is non-empty and the
                                        // format is above zero; it is transformed with the iv
                                        // followed by byte 2.
                                        if (false == ArrayUtils.isEmpty(k)) {
                                            movelet.decodeBody(this.storage.getCrypto());
                                            if (movelet.getFormat() > 0) {
                                                CipherBase cipher = this.context.createCipher(movelet);

                                                if (cipher != null) {
                                                    movelet.setKey(cipher.transform(k, ArrayUtils.appendByte(movelet.getIv(), (byte) 2)));
                                                } else {
                                                    this.reportMissingPassword("Movelet-Filter: " + moveletUid);
                                                    throw new ProtocolException((short) 267, "Filter:" + movelet, (byte) 3);
                                                }
                                            }
                                        }

                                        // Channel that receives the blocks written below.
                                        moveletDataaccess = dataAccess.getChannelByKey(movelet);
                                    } else {
                                        if (this.debugLogging) {
                                            logger.logMessage("SyncRcv", "_processDelete() Could not write Movelet " + moveletUid + " because Movelet is currently running!");
                                        }
                                        // A null channel makes _processMoveletCommands parse and
                                        // drop the blocks; the running movelet is neither updated
                                        // nor added to received.
                                        moveletDataaccess = null;
                                    }

                                    try {
                                        // bufferBlocks is false here, so blocks go to writeBlock,
                                        // and the loop ends on byte 9.
                                        _processMoveletCommands(dataInput, moveletDataaccess, false, 8, moveletUid);
                                    } catch (final Exception e) {
                                        throw new ProtocolException((short) 105, moveletDataaccess, e, (byte) 3, new Long(moveletUid));
                                    }

                                    if (running == false) {
                                        // Runs only after every block was stored: the params
                                        // bytecode runs with error type 356, the list manager is
                                        // updated and the uid is recorded.
                                        _processDownload(movelet, movelet.getParams(), (short) 356);
                                        queue.updateMovelet(movelet);
                                        received.addElement(new Long(moveletUid));
                                    }
                                } catch (final Exception e) {
                                    // Any failure after the header was read removes the movelet's
                                    // record before the error is rethrown as code 102.
                                    _rollbackMovelet(moveletUid); // rollback
                                    throw new ProtocolException((short) 102, movelet, e, (byte) 3, new Long(moveletUid));
                                }

                                if (this.debugLogging) {
                                    logger.logMessage("SyncRcv", "_processMovelet() finished: " + movelet);
                                }
                            } catch (final Exception e) {
                                throw new ProtocolException((short) 102, this, e, (byte) 3);
                            }
                            break;
                        }
                        // Adds blocks to an already stored movelet through sendBlock until byte
                        // 37. If no channel exists the blocks are parsed and dropped, yet the uid
                        // is still added to received.
                        case 36: { // blocks for an already stored movelet
                            try {
                                final long moveletUid = dataInput.readLong();
                                if (this.debugLogging) {
                                    logger.logMessage("SyncRcv", "_processMovelet() start: " + moveletUid);
                                }
                                try {
                                    final Channel moveletDataaccess = dataAccess.getChannel(moveletUid);
                                    try {
                                        _processMoveletCommands(dataInput, moveletDataaccess, true, 36, moveletUid);
                                    } catch (final Exception e) {
                                        throw new ProtocolException((short) 105, moveletDataaccess, e, (byte) 3, new Long(moveletUid));
                                    }
                                    received.addElement(new Long(moveletUid));
                                } catch (final Exception e) {
                                    // On failure the whole movelet record is deleted, not just the
                                    // blocks from this command.
                                    _rollbackMovelet(moveletUid); // rollback
                                    throw new ProtocolException((short) 103, moveletUid, e, (byte) 3, new Long(moveletUid));
                                }
                                if (this.debugLogging) {
                                    logger.logMessage("SyncRcv", "_processMovelet() finished: " + moveletUid);
                                }
                            } catch (final Exception e) {
                                throw new ProtocolException((short) 103, this, e, (byte) 3);
                            }
                            break;
                        }
                        case 14: { // MESSAGE
                            // The message may be null and is passed unchanged to addWarning before
                            // its trailer is checked.
                            message = Serializer.readNullableString(dataInput);
                            listener.addWarning(message);
                            if (this.debugLogging) {
                                logger.logMessage("SyncRcv", "cmd=14(MESSAGE); message=" + message + ";");
                            }
                            _checkSequence(Serializer.readUnsignedByte(dataInput), 14);
                            break;
                        }
                        case 54: { // UPDATETIME
                            try {
                                // The time string is read, logged and checked against trailer 55
                                // but never applied to any setting.
                                String time = Serializer.readNullableString(dataInput);
                                if (this.debugLogging) {
                                    logger.logMessage("SyncRcv", "cmd=54(UPDATETIME); time=" + time + ";");
                                }

                                _checkSequence(Serializer.readUnsignedByte(dataInput), 54);
                            } catch (final Exception e) {
                                throw new ProtocolException((short) 110, this, e, (byte) 3);
                            }
                            break;
                        }

                        // Removes the acknowledged key from the index named by channelGroup; if no
                        // index is open nothing is removed, but the trailer 49 is still checked.
                        case 48: { // SCMD_ACK_UPLOADDATACONTAINER
                            try {
                                final String channelGroup = Serializer.readNonNullString(dataInput);
                                final String key = Serializer.readNonNullString(dataInput);

                                try {
                                    if (this.debugLogging)
                                        logger.logMessage("SyncRcv", "cmd=48(SCMD_ACK_UPLOADDATACONTAINER); containerID=" + key + ";");

                                    final IndexStore dataContainer = dataAccess.openIndex(channelGroup);
                                    if (dataContainer != null) {
                                        dataContainer.removeRecord(key);
                                    }
                                    _checkSequence(Serializer.readUnsignedByte(dataInput), 48);
                                } catch (final Exception e) {
                                    throw new ProtocolException((short) 108, channelGroup + "/" + key, e, (byte) 3);
                                }
                            } catch (final Exception e) {
                                throw new ProtocolException((short) 108, this, e, (byte) 3);
                            }
                            break;
                        }

                        case 38: { // ASSIGNHOST
                            String host;
                            try {
                                host = Serializer.readNonNullString(dataInput);
                                try {
                                    if (this.debugLogging)
                                        logger.logMessage("SyncRcv", "cmd=38(ASSIGNHOST); host=" + host + ";");

                                    // The host string is stored as the push token before trailer
                                    // 39 is checked, so a bad trailer does not undo the change.
                                    this.hostAssigner.setPushToken(host);
                                    _checkSequence(Serializer.readUnsignedByte(dataInput), 38);
                                } catch (final Exception e) {
                                    throw new ProtocolException((short) 111, host, e, (byte) 3);
                                }
                            } catch (final Exception e) {
                                throw new ProtocolException((short) 111, this, e, (byte) 3);
                            }
                            break;
                        }

                        case 28: { // ASSIGNPARTICIPANT
                            long pid;
                            try {
                                pid = dataInput.readLong();
                                // The secret is read here but masked in the log line, and only the
                                // pid appears in error text.
                                long secret = dataInput.readLong();
                                try {
                                    if (this.debugLogging)
                                        logger.logMessage("SyncRcv", "cmd=28(ASSIGNPARTICIPANT); pid=" + pid + "; secret=***;");

                                    this.hostAssigner.setUserCredentials(pid, secret);
                                    _checkSequence(Serializer.readUnsignedByte(dataInput), 28);
                                } catch (final Exception e) {
                                    throw new ProtocolException((short) 112, pid, e, (byte) 3);
                                }
                            } catch (final Exception e) {
                                throw new ProtocolException((short) 112, this, e, (byte) 3);
                            }
                            break;
                        }

                        case 52: { // SCMD_ACK_ONLINECONTAINER
                            // The Variable reads its own payload from the stream; trailer 53 is
                            // checked before it is handed to the online handler.
                            final Variable variable = new Variable(dataInput);

                            if (this.debugLogging)
                                logger.logMessage("SyncRcv", "cmd=52(SCMD_ACK_ONLINECONTAINER); value=" + variable + ";");
                            _checkSequence(Serializer.readUnsignedByte(dataInput), 52);

                            this.onlineHandler.addBoundValue(variable);
                            break;
                        }

                        // Command 44 carries no payload; the flag is set only once trailer 45 has
                        // passed.
                        case 44:
                            _checkSequence(Serializer.readUnsignedByte(dataInput), 44);
                            // received a full sync cmd
                            this.needsFullSync = true;
                            break;

                        case 2: { // ACK_REPLY
                            short memberCount;
                            long replySetUid;
                            try {
                                replySetUid = dataInput.readLong();
                                memberCount = dataInput.readShort();
                                try {
                                    if (this.debugLogging) {
                                        logger.logMessage("SyncRcv", "cmd=2(ACK_REPLY); moveletID=" + replySetUid + "; moveletCount=" + memberCount + ";");
                                    }
                                    // Deletes the record at position memberCount within the reply
                                    // set; this happens before trailer 3 is checked, so a bad
                                    // trailer leaves the deletion done.
                                    dataAccess.deleteRecordAt(replySetUid, memberCount);

                                    _checkSequence(Serializer.readUnsignedByte(dataInput), 2);
                                } catch (final Exception e) {
                                    throw new ProtocolException((short) 107, replySetUid + "/" + memberCount, e, (byte) 3, new Long(replySetUid));
                                }
                            } catch (final Exception e) {
                                throw new ProtocolException((short) 107, this, e, (byte) 3);
                            }
                            break;
                        }

                        case 255: // end of inout actions
                            // In a do-while, continue jumps to the loop condition; commands is 255
                            // there, so the loop ends without reading any trailer.
                            continue;

                        default:
                            // Any other byte is fatal, with text such as "99/255".
                            throw unexpectedCommand(commands, 255);
                    }
                } catch (final Exception e) {
                    // Each case failure is wrapped with the command byte and then again with the
                    // receiver and the stream.
                    throw new ProtocolException((short) 101, commands, e, (byte) 3);
                }
            } catch (final Exception e) {
                throw new ProtocolException((short) 101, this + "/" + dataInput, e, (byte) 3);
            }
        } while (commands != 255);
    }

    /**
     * True once any header read by this receiver had flag bit value 2 set.
     */
    public final boolean getNeedsResync() {
        return (this.needsResync);
    }

    /**
     * True once command 44 was processed with a valid trailer.
     */
    public final boolean getNeedsFullSync() {
        return (this.needsFullSync);
    }

    /**
     * Used as context text in several ProtocolExceptions, so its output lists the store, both uid
     * lists and both flags as they stood at the failure.
     */
    public final String toString() {
        return ("[datSPI=" + this.dataAccess + ",del=" + this.deleted + ",rcv=" + this.received + ",needsResync=" + this.needsResync + ",needsFullSync=" + this.needsFullSync + "]");
    }
}
