/*
 * Tracks where one movelet run stands: the current and previous question numbers, two question
 * counters and the cycle state, plus the states to move to next, back, and after the parent, all
 * fixed at construction. The constructor first runs any extra bytecode the stored movelet carries.
 * It then restores the counters from the stored reply set, or starts at the movelet's own question
 * when there is none. Intermovelet child states are kept in a table whose key comes from the
 * current question number and the cycle state's parameter values, so children must be added, read
 * and removed while the matching question is current. persistState writes the replies and
 * counters, closes the store, persists every child and then marks this state finalized, after
 * which further calls do nothing.
 */
package com.bridelin.movilizer.client.cycle;

import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.core.CoreContext;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.model.ReplySet;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.cache.MainMenuRunner;
import com.bridelin.movilizer.client.dataaccess.DataaccessManager;
import com.bridelin.movilizer.client.list.ListManager;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * State of a movelet cycle: question counters, cycle state, child states of
 * intermovelets and the states to return to.
 */
public final class MoveletState {

    private final DataaccessManager _cycleStore;

    /** Root movelet if null */
    private final MoveletState _parentMoveletState;

    private final ManagerFactory _context;

    /**
     * Set at the end of a successful persistState; once true, persistState returns without doing
     * anything.
     */
    private boolean _isFinalized = false;

    private final CoreContext _stateCache;

    /**
     * True exactly when the config supplied a logger; the extra consistency checks in update,
     * addChildState and persistState only run then.
     */
    private final boolean _isLog;

    private final Logger _logger;

    /** Child states keyed by question number and parameter values */
    private final Hashtable _intermoveletChildStates = new Hashtable();

    /**
     * True only for a root state whose movelet is not marked extra; a state with a parent always
     * gets false.
     */
    private final boolean _updateMovelet;

    private short _previousQuestionNum;

    private short _qCountNorm;

    private short _qCountAbs;

    private CycleState _cycleState;

    private final byte _intermoveletType;

    /**
     * Reset to 0 each time takePendingType reads it.
     */
    private byte _pendingType = 0;

    private State _replyState = null;

    private final State _nextState;

    private final State _prevState;

    private short _questionNum;

    private final AppConfig _config;

    private final ErrorListener _flow;

    private final State _parentStateNext;

    /**
     * Creates a movelet state and initializes it from the stored movelet and
     * reply set.
     */
    public MoveletState(
        final ManagerFactory context,
        final State nextState,
        final State prevState,
        final State parentStateNext,
        final AppConfig config,
        final DataaccessManager cycleStore,
        final ErrorListener flow, 
        final CoreContext stateCache, 
        final byte intermoveletType,
        final MoveletState parentMoveletState) {
        // The collaborators are stored before the movelet is touched, because isRoot, the logger
        // checks and the error reporting below read these fields.
        this._context = context;
        this._config = config;
        this._cycleStore = cycleStore;
        this._flow = flow;
        this._stateCache = stateCache;

        this._logger = this._config.getLogger();
        this._isLog = this._logger != null;

        this._nextState = nextState;
        this._prevState = prevState;
        this._parentStateNext = parentStateNext;
        this._intermoveletType = intermoveletType;
        this._parentMoveletState = parentMoveletState;
        
        final Movelet movelet = this._cycleStore.getMovelet();
        
        if (this.isRoot()) {
            this._updateMovelet = !movelet.isExtra();
        } else {
            this._updateMovelet = false;
        }

        this._context.loginWithName(movelet.getName());

        try {
            final Movelet actualMovelet = this._cycleStore.getMovelet();
            
            final byte[] extraB = actualMovelet.getExtraB();
            try {
                if (ArrayUtils.isNotEmpty(extraB)) {
                    final CipherBase cipher = 
                        this._context.createCipher(actualMovelet);
                    final MainMenuRunner mainMenuRunner =
                        new MainMenuRunner(this._context, cipher, actualMovelet,
                            true);
                    // release sits in finally so the runner is released even when runBytecode
                    // throws.
                    try {
                        mainMenuRunner.runBytecode(extraB);
                    } finally {
                        mainMenuRunner.release();
                    }
                }
            } catch (final Exception e) {
                /* A failed restore is reported, the state is still set up */
                this._flow.onError(new ProtocolException(
                    (short) 352, actualMovelet, e, (byte) 2));
            }

            // The reply-set setup below only runs while the question number is still 0.
            if (this._questionNum != 0) {
                return;
            }

            short qnum;
            short pnum;
            short qctn;
            short qcta;
            final ReplySet replySet = this._cycleStore.getUploadSet();
            final CycleState cycleState;
            if (replySet == null) {
                /* No stored reply set: start with the movelet's question */
                qnum = movelet.getNumber();
                // Previous question -2 and both counters at 1 describe a run with no earlier
                // question; e.g. a movelet whose number is 7 starts as update(7, -2, 1, 1,
                // cycleState).
                pnum = (short) -2;
                qctn = 1;
                qcta = 1;
            } else {
                /* Restore the counters of the stored reply set */
                qctn = replySet.getQctn();
                qcta = replySet.getQcta();
                pnum = replySet.getPnum();
                qnum = replySet.getQnum();
            }

            // The cycle state receives qcta before qctn, while update below takes qctn before
            // qcta.
            cycleState =
                new CycleState(this._cycleStore,
                    (short) -2,
                    pnum, qcta, qctn, null, null, 0L, config);
            
            // With a logger present, update throws if qnum is 0, e.g. for a stored reply set
            // holding question 0; the catch below wraps that as well.
            update(qnum, pnum, qctn, qcta, cycleState);
        } catch (final Exception e) {
            // Any exception from reading the reply set, building the cycle state or update ends
            // construction with a ProtocolException of code 600 that carries this partly built
            // state.
            throw new ProtocolException(
                (short) 600,
                this, e);
        }
    }

