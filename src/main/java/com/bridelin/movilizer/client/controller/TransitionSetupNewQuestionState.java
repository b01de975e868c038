package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.cycle.CycleState;
import com.bridelin.movilizer.client.cycle.MoveletState;
import com.bridelin.movilizer.client.common.ProtocolException;

/**
 * This state moves the currently processed movelet to a new question.
 * <br />
 * <br />
 * The question numbers -1, -2 and -3 finalize the movelet instead; only -1 passes <code>true</code>
 * to the finalized state.
 * <br />
 * <br />
 * For any other question number the new question count is limited by the reply store (or, if requested,
 * by the current cycle when it is deeper than the reply store). When the limit applies, the previous question
 * number is taken from the reply store or the current cycle instead of the given prevQNum.
 */
public final class TransitionSetupNewQuestionState extends DefaultControllerState
{
//---- INSTANCE ATTRIBUTES -----------------------------------------------------------------------

    private final boolean _updateReply;
    private final short _prevQNum;
    private final short _qNum;
    private final boolean _limitByReply;
    private final byte _code;
    private final int _qCountOffset;
    private final CycleState _store;

//---- CONSTRUCTOR -------------------------------------------------------------------------------

    /**
     * Create a new instance of ControllerStateMoveletTransitionSetupNewQuestionState.
     * @param controller The controller instance that is used for this state
     * @param qNum The new question number. It may not be 0; -1, -2 and -3 finalize the movelet.
     * @param prevQNum The previous question number for the new question, used when the new question count
     * is not limited by the reply store.
     * @param store The reply store.
     * @param updateReply Whether the replies of the reply store are invalidated when the question count is limited.
     * @param limitByReply Whether to limit to the current cycle when it is deeper than the reply store.
     * @param code The pending type passed to the movelet state
     * @param qCountOffset An offset added to the current question counts
     */
    public TransitionSetupNewQuestionState(
        final MoveletState controller, final short qNum, final short prevQNum,
        final CycleState store, final boolean updateReply, final boolean limitByReply, final byte code, final int qCountOffset)
    {
        super(controller);
        _qNum           = qNum;
        _store          = store;
        _updateReply    = updateReply;
        _limitByReply   = limitByReply;
        _code           = code;
        _prevQNum       = prevQNum;
        _qCountOffset   = qCountOffset;
        // The zero check runs only when a logger is present; without one, a zero question number
        // is accepted here.
        if (logger != null && qNum == 0) throw new IllegalArgumentException("QNum may not be 0!");
    }

//---- ControllerState INTERFACE -----------------------------------------------------------------

    @Override
    public final State prepare()
    {
        State nextState;

        try
        {
            // Get actual values
            final CycleState thisStore = controller.getCycleState();
            // Both counts are shifted by the same offset and cast back to short, so a sum above
            // 32767 wraps negative. For example, count 5 with offset 2 gives 7.
            final short actualNewQCountAbs = (short)(controller.getQCountAbs() + _qCountOffset);
            final short desiredNewQCountNorm = (short)(controller.getQCountNorm() + _qCountOffset);

            // Defaults unless constrained by the reply store
            short actualNewPrevQNum = _prevQNum;
            short actualNewQCountNorm = desiredNewQCountNorm;

            // Only -3, -2 and -1 finalize the movelet; every other value goes through the question
            // setup below.
            switch (_qNum)
            {
                case -3:
                case -2:
                case -1:
                    // The pending type is set before the finalized state is built. Only -1 passes
                    // true; -2 and -3 pass false.
                    controller.setPendingType(_code);
                    nextState = new FinalizedMoveletState(controller, _qNum == -1);
                    break;

                default:
                    // Constrain to boundaries
                    final boolean depthReducedReply        = (thisStore.getDepth() > _store.getDepth()) && _limitByReply;
                    final short maxQCountNorm          = depthReducedReply ? thisStore.getQCountNorm() : _store.findReplyQNum(_qNum);

                    // A negative maximum means no cap, so the desired count stands. For example,
                    // desired 7 with max 5 becomes 5, while desired 7 with max -1 stays 7.
                    if (desiredNewQCountNorm > maxQCountNorm && maxQCountNorm >= 0)
                    {
                        // Mapping to max allowed question.
                        final short depthReducedPrevQNum = (thisStore.getDepth() > _store.getDepth()) && _limitByReply
                                                                    ? thisStore.getPrevQNum()
                                                                    : _store.findPrevQNum(_qNum);
                        actualNewPrevQNum = depthReducedPrevQNum;

                        // Replies beyond the cap are invalidated before the capped count replaces
                        // the desired one.
                        if (_updateReply)
                            _store.invalidateReplies(maxQCountNorm, controller.isUpdateMovelet());

                        if (debugEnabled && actualNewPrevQNum == 0)
                        {
                            throw new IllegalStateException(
                                    "_actualNewPrevQNum is 0 (this=" + getClass() + ")"
                                );
                        }

                        actualNewQCountNorm = maxQCountNorm;
                    }
                    else
                    {
                        // Just test for _prevQNum's validity
                        if (debugEnabled && actualNewPrevQNum == 0)
                        {
                            throw new IllegalStateException(
                                    "_actualNewPrevQNum is 0 (this=" + getClass() + ")"
                                );
                        }

                        actualNewQCountNorm = desiredNewQCountNorm;
                    }

                    // Now build the new state
                    if (logger != null) logger.logMessage("SNQS", "_setupNewState(): actualNewQCountAbs=" + actualNewQCountAbs + ", " +
                                        "actualNewQCountNorm=" + actualNewQCountNorm + ", desiredNewQCountNorm=" + desiredNewQCountNorm + ", " +
                                        "replyMaxQCount=" + maxQCountNorm);

                    // For update movelets, replies are persisted first; the reply set is then
                    // written only when the store is the root.
                    if (controller.isUpdateMovelet())
                    {
                        _store.persistReplies();

                        if (_store.isRoot())
                        {
                            dataAccess.updateReplySet(_qNum, actualNewQCountNorm, actualNewQCountAbs, actualNewPrevQNum, false);
                        }
                    }

                    // With a logger set, a non-positive question number is rejected before the
                    // movelet state is changed.
                    if (logger != null && _qNum <= 0) throw new IllegalStateException("_newQuestionNumber=" + _qNum);
                    controller.update(_qNum, actualNewPrevQNum, actualNewQCountNorm, actualNewQCountAbs, _store);

                    final State replyState;

                    // A reply state already held by the movelet state takes precedence over a new
                    // question state.
                    if (controller.getReplyStateValue() != null)
                    {
                        replyState = controller.getReplyStateValue();
                    }
                    else
                    {
                        replyState = new QuestionControllerState(controller, _limitByReply);
                    }

                    nextState = new SyncMoveletState(controller, _code, replyState);
                    break;
            }
        }
        catch (Exception e)
        {
            // Every failure in the setup, including the debug checks, surfaces as protocol error
            // 604.
            throw new ProtocolException((short) 604, controller, e);
        }

        return nextState;
    }

    @Override
    public final Boolean getRunFlag()
    {
        return Boolean.TRUE;
    }

    @Override
    public final Boolean getStopFlag()
    {
        return Boolean.TRUE;
    }

    @Override
    public final String toString()
    {
        return "ControllerStateMoveletTransitionSetupNewQuestionState";
    }
}
