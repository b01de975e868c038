/*
 * Gives access to the stored data of one movelet, identified by muid: its header and question
 * blocks read through a Channel, its reply table in the RecordStore, and variables kept in memory.
 * openMovelet opens the channel lazily, and setupReplySet lazily resolves the reply table, its
 * ReplySet schema, the key and the reply cipher. With create=true, setupReplySet builds a new
 * reply set by advancing the movelet reply count and a stored counter. Questions are parsed,
 * sorted and cached by number, and resolveReplies uses them to mark invalid replies as answered
 * until a pass changes nothing. Many consistency checks run only when a logger is configured.
 */
package com.bridelin.movilizer.client.dataaccess;

import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.core.CoreContext;
import com.bridelin.movilizer.client.core.crypto.Codec;
import com.bridelin.movilizer.client.core.store.Channel;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.movilizer.client.core.store.Table;
import com.bridelin.movilizer.client.cache.DataAccessManager;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.model.Answer;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.model.Question;
import com.bridelin.movilizer.client.model.Reply;
import com.bridelin.movilizer.client.model.ReplySet;
import com.bridelin.movilizer.client.model.Variable;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.sorting.QuickSorter;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.StringUtils;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public final class DataaccessManager
{

    /**
     * Question objects keyed by Short question number; getQuestion fills it and clearQuestions
     * empties it.
     */
    final private Hashtable questionCache = new Hashtable();
    final private Codec cryptoProvider;
    final private ManagerFactory context;
    final private RecordStore store;

    final private long muid;
    private Channel moveletHandle;
    private Movelet movelet;

    private Table replySet = null;
    private ReplySet uploadSet = null;
    /**
     * Fixed 64 slots. The constructor copies the caller's outer array into it, so more than 64
     * entries makes System.arraycopy throw; the inner byte arrays are shared, not copied.
     */
    private final byte[][] paramValues = new byte[64][];

    /**
     * Set by setupReplySet, either to the device id bytes when no reply set exists or to the reply
     * set's IV. decryptBytes and encryptString append byte 112 to it.
     */
    private byte[] key;
    /**
     * Reply cipher built from the movelet and key; it stays null until setupReplySet runs and is
     * then kept.
     */
    private CipherBase cipher = null;
    final private CipherBase moveletCipher;

    /**
     * Pending variables by name, written by putVariable and exposed through getPendingVariables.
     */
    private final Hashtable variables = new Hashtable();
    /**
     * Bound variables by name, written by addBoundValue and read by getVariable.
     */
    private final Hashtable boundValues = new Hashtable();

    private long nonce;
    private short sessionId;
    private final Logger logger;
    private final AppConfig config;
    private final CoreContext storage;
    private DataAccessManager melAccess;
    /**
     * Set by clearBoundValues; reset by markClean and clearVariables.
     */
    private boolean dirty = false;
    private String[] variableNames = null;

    /**
     * The muid-zero check runs only when a logger is configured. The movelet is opened at
     * construction, so a missing channel or header fails here rather than on first use.
     */
    public DataaccessManager(final ManagerFactory _context, final long _muid, final long _nonce, short _sessionId, final byte[][] _paramVals)
    {
        context = _context;
        config = context.getAppConfig();
        logger = config.getLogger();
        if ((_muid == 0) && (logger != null))
            throw new IllegalArgumentException("muid must not be 0");
        storage = context.getSpiFactory();
        this.store = storage.getRecordStore();
        cryptoProvider = storage.getCrypto();
        muid = _muid;
        nonce = _nonce;
        sessionId = _sessionId;
        System.arraycopy(_paramVals, 0, paramValues, 0, _paramVals.length);
        if(logger != null)
            logger.logMessage("DataacsMgr", "Creating DataaccessManager: " + this);
        // Sets movelet and moveletHandle, which the direct read of movelet two lines below relies
        // on.
        openMovelet();
        moveletCipher = _context.createCipher(getMovelet());
        // Variable names are decoded only when the movelet yields a cipher; otherwise
        // getVariableNames returns null.
        if (hasCipher())
            variableNames = movelet.decodeStrings(moveletCipher);
        else
            variableNames = null;
    }

    /**
     * Takes the muid from the movelet header that the table's schema points to, not from a
     * parameter. nonce, sessionId and paramValues keep their defaults, and variableNames stays
     * null.
     */
    public DataaccessManager(final ManagerFactory _context, final Table _replySet)
    {
        context = _context;
        config = context.getAppConfig();
        logger = config.getLogger();
        final CoreContext spiFactory = context.getSpiFactory();
        storage = spiFactory;
        this.store = spiFactory.getRecordStore();
        this.cryptoProvider = spiFactory.getCrypto();

        replySet = _replySet;
        uploadSet = replySet.getSchema();
        moveletHandle = store.getChannel(uploadSet.getMuid());
        movelet = moveletHandle.getHeader();
        muid = movelet.getMuid();
        melAccess = null;

        if(logger != null)
        {
            if (movelet.getMuid() != uploadSet.getMuid())
                throw new IllegalStateException("Movelet and ReplySet MoveletID not matching: " + movelet + ", " + uploadSet);
        }
        if(logger != null)
            logger.logMessage("DataacsMgr", "Creating DataaccessManager: " + this);
        // moveletHandle was set just above, so this call returns at once.
        openMovelet();
        moveletCipher = context.createCipher(movelet);
    }

    /**
     * Idempotent once the table, its schema and the reply cipher are all known. With create=false,
     * a missing table leaves replySet and uploadSet null, and callers treat that as "no replies".
     */
    private void setupReplySet(final boolean create)
    {
        try
        {
            openMovelet();
            if(logger != null)
                logger.logMessage("DataacsMgr", "_setupReplySet(" + create + ") muid=" + muid + " (_uploadSet=" + uploadSet +
                        ", _replySetDataaccessSPI=" + replySet + ")");
            // Skipped entirely once the table, its schema and the reply cipher are known.
            if((this.uploadSet == null) || (this.replySet == null) || (this.cipher == null))
            {
                if (this.replySet == null)
                    this.replySet = this.store.getTableById(this.muid);
                if((this.replySet != null) && (this.uploadSet == null))
                {
                    this.uploadSet = replySet.getSchema();
                    if(logger != null)
                    {
                        if (this.movelet.getMuid() != this.uploadSet.getMuid())
                            throw new IllegalStateException("Movelet and ReplySet MoveletID not matching: " +
                                    this.movelet + ", " + this.uploadSet);
                        // The movelet's reply count must equal the schema's, and this is checked
                        // only when a schema is first loaded with logging on.
                        if (this.movelet.getMcnt() != this.uploadSet.getMcnt())
                            throw new IllegalStateException("Movelet and ReplySet ReplyCount not matching: " +
                                    this.movelet + ", " + this.uploadSet);
                    }
                }

                // The key is chosen only once: the device id bytes when there is no schema,
                // otherwise the IV from the parsed payload. With create=true and no table yet, the
                // device-id key and cipher made here are the ones handed to createUploadSet.
                if (this.cipher == null) {
                    if (uploadSet == null)
                        key = context.getDeviceIdBytes();
                    else {
                        uploadSet.parsePayload(cryptoProvider);
                        key = uploadSet.getIv();
                    }

                    cipher = context.createCipher(movelet, key );
                }

                // A new table is built only when create is true and no table was found by muid.
                if((this.uploadSet == null) || (this.replySet == null))
                {
                    if(create)
                    {
                        if(this.replySet == null)
                        {
                            if(create)
                            {
                                this.replySet = createUploadSet();
                                this.uploadSet = this.replySet.getSchema();
                            }
                            if(logger != null)
                                logger.logMessage("DataacsMgr", "_setupReplySet(" + create + ") muid=" + muid + ": created new ReplySet: " + replySet);
                        }
                        else
                            if(logger != null)
                                logger.logMessage("DataacsMgr", "_setupReplySet(" + create + ") muid=" + muid + ": opened existing ReplySet: " + replySet);
                    }
                }
            }
            // These post-checks run only with a logger and report through NullPointerException,
            // which the catch below wraps as code 240.
            if((create) && (logger != null))
            {
                if (this.replySet == null)
                    throw new NullPointerException("_replySetDataaccessSPI is null");
                if (this.uploadSet == null)
                    throw new NullPointerException("_uploadSet is null");
                if (this.muid != this.uploadSet.getMuid())
                    throw new NullPointerException("fetched reply set for wrong movelet id, expected: " + muid + ", actual: " + uploadSet.getMuid());
            }
        }
        catch(Exception exc)
        {
            throw new ProtocolException((short) 240, create, exc, (byte) 3);
        }
    }

    /**
     * A cache miss reads the block from the channel and parses it with the movelet cipher and the
     * movelet IV. Answers, restrictions and validations are sorted before the question is cached,
     * so every cached question is already sorted. Errors thrown inside are wrapped again as code
     * 210.
     */
    public final Question getQuestion(final Short qNum)
    {
        try
        {
            if((logger != null) && (qNum == null))
                throw new RuntimeException("qNum is null");
            Question question = (Question)questionCache.get(qNum);
            if(question == null)
            {
                openMovelet();
                question = this.moveletHandle.readBlock(qNum.shortValue());
                if(question == null)
                    throw new ProtocolException((short) 211, qNum, (byte) 3, new Long(muid));
                question.parse(cryptoProvider, moveletCipher, getMovelet().getIv() );
                final Answer[] answers = question.getAnswers();
                // A question with no answers is rejected and never cached.
                if(answers.length <= 0)
                    throw new ProtocolException((short) 209, this, (byte) 3, new Long(muid));
                store.isOpen();
                QuickSorter.sort(answers);
                QuickSorter.sort(question.getRestrictions());
                QuickSorter.sort(question.getValidations());
                questionCache.put(qNum, question);
            }
            return question;
        }
        catch(Exception exc)
        {
            throw new ProtocolException((short) 210, this + "/" + qNum, exc, (byte) 3, new Long(muid));
        }
    }

    /**
     * A negative number returns null without any lookup; for example, -1 gives null.
     */
    public final Question getQuestion(final short qNum)
    {
        return qNum < 0 ? null : getQuestion(new Short(qNum));
    }

    /**
     * Needs key and cipher from an earlier setupReplySet call, such as through getKey or addReply;
     * this method does not call setupReplySet itself.
     */
    public final String decryptBytes(final byte[] in)
    {
        final byte k[] = ArrayUtils.appendByte(key, (byte) 112);
        return cipher.transformToText(in, k);
    }

    public final void addBoundValue(final Variable variable)
    {
            this.boundValues.put(variable.getName(), variable);
    }

    public final void addReply(final Reply reply)
    {
        try
        {
            // Creates the reply set on first use.
            setupReplySet(true);
            final short mcnt = uploadSet.getMcnt();
            // Diagnostic only with a logger: if the reply is not in the table but rows exist for
            // its query number and pid blocks, an exception is built and logged, and insertion
            // still goes ahead.
            if(logger != null)
            try
            {
                if((!replySet.contains(reply)) && (replySet.queryRows(reply.getQueryNum(), -1, reply.getPidBlocks()).length > 0))
                    throw new RuntimeException(new StringBuilder().append("Replies found for: ").append(mcnt).append(" ").append(reply.toString()).toString());
            }
            catch(Exception e)
            {
                logger.logException("DataacsMgr", e);
            }
            // A reply already in the table is not inserted again, so repeating addReply has no
            // effect.
            if(!replySet.contains(reply))
                replySet.insertRow(reply);
        }
        catch(Exception exc)
        {
            throw new ProtocolException((short) 242, reply, exc, (byte) 3, new Long(muid));
        }
    }

    /**
     * Each call builds a fresh cipher keyed by the device id bytes rather than the reply key. The
     * variable is stamped with the movelet format and the current date, and it replaces any
     * earlier one with the same name.
     */
    public final void putVariable(final String name, final Object value)
    {
        try
        {
        	final byte[] k = context.getDeviceIdBytes();
            final CipherBase c = context.createCipher(movelet, k);
			final Variable variable = new Variable(muid, name, value, cryptoProvider, c, (short)0, movelet.getFormat(), k, config.currentDate() );
            variables.put(name, variable);
        }
        catch(Exception exc)
        {
            throw new ProtocolException((short) 300, value, exc, (byte) 3, new Long(muid));
        }
    }

    /**
     * A null vector or a missing table returns quietly; no reply set is created.
     */
    public final void removeReplies(final Vector replies)
    {
        if(replies == null)
            return;
        try
        {
            setupReplySet(false);
            if(replySet == null)
            {
                return;
            }
            final int repCount = replies.size();
            for(int i = 0; i < repCount; i++)
            {
                final Reply reply = (Reply)replies.elementAt(i);
                try
                {
                    if(replySet.contains(reply))
                        replySet.removeRow(reply);
                }
                catch(Exception e)
                {
                    // A failure on one reply stops the loop and is wrapped as code 245, then
                    // wrapped again by the outer catch.
                    throw new ProtocolException((short) 245, reply, e);
                }
            }
        }
        catch(Exception exc)
        {
            throw new ProtocolException((short) 245, replies, exc, (byte) 3, new Long(muid));
        }
    }

    public final void updateReplySet(final short qnum, final short qcnt, final short qcnta, final short pnum, final boolean closeSet)
    {
        try
        {
            setupReplySet(true);
            // With a logger, a set whose flags are not zero is refused, since flag 1 is set when
            // it is closed.
            if((logger != null) && (uploadSet.getFlags() != 0))
                throw new IllegalStateException("Cannot update ReplySet: already closed!");
            uploadSet.setQnum(qnum);
            uploadSet.setQctn(qcnt);
            uploadSet.setQcta(qcnta);
            uploadSet.setPnum(pnum);
            // Closing sets flag 1 on the reply set. For uncompressed movelets it also sets flag 1
            // on the movelet header and writes that header back through the channel.
            if(closeSet)
            {
                uploadSet.markFlag((byte) 1);
                if(!getMovelet().isCompressed())
                {
                    movelet.markFlag((byte) 1);
                    final Movelet m = movelet;
                    try
                    {
                        openMovelet();
                        moveletHandle.writeHeader(m);
                    }
                    catch(Exception exc)
                    {
                        throw new ProtocolException((short) 243, m, exc);
                    }
                }
            }
            // The edited schema is written back to the table whether or not the set was closed.
            replySet.setSchema(uploadSet);
        }
        catch(Exception e)
        {
            throw new ProtocolException((short) 244, uploadSet, e);
        }
    }

    /**
     * Same key rule and precondition as decryptBytes: the reply cipher and key must already be
     * set.
     */
    public final byte[] encryptString(final String in)
    {
        final byte k[] = ArrayUtils.appendByte(key, (byte) 112);
        return cipher.transformText(in, k);
    }
    
    /**
     * No reply set gives an empty array; with logging on, every row returned must have a query
     * count of at least maxQCount.
     */
    public final Reply[] fetchReplies(final long paramMask, final byte[][] paramValues, final short maxQCount)
    {
        try
        {
            setupReplySet(false);
            Reply replies[];
            if(replySet == null)
                replies = new Reply[0];
            else
                replies = replySet.findRows(paramMask, paramValues, maxQCount);
            // Only checks the rows, and only with a logger; the array is returned unchanged.
            for(int i = replies.length - 1; i >= 0; i--)
            {
                Reply r = replies[i];
                if((logger != null) && (r.getQueryCtn() < maxQCount))
                    throw new IllegalStateException("fetchReplies(paramMask=" + paramMask + ", paramValues=" + StringUtils.arrayToString(paramValues) + ", maxQCount=" + maxQCount + ") not implemented correctly: fetched " + r);
            }

            return replies;
        }
        catch(Exception exc)
        {
            throw new ProtocolException((short) 248, uploadSet, exc);
        }
    }
    
    /**
     * Unlike fetchReplies, rows are selected by query number and there is no query-count check.
     */
    public final Reply[] fetchReplies2(final short queryNum, final long paramMask, final byte[][] paramValues)
    {
        try
        {
            setupReplySet(false);
            return replySet == null ? new Reply[0] : replySet.queryRows(queryNum, paramMask, paramValues);
        }
        catch(Exception exc)
        {
            throw new ProtocolException((short) 248, replySet, exc);
        }
    }

    public final String[] getVariableNames()
    {
        return variableNames;
    }

    /**
     * Reads only bound values; an unknown key returns null. A variable whose cipher cannot be
     * built is reported to the error listener and gives null instead of an exception.
     */
    public final Object getVariable(String key)
    {
        if(key == null)
            return null;
        try
        {
            Variable variable = (Variable)boundValues.get(key);
            if(variable == null)
                return null;
            variable.decryptFields(cryptoProvider);
            CipherBase cipher = context.createCipher(variable);
            if (cipher == null) {
                context.getErrorListener().onError(
                    new ProtocolException((short) 302, variable, (byte) 3, new Long(muid))
                );
                return null;
            }
            return variable.decryptObject(cipher);
        }
        catch(Exception exc)
        {
            throw new ProtocolException((short) 301, key, exc, (byte) 3, new Long(muid));
        }
    }

    public final boolean hasCipher()
    {
        return moveletCipher != null;
    }

    /**
     * May trigger setupReplySet without creating anything; with no reply set, this yields the
     * device id bytes.
     */
    public final byte[] getKey()
    {
        setupReplySet(false);
        return key;
    }

    /**
     * With no reply set, the next count is predicted as movelet count plus one: 4 gives 5, and
     * 32767 wraps to -32768 through the short cast.
     */
    public final short getReplyCount()
    {
        setupReplySet(false);
        return uploadSet != null ? uploadSet.getMcnt() :
               (short)(movelet.getMcnt() + 1);
    }

    /**
     * Flushes the MEL accessor, if one is open, and drops all parsed questions, so the next
     * getQuestion reads and sorts each block again.
     */
    public final void clearQuestions()
    {
        if (melAccess != null) {
            melAccess.flush();
        }
        questionCache.clear();
    }

    /**
     * Built once on first call and reused until this manager is discarded.
     */
    public final DataAccessManager getMel()
    {
       	try {
	        if(melAccess == null) {
		    if (logger != null)
			logger.logMessage("DataacsMgr", "Opening DataaccessManager(MEL): " + this);
		    melAccess = new DataAccessManager(context, movelet, true);
		}
	} catch (Exception e) {
	    throw new ProtocolException((short) 263, movelet, e, (byte) 3, new Long(muid));
	}
        return melAccess;
    }

    public final ReplySet findUploadSet()
    {
        try
        {
            setupReplySet(false);
            return replySet == null ? null : replySet.getSchema();
        }
        catch(Exception e)
        {
            throw new ProtocolException((short) 247, replySet, e, (byte) 3, new Long(muid));
        }
    }
    
    /**
     * Replaces each invalid reply that has the same invalid value as xreply and pids matching
     * under the question's page use with new Reply(reply, true). Valid replies are skipped, and
     * the method returns whether anything was replaced.
     */
    private static boolean markAnswered(Reply[] data, Reply xreply, Question question)
    {
        boolean res = false;
        final long invalidValue = xreply.getInvalidValue();
        final byte[][] pidBlocks = xreply.getPidBlocks();
        final long pageUse = question.getPageUse();
        for (int i = 0, ce = data.length; i < ce; i++)
        {
            Reply reply = data[i];
            if (reply.isValid())
                continue;
            if (reply.getInvalidValue() == invalidValue && reply.matchesPids(pageUse, pidBlocks))
            {
                res = true;
                data[i] = new Reply(reply, true);
            }
        }
        return res;
    }
    
    private Reply[] loadReplies()
    {
        try
        {
            setupReplySet(false);
            return this.replySet == null ? new Reply[0] : replySet.listRows();
        }
        catch(Exception exc)
        {
            throw new ProtocolException((short) 248, replySet, exc, (byte) 3, new Long(muid));
        }
    }
    
    /**
     * Works on a copy of the loaded array, so replacements made by markAnswered change only the
     * returned array.
     */
    public final Reply[] resolveReplies()
    {
        Reply[] replies = loadReplies();

        try
        {
            final int numRep = replies.length;
            final Reply[] data = new Reply[numRep];
            System.arraycopy(replies, 0, data, 0, numRep);
            boolean anyMarked;
            // repeat until a pass marks no further reply
            do
            {
                anyMarked = false;
                for (int i = 0; i < numRep; i++)
                {
                    Reply xreply = data[i];
                    if (xreply == null)
                        continue;
                    xreply.unseal(cryptoProvider);
                    if (xreply.isValid())
                        continue;

                    // A page number of -2 counts as activated at once. Otherwise a valid reply
                    // must point at it: r's nnum equals xreply's query number, r's query number
                    // equals xreply's page number, and the pids match. For example, xreply with
                    // query 7 and page 3 is activated by r with query 3 and nnum 7.
                    boolean activated = xreply.getPageNum() == -2;
                    if (!activated) {
                        for (final Reply r : data)
                            if (r.isValid()) {
                                r.unseal(cryptoProvider);
                                if ((r.getNnum() == xreply.getQueryNum()) && (r.getQueryNum() == xreply.getPageNum())) {
                                    Question question = getQuestion(r.getQueryNum());
                                    long pageUse = question.getPageUse();
                                    if (r.matchesPidsOf(pageUse, xreply)) {
                                        activated = true;
                                        break;
                                    }
                                }
                            }
                    }
                    if (activated)
                    {
                        final Question overlay = getQuestion(xreply.getQueryNum());
                        if ((overlay == null) && (logger != null))
                            throw new IllegalStateException("Reply has no quetion: " + xreply);

                        // Only questions with a page default of zero or more can mark other
                        // replies.
                        if (overlay.getPageDefault() >= 0) {
                            final short cq = xreply.getQueryNum();
                            final short nq = xreply.getNnum();
                            // An inner jump has a next number of zero or more that is either the
                            // same question or a question whose other page use equals the current
                            // question's page use.
                            boolean innerJump = nq >= 0 && (nq == cq ||
                                    getQuestion(cq).getPageUse() == getQuestion(nq).getOtherPageUse());
                            if (innerJump)
                                if (markAnswered(data, xreply, overlay))
                                    anyMarked = true;
                        }
                    }
                }
            }
            while (anyMarked);
            return data;
        }
        catch (Exception e)
        {
            // The message carries the replies as loaded, before any marking.
            throw new ProtocolException((short) 249, StringUtils.arrayToString(replies), e, (byte) 3, new Long(muid));
        }
    }

    public final CipherBase getMoveletCipher()
    {
        return moveletCipher;
    }

    public final CipherBase getReplyCipher()
    {
        return cipher;
    }

    public final RecordStore getMoveletStore()
    {
        return store;
    }

    public final Codec getCryptoProvider()
    {
        return cryptoProvider;
    }

    /**
     * The body is decoded on every call.
     */
    public final Movelet getMovelet()
    {
        // Opens the channel lazily when no movelet is held yet, for example in the constructor.
        if(movelet == null)
            openMovelet();
        movelet.decodeBody(cryptoProvider);
        return movelet;
    }

    public final ReplySet getUploadSet()
    {
        setupReplySet(false);
        return uploadSet;
    }

    /**
     * Drops the channel and table references so later calls reopen them lazily, and closes the MEL
     * accessor if one exists.
     */
    public final void close()
    {
        if(logger != null)
            logger.logMessage("DataacsMgr", "Closing DataaccessManager: " + this);
        if(moveletHandle != null)
        {
            if(logger != null)
                logger.logMessage("DataacsMgr", "Closing Movelet: " + moveletHandle);
            moveletHandle = null;
        }
        if(replySet != null)
        {
            if(logger != null)
                logger.logMessage("DataacsMgr", "Closing ReplySet: " + replySet);
            replySet = null;
        }
        if(melAccess != null)
        {
            if(logger != null)
                logger.logMessage("DataacsMgr", "Closing MEL");
            melAccess.close();
        }
    }

    private void openMovelet()
    {
        try
        {
            // Runs only while no channel is held; a missing channel gives code 261 and a missing
            // header gives code 262, and both are wrapped as code 260.
            if(moveletHandle == null)
            {
                if(logger != null)
                    logger.logMessage("DataacsMgr", "Opening DataaccessManager(Movelet): " + this);
                moveletHandle = store.getChannel(muid);
                if(moveletHandle == null)
                    throw new ProtocolException((short) 261, muid, (byte) 3);
                movelet = moveletHandle.getHeader();
                if(movelet == null)
                    throw new ProtocolException((short) 262, muid, (byte) 3);
            }
        }
        catch(Exception exc)
        {
            throw new ProtocolException((short) 260, muid + "/" + store, exc, (byte) 3, new Long(muid));
        }
    }

    public final Hashtable getPendingVariables()
    {
        return variables;
    }

    /**
     * Marks the manager dirty after bound values are dropped; clearVariables and markClean reset
     * the flag.
     */
    public final void clearBoundValues()
    {
        boundValues.clear();
        dirty = true;
    }

    public final boolean isDirty()
    {
        return dirty;
    }

    public final void markClean()
    {
        dirty = false;
    }

    public final void clearVariables()
    {
        variables.clear();
        dirty = false;
    }

    /**
     * nextMcnt advances the movelet's reply count, and the header is written back before the new
     * set is built. The set starts with the movelet number as qnum and -2 as pnum.
     */
    private Table createUploadSet()
    {
        try
        {
            openMovelet();
            final short ncnt = getMovelet().nextMcnt();
            moveletHandle.writeHeader(movelet);
            // Global reply counter in long slot 3, which is -1 when absent, so the first set gets
            // 0; a stored 4 becomes 5 and is saved back.
            final long numRep = store.getLong(3, -1L) + 1L;
            store.putLong(3, numRep);
            Date stamp = config.currentDate();
            final byte format = movelet.getFormat();
            final ReplySet rs = new ReplySet(cryptoProvider, movelet.getMuid(), ncnt, (int)numRep, stamp, nonce, sessionId, paramValues, cipher, format, key);
            rs.setQnum(movelet.getNumber());
            rs.setPnum((short) -2);
            if(logger != null)
                logger.logMessage("DataacsMgr", "_createUploadSet() Creating ReplySet: rs=" + rs);
            return store.getTableByRef(rs);
        }
        catch(Exception e)
        {
            throw new ProtocolException((short) 241, this, e, (byte) 4, new Long(muid));
        }
    }

    public final String toString()
    {
        return "DataacsMgr=[_muid=" + muid + ", _movelet=" + movelet + ", _melDataAccess=" + melAccess + "]";
    }

}