    /**
     * Key for the child-state table: the current question number, then "_" and the hex form of
     * each cycle-state parameter value, so question 12 with two parameter values gives
     * "12_<hex>_<hex>" and with none just "12". It needs update to have set a cycle state first,
     * and a change of question or parameters addresses a different slot.
     */
    private String buildKey() {
        final byte[][] paramValues = this._cycleState.getParamValues();
        final StringBuffer key = new StringBuffer();
        key.append(this._questionNum);

        for (int i = 0; i < paramValues.length; ++i) {
            key.append("_").append(StringUtils.toHexString(paramValues[i]));
        }

        return key.toString();
    }

    public final void setPendingType(byte pendingType) {
        this._pendingType = pendingType;
    }

    /**
     * Stores the child under the current key, replacing any child already stored there; the
     * self-checks only run when a logger is configured.
     */
    public final void addChildState(final MoveletState childState) {
        if (this._logger != null) {
            if (childState == this) {
                throw new IllegalArgumentException(
                    "childState already exists");
            }

            if (this._intermoveletChildStates.contains(this)) {
                throw new IllegalStateException("this in childstates");
            }
        }
        this._intermoveletChildStates.put(buildKey(), childState);
    }

    public final void setReplyState(final State replyState) {

        this._replyState = replyState;
    }

    /**
     * Overwrites all five position values together; the zero check on questionNum and the log line
     * only happen when a logger is configured.
     */
    public final void update(final short questionNum,
        final short previousQuestionNum, final short qCountNorm,
        final short qCountAbs,
        final CycleState cycleState) {

        if (this._logger != null) {
            if (questionNum == 0) {
                throw new RuntimeException("QNum may not be 0!");
            }

            this._logger.logMessage("MOVSTATE", "update(questionNum="
                + questionNum + ", previousQuestionNum=" + previousQuestionNum
                + ", qCountNorm=" + qCountNorm + ", qCountAbs=" + qCountAbs
                + ", cycleState=" + cycleState + ")");
        }
        this._questionNum = questionNum;

        this._previousQuestionNum = previousQuestionNum;

        this._qCountNorm = qCountNorm;
        this._qCountAbs = qCountAbs;

        this._cycleState = cycleState;
    }


    public final boolean isUpdateMovelet() {
        return this._updateMovelet;
    }

    public final short getQuestionNum() {
        return this._questionNum;
    }

    public final short getPreviousQuestionNum() {
        return this._previousQuestionNum;
    }

    public final short getQCountNorm() {
        return this._qCountNorm;
    }

    public final short getQCountAbs() {
        return this._qCountAbs;
    }

    public final CycleState getCycleState() {
        return this._cycleState;
    }

    public final boolean isLog() {
        return this._isLog;
    }

