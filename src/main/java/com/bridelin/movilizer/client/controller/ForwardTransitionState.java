/*
 * Commits a forward step. For each screen it runs the question's MEL, files the screen's replies
 * into the right cycle state, and works out the next question and cycle state. The replies are
 * filed into a new working cycle when the question opens a page, and into the current cycle
 * otherwise. Each screen's replies are encrypted into ReplyItem objects and stored as a Reply that
 * carries the question counters. After every screen is committed it tidies the child movelet state
 * and returns a TransitionSetupNewQuestionState, wrapped in a sync state. That sync state is a
 * MenuStartSyncState when data access is dirty and a SyncMoveletState otherwise.
 */
package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.layout.grid.QuestionState;
import com.bridelin.movilizer.client.model.Answer;
import com.bridelin.movilizer.client.model.Question;
import com.bridelin.movilizer.client.model.Reply;
import com.bridelin.movilizer.client.model.ReplyItem;
import com.bridelin.movilizer.client.cache.MoveletMelRunner;
import com.bridelin.movilizer.client.cycle.CycleState;
import com.bridelin.movilizer.client.cycle.MoveletState;
import com.bridelin.movilizer.client.cycle.StateRegistry;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.StringUtils;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public final class ForwardTransitionState extends DefaultControllerState {
    private final QuestionState[] screens;

    public ForwardTransitionState(MoveletState controller,
                                  QuestionState[] screens) {
        super(controller);
        this.screens = screens;
    }

    @Override
    public final State prepare() {
        try {
            // QnumAbs and Qnum are local copies that move up by one per screen, so each screen's
            // Reply has its own position. For example, two screens starting at QnumAbs 5 store
            // replies with 5 and 6. The loop variables that outlive it (newQNum, currentQ, resend,
            // newCycleState) end up holding the last screen's values.
            int num = screens.length;
            short QnumAbs = controller.getQCountAbs();
            short Qnum = controller.getQCountNorm();
            short currentQ = controller.getPreviousQuestionNum();
            CycleState newCycleState = null;
            boolean resend = false;
            short newQNum = 0;
            byte syncType = 0;
            byte action = 0;
            for (int idx = 0; idx < num; ++idx) {
                QuestionState screen = screens[idx];
                Answer ans = screen.getCurrentAnswer();
                Question q = screen.getQuestion();
                MoveletMelRunner mel = screen.getMelRunner();
                // The restrictions can override the answer's next question number. A negative
                // result means no next question, and that case takes the findExitState(0L) branch
                // below.
                newQNum = mel.runRestrictions(ans.getNextQuestionNo());
                CycleState curState = controller.getCycleState();
                StateRegistry curReplies = screen.getNewReplies();
                long pageMask = q.getPageMask();
                // cycle state that receives the replies of this screen
                CycleState workState;
                // A non-zero page mask opens a working cycle keyed by page type. Type 0 uses the
                // answer id as UTF-8 bytes. Type 1 uses the current time in milliseconds, type 3
                // uses the MEL parameter expression, and type 4 uses the first reply name; each of
                // these keys is encrypted. Any other type encrypts an empty string.
                if (0 != pageMask) {
                    byte pageType = q.getPageType();
                    String key;
                    switch (pageType) {
                        case 0:
                            key = String.valueOf(ans.getAnswerId());
                            break;
                        case 1:
                            key = Long.toString(System.currentTimeMillis());
                            break;
                        case 3:
                            key = mel.runParamExpr();
                            break;
                        case 4:
                            key = curReplies.getFirstName();
                            break;
                        default:
                            key = "";
                            break;
                    }
                    // These counters come from the controller, not from the local copies this loop
                    // moves forward, so a later screen still passes the controller's values.
                    short splitQ = controller.getPreviousQuestionNum();
                    short splitQnA = controller.getQCountAbs();
                    short splitQn = controller.getQCountNorm();
                    byte[] rawKey =
                            pageType == 0 ?
                                    StringUtils.toUtf8Bytes(key) : dataAccess.encryptString(key);
                    workState =
                            curState.pushWorkingCycle(q.getQuestionNumber(), splitQ,
                                    splitQnA, splitQn, pageMask, rawKey);
                } else {
                    workState = curState;
                }
                // The page key above is derived before this MEL run, while the replies that get
                // stored are fetched again just after it.
                mel.runMelOnLeaveOkPersist();
                StateRegistry newReplies = screen.getNewReplies();

                try {
                    Date now = config.currentDate();
                    short Qnum2 = q.getQuestionNumber();
                    Vector encAnsList = new Vector();
                    Enumeration e = newReplies.getStateEnumeration();
                    // Per-question key: the data access key, then the question's key data, then
                    // QnumAbs as two big-endian bytes. For example, QnumAbs 258 adds 0x01, 0x02.
                    byte[] tmpKey = ArrayUtils.concat(dataAccess.getKey(), q.getKeyData(),
                            new byte[]{(byte) (QnumAbs >> 8), (byte) (QnumAbs >> 0)});
                    while (e.hasMoreElements()) {
                        com.bridelin.movilizer.client.cycle.Answer reply = (com.bridelin.movilizer.client.cycle.Answer) e.nextElement();
                        // A reply whose answer id is not among the question's answers is logged,
                        // when a logger exists, and dropped. Answers with attribute type 7 store
                        // an empty text but keep their data bytes.
                        Answer sAns = q.findAnswer(reply.getAnswerId());
                        if (null != sAns) {
                            String replyText = null != sAns && 7 == sAns.getAttributeType() ? "" : reply.getReplyText();
                            String clientKey = reply.getClientKey();
                            byte[] data = reply.getData();

                            encAnsList.addElement(new ReplyItem(
                                    sAns, clientKey, replyText, data, dataAccess.getReplyCipher(), tmpKey));
                        } else if (null != logger) {
                            logger.logMessage("TRES", "PreparedReply for unknown Answer: " + reply);
                        }
                    }
                    byte[][] paramValues = workState.getParamValues();
                    ReplyItem[] encAnswers = new ReplyItem[encAnsList.size()];
                    encAnsList.copyInto(encAnswers);
                    Reply enc = new Reply(Qnum, QnumAbs, Qnum2,
                            currentQ, newQNum, now, paramValues, encAnswers,
                            resources.getCrypto());
                    workState.addReplies(enc, controller.isUpdateMovelet());
                } catch (Exception e) {
                    throw new ProtocolException((short) 603, workState, e);
                }
                ++QnumAbs;
                ++Qnum;
                // With a next question, the exit state is found in two steps: first by the next
                // question's page use, then by its other page use. When the exit state is
                // shallower than the current cycle, currentQ becomes the page state's previous
                // question number. resend is false when the cycle state changes. Otherwise it is
                // true when the page default is negative, or when the next question differs from
                // this one.
                if (newQNum >= 0) {
                    Question nextQ = dataAccess.getQuestion(new Short(newQNum));
                    long nextPageMask = nextQ.getPageUse();
                    CycleState pageState = workState.findExitState(nextPageMask);
                    nextPageMask = nextQ.getOtherPageUse();
                    CycleState nextState = pageState.findExitState(nextPageMask);
                    short qcurr = q.getQuestionNumber();
                    currentQ =
                            nextState.getDepth() < curState.getDepth() ?
                                    pageState.getPrevQNum() : qcurr;
                    resend = curState != nextState ? false : q.getPageDefault() >= 0 ? newQNum != qcurr : true;
                    newCycleState = nextState;
                } else {
                    CycleState nextState = workState.findExitState(0L);
                    currentQ = q.getQuestionNumber();
                    resend = false;
                    newCycleState = nextState;
                }
                // The chosen cycle state commits its working cycle, whichever branch picked it.
                newCycleState.commitWorkingCycle();
                // Only the root controller keeps the child's pending sync type, and it is handed
                // on through SyncMoveletState below. A non-root controller stores it with
                // setPendingType and clears the local copy. A child with intermovelet type 0 is
                // removed. Otherwise the next steps run only for an update movelet: data access is
                // closed, and type 1 also persists the child and then removes it.
                MoveletState childState = controller.getChildState();
                if (null != childState) {
                    syncType = childState.takePendingType();
                    if (!controller.isRoot()) {
                        controller.setPendingType(syncType);
                        syncType = 0;
                    }
                    byte uMode = childState.getIntermoveletType();
                    if (0 == uMode) {
                        controller.removeChildState();
                    } else if (controller.isUpdateMovelet()) {
                        dataAccess.close();
                        if (1 == uMode) {
                            childState.persistState();
                            controller.removeChildState();
                        }
                    }
                }
                // The largest action over all screens is kept and passed on to the next question
                // setup.
                action = (byte) Math.max(action, ans.getAction());
            }
            TransitionSetupNewQuestionState tstate = new TransitionSetupNewQuestionState(controller,
                    newQNum, currentQ, newCycleState, resend, false, action, num);
            State state;
            // When data access is dirty, the loaded questions are cleared and data access is
            // closed before a MenuStartSyncState with type 49 runs ahead of the transition.
            // Otherwise SyncMoveletState syncs only if syncType is one of its listed types.
            if (dataAccess.isDirty()) {
                if (logger != null) {
                    logger.logMessage("TRES", "Online Sync is triggered!");
                }
                dataAccess.clearQuestions();
                dataAccess.close();
                state = new MenuStartSyncState(context, tstate, 49, dataAccess);
            } else {
                if (logger != null) {
                    logger.logMessage("TRES", "Forward navigation: nextState=" + tstate);
                }
                state = new SyncMoveletState(controller, syncType, tstate);
            }
            return state;
        } catch (Exception e) {
            throw new ProtocolException((short) 602, this, e);
        }
    }

    @Override
    public final Boolean getRunFlag() {
        return Boolean.TRUE;
    }

    @Override
    public final Boolean getStopFlag() {
        return null;
    }

    @Override
    public final String toString() {
        StringBuffer text = new StringBuffer();
        text.append("ControllerStateMoveletTransitionForwardResume");
        return text.toString();
    }

}