    public final byte getIntermoveletType() {
        return this._intermoveletType;
    }

    public final ManagerFactory getContext() {
        return this._context;
    }

    public final State getNextState() {
        return this._nextState;
    }

    public final State getPrevState() {
        return this._prevState;
    }

    public final State getParentStateNext() {
        return this._parentStateNext;
    }

    public final AppConfig getConfig() {
        return this._config;
    }

    public final DataaccessManager getCycleStore() {
        return this._cycleStore;
    }

    public final ErrorListener getFlow() {
        return this._flow;
    }

    public final CoreContext getStateCache() {
        return this._stateCache;
    }

    public final MoveletState getParent() {
        return this._parentMoveletState;
    }

    public final boolean isRoot() {
        return this._parentMoveletState == null;
    }

    /**
     * Returns the pending type and resets it to 0, so each value set by setPendingType is handed
     * out only once.
     */
    public final byte takePendingType() {
        final byte pendingType = this._pendingType;
        this._pendingType = 0;
        return pendingType;
    }

    public final State getReplyStateValue() {

        return this._replyState;
    }

    @Override
    public final String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append("MoveletState [");
        buf.append("_cycleState=").append(this._cycleState);
        buf.append(", _intermoveletChildStates=").append(
            this._intermoveletChildStates);
        buf.append(", _intermoveletType=").append(this._intermoveletType);
        buf.append(", _isFinalized=").append(this._isFinalized);
        buf.append(", _isLog=").append(this._isLog);
        // Only whether a parent exists is printed, not the parent itself, so the output does not
        // climb into a parent whose child table could print this state again.
        buf.append(", _parentMoveletState=").append(
            this._parentMoveletState != null);
        buf.append(", _parentStateNext=").append(this._parentStateNext);
        buf.append(", _parentStatePrev=").append(this._prevState);
        buf.append(", _previousQuestionNum=").append(this._previousQuestionNum);
        buf.append(", _qCountAbs=").append(this._qCountAbs);
        buf.append(", _qCountNorm=").append(this._qCountNorm);
        buf.append(", _questionNum=").append(this._questionNum);
        buf.append(", _updateMovelet=").append(this._updateMovelet);
        buf.append("]");
        return buf.toString();
    }

    /**
     * Uses the same current key as addChildState, so it only removes the child added under the
     * same question number and parameter values.
     */
    public final void removeChildState() {
        this._intermoveletChildStates.remove(buildKey());
    }

    /**
     * Returns null when no child was added under the current key.
     */
    public final MoveletState getChildState() {
        return (MoveletState)this._intermoveletChildStates.get(buildKey());
    }

    /**
     * Runs once: persist replies, save the reply-set counters, close the store, persist each
     * child, clear the children, drop the list entry of an uncompressed movelet, then set
     * _isFinalized. If a step throws, the flag stays false and the failure is rethrown as
     * ProtocolException 208 with this state's text and the movelet's muid, so a later call starts
     * again from the first step.
     */
    public final void persistState() {
        try {
            if (!this._isFinalized) {
                final ListManager listManager = this._context.getListManager();
                final Movelet movelet = this._cycleStore.getMovelet();

                final boolean replyPersisted = this._cycleState.persistReplies();
                // A false result from persistReplies only stops the method when logging is on;
                // otherwise the counters are still saved.
                if (this._isLog && !replyPersisted) {
                    throw new IllegalStateException(
                        "_cycleState.persistReplies() failed!");
                }

                /* Save updates of reply set */
                this._cycleStore.updateReplySet(this._questionNum,
                    this._qCountNorm, this._qCountAbs,
                    this._previousQuestionNum, true);

                this._cycleStore.close();

                final Enumeration childStates =
                    this._intermoveletChildStates.elements();
                while (childStates.hasMoreElements()) {
                    ((MoveletState)childStates.nextElement()).persistState();
                }

                // Clearing after the loop means children persisted here are not persisted again
                // from this state.
                this._intermoveletChildStates.clear();

                if (!movelet.isCompressed()) {
                    listManager.removeMovelet(movelet.getMuid());
                }

                this._isFinalized = true;
            }
        } catch (final Exception e) {
            throw new ProtocolException(
                (short) 208,
                toString(), e, (byte) 3, new Long(this._cycleStore
                    .getMovelet().getMuid()));
        }
    }
}
