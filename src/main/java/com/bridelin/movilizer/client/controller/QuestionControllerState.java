/*
 * Interactive state for one question, or for a grid of consecutive questions that share an
 * attribute type. prepare builds one QuestionState per screen and restores it. It also handles
 * question type 40, which starts a sub-movelet or a child movelet, and type 41, which moves
 * forward or back at once without being shown. createChildState maps events to answers, forward,
 * back or finish. A forward step goes through MoveletValidationState with a
 * ForwardTransitionState, and goBack works out the previous question and, when leaving a cycle,
 * rolls it back. Copies made after an answer share the same screens array.
 */
package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.EventDataValue;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.layout.grid.GridModel;
import com.bridelin.movilizer.client.layout.grid.QuestionState;
import com.bridelin.movilizer.client.core.store.Channel;
import com.bridelin.movilizer.client.model.Answer;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.model.Question;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.dataaccess.DataaccessManager;
import com.bridelin.movilizer.client.cycle.CycleState;
import com.bridelin.movilizer.client.cycle.MoveletState;
import com.bridelin.util.StringUtils;

import java.util.Vector;

public final class QuestionControllerState extends AbstractMoveletState {
    /**
     * Null until the first prepare builds it. The private copy constructors share this array, so
     * answers already applied stay in the screens.
     */
    private QuestionState[] screens;
    private Question currentQuestion;
    /**
     * The display order of the question, or of the last grid question. It drives the first timeout
     * and the branch taken on event 230.
     */
    private int questionIndex = 0;
    private final boolean backFlag;

    /**
     * The checks run only with debug logging: they need a cycle state and a previous question
     * number other than 0.
     */
    public QuestionControllerState(MoveletState controller, boolean backFlag) {
        super(controller);
        if (debugEnabled) {
            CycleState cycleState = controller.getCycleState();
            if (null == cycleState) {
                throw new NullPointerException("CycleState is null");
            }
            if (0 == controller.getPreviousQuestionNum()) {
                throw new IllegalArgumentException("prevQNum must not be null!");
            }
        }
        this.backFlag = backFlag;
    }

    /**
     * Copy that keeps backFlag and the screens. currentQuestion and questionIndex are computed
     * again by the next prepare.
     */
    private QuestionControllerState(QuestionControllerState oldState) {
        super(oldState.controller);
        backFlag = oldState.backFlag;
        screens = oldState.screens;
    }

    /**
     * Used as the stay-on-question state of a single-screen transition. It shares the screens, and
     * its backFlag is true.
     */
    private QuestionControllerState(QuestionControllerState oldState, boolean backFlag) {
        super(oldState.controller);
        this.backFlag = true;
        screens = oldState.screens;
    }

    /**
     * A grid reply is an Object[] with one element per screen, and a single-screen reply is passed
     * as it is. A fresh copy is returned so the engine prepares the state again with the updated
     * selections.
     */
    private State applyAnswers(Object reply) {
        int num = screens.length;
        int idx;
        if (num > 1) {
            Object[] t = (Object[]) reply;
            for (idx = 0; idx < num; ++idx) {
                screens[idx].applySelection(t[idx]);
            }
        } else {
            screens[0].applySelection(reply);
        }
        return new QuestionControllerState(this);
    }

    /**
     * Applies the reply and values of every screen and collects the resulting replies for
     * MoveletValidationState. That state gets the state to stay in or go back to, the forward
     * transition, questionIndex and the first screen's extra. A grid reply that is not an Object[]
     * raises error 202. Any failure, including that one, is wrapped as error 204.
     */
    private State buildTransition(Object reply) {
        try {
            int num = screens.length;
            Vector replies = new Vector();
            if (debugEnabled && 0 >= num) {
                throw new IllegalStateException();
            }
            int idx;
            State state;
            if (num > 1) {
                if (!(reply instanceof Object[])) {
                    throw new ProtocolException((short) 202, "num=" + num + " obj=" + reply);
                }
                state = this;
                Object[] t = (Object[]) reply;
                for (idx = 0; idx < num; ++idx) {
                    QuestionState screen = screens[idx];
                    if (debugEnabled && null == screen) {
                        throw new IllegalStateException();
                    }
                    screen.applySelectionAndValues(t[idx], replies);
                }
            } else {
                if (debugEnabled && null == screens[0]) {
                    throw new IllegalStateException();
                }
                screens[0].applySelectionAndValues(reply, replies);
                // A single type 41 question is never shown again, so the fallback is a back
                // navigation rather than a copy of this state.
                state =
                        screens[0].getQuestion().getQuestionType() == 41 ?
                                new BackNavigationState(this) :
                                new QuestionControllerState(this, true);
            }
            ForwardTransitionState transition = new ForwardTransitionState(controller, screens);
            return new MoveletValidationState(
                    controller, replies, state, transition, questionIndex, screens[0].getExtra());
        } catch (Exception e) {
            throw new ProtocolException((short) 204,
                    "" + StringUtils.stringOrEmpty(reply), e, (byte) 3);
        }
    }

    /**
     * The screens' MEL is committed in reverse order. When Qprev is -2, or differs from the
     * cycle's initial question, the previous question is searched inside the same cycle and resend
     * is set. Otherwise this is the first question of the cycle, so the previous number is taken
     * from the cycle, the working cycle is rolled back into the parent, and the parent becomes
     * current. A cycle without a parent fails. The log line in finally is written even when this
     * fails.
     */
    final State goBack() {
        try {
            boolean resend = false;
            for (int idx = screens.length - 1; idx >= 0; --idx) {
                screens[idx].commitMel();
            }
            CycleState state = controller.getCycleState();
            short Q, Qprev = controller.getPreviousQuestionNum();
            // For example, if Qprev is 12 and the cycle's initial question is 10, the step stays
            // in the cycle. If Qprev is 10, the step leaves the cycle.
            if (Qprev == -2 || state.getInitQNum() != Qprev) {
                resend = true;
                Q = state.findPrevQNum(Qprev);
            } else {
                Q = state.getPrevQNum();
                if (debugEnabled) {
                    short QprevIter = state.findPrevQNum(Qprev);
                    if (QprevIter != Q) {
                        throw new IllegalStateException("Invalid prevQNum on back operation: " +
                                (int) QprevIter + " != " + (int) Q);
                    }
                }
                CycleState nextState = state.getParent();
                if (null == nextState) {
                    throw new RuntimeException("Invalid cycle cancel: newCycleState=" + nextState
                            + ", _currentQPrevNum=" + (int) Qprev);
                }
                nextState.rollbackWorkingCycle(state);
                state = nextState;
            }
            return new TransitionSetupNewQuestionState(controller, Qprev, Q, state, resend, true, (byte) 0, 1);
        } catch (Exception e) {
            throw new ProtocolException((short) 601, this, e);
        } finally {
            if (null != logger) {
                logger.logMessage("CSQ",
                        "Back navigation: oldQuestionState=" + this);
            }
        }
    }

    /**
     * Returns true only when every screen is active; with no screens it returns true.
     */
    private boolean allAnswered() {
        for (int i = 0; i < screens.length; i++) {
            if (!screens[i].isActive()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final State prepare() {
        State state = this;
        try {
            short questionNum = controller.getQuestionNum();
            currentQuestion = dataAccess.getQuestion(questionNum);
            questionIndex = currentQuestion.getDisplayOrder();
            int screenNum;
            // The screen count is decided only once. It is 1 when the attribute type is 0 or the
            // main controller's mode is 0 or less.
            if (null == screens) {
                byte attributeType = currentQuestion.getAttributeType();
                if (0 == attributeType
                        || context.getController().getMode() <= 0) {
                    screenNum = 1;
                } else {
                    Question oldQ = dataAccess.getQuestion(controller.getPreviousQuestionNum());
                    // When the previous question had the same attribute type and this one has
                    // navigation, one screen is built and restored, and event 241 is handled at
                    // once. If the first screen is complete, that is a back navigation.
                    if (null != oldQ && oldQ.getAttributeType() == attributeType &&
                            currentQuestion.hasNavigation()) {
                        screenNum = 1;
                        screens = new QuestionState[screenNum];
                        screens[0] = new QuestionState(0, context, config,
                                controller.getCycleState(), questionNum, dataAccess);
                        screens[0].buildTable();
                        screens[0].restoreState();
                        state = createChildState(241, null);
                        return state;
                    }
                    screenNum = 1;
                    // Follows getCommonNextQuestionNo links while the attribute type matches. For example,
                    // if Q10 and Q11 have type 5 and Q12 has type 2, there are 2 screens, and
                    // questionIndex comes from Q11.
                    for (Question iter = currentQuestion; ; ++screenNum) {
                        iter = dataAccess.getQuestion(iter.getCommonNextQuestionNo());
                        if (null == iter || iter.getAttributeType() != attributeType) {
                            break;
                        }
                        questionIndex = iter.getDisplayOrder();
                    }
                }
                screens = new QuestionState[screenNum];
            } else {
                screenNum = screens.length;
            }
            // Each pass builds the screen if needed and restores it, then moves questionNum to the
            // first answer's next question, so the grid screens follow that chain.
            loop:
            for (int idx = 0; idx < screenNum; ++idx) {
                Question q = dataAccess.getQuestion(questionNum);
                if (null == screens[idx]) {
                    screens[idx] = new QuestionState(idx, context, config,
                            controller.getCycleState(), questionNum, dataAccess);
                    screens[idx].buildTable();
                }

                screens[idx].restoreState();
                int questionType = q.getQuestionType();
                switch (questionType) {
                    // The image id names another movelet. Data access is closed before that
                    // movelet's channel is opened. Nothing special happens unless the header's
                    // flag is 0. For image type 3, a back step goes back, and otherwise the reply
                    // state is set to start that movelet and the state moves forward.
                    case 40:
                        long muid = q.getImageId();
                        if (0L != muid) {
                            Movelet hostMovelet = dataAccess.getMovelet();
                            short replyCount = dataAccess.getReplyCount();
                            dataAccess.close();
                            Channel channel = dataAccess.getMoveletStore().getChannel(muid);
                            if (null != channel) {
                                Movelet movelet = channel.getHeader();
                                if (null != movelet && 0 == movelet.getFlag()) {
                                    try {
                                        State nextState = controller.getNextState();
                                        if (3 == q.getImageType()) {
                                            if (backFlag) {
                                                state = createChildState(241, null);
                                            } else {
                                                controller.setReplyState(new StartMoveletControllerState(context, nextState, muid));
                                                state = buildTransition(null);
                                            }
                                            break loop;
                                        }
                                        dataAccess.clearQuestions();
                                        // With no child yet and not going back, a child
                                        // MoveletState is built. Its resume and forward states
                                        // re-deliver events 241 and 240 to this state. The child's
                                        // data access is opened on the target movelet and gets
                                        // this movelet's muid, reply count and parameter values.
                                        // If that data access has no cipher, it is closed and no
                                        // child is made.
                                        MoveletState childState = controller.getChildState();
                                        if (childState == null && !backFlag) {
                                            DeferredControllerState resume =
                                                    new DeferredControllerState(this, 241, new EventDataValue(null));
                                            DeferredControllerState forward =
                                                    new DeferredControllerState(this, 240, new EventDataValue(null));
                                            DataaccessManager subAccess =
                                                    new DataaccessManager(context, muid, hostMovelet.getMuid(), replyCount, controller.getCycleState().getParamValues());
                                            if (subAccess.hasCipher()) {
                                                childState =
                                                        new MoveletState(context, nextState, resume, forward, config,
                                                                subAccess, settings, resources, q.getImageType(), controller);
                                            } else {
                                                subAccess.close();
                                            }
                                        }
                                        // An existing or new child takes over by pushing its
                                        // movelet onto the opened list, and a question state runs
                                        // on the child. Without a child, a back step goes back.
                                        // Otherwise the loop goes on as for a normal question.
                                        if (childState != null) {
                                            context.getListManager().pushOpenedMovelet(new Long(movelet.getMuid()));
                                            state = new QuestionControllerState(childState, false);
                                            break loop;
                                        }
                                        if (backFlag) {
                                            state = createChildState(241, null);
                                            break loop;
                                        }
                                    } catch (Exception e) {
                                        throw new ProtocolException((short) 207, "" + movelet, e, (byte) 3);
                                    }
                                }
                            }
                        }
                        break;
                    case 41:
                        // Type 41 is never displayed: it goes back when backFlag is set and moves
                        // forward otherwise.
                        state = backFlag ? goBack() : buildTransition(null);
                        break loop;
                    default:
                        break;
                }
                Answer[] answers = q.getAnswers();
                questionNum = answers[0].getNextQuestionNo();
            }
            return state;
        } catch (Exception e) {
            throw new ProtocolException((short) 200, "" + controller, e, (byte) 3);
        }
    }

    @Override
    public final int getId() {
        // The id is 10 for a grid and 9 for a single screen. An empty screens array fails, and a
        // null one, before prepare, throws as well.
        if (screens.length <= 0) {
            throw new IllegalStateException("No Screendata!");
        }
        return screens.length > 1 ?
                0x0000000a : 0x00000009;
    }

    @Override
    public final State createChildState(int evType, EventData event) {
        State state = this;
        try {
            Movelet movelet = dataAccess.getMovelet();
            String moveletName = movelet.getName();
            // Each event first logs in with the movelet's name, and a failure there is wrapped as
            // error 201 like any other.
            context.loginWithName(moveletName);
            switch (evType) {
                // When questionIndex is positive, the state moves forward only if all screens are
                // active, and otherwise stays. When it is 0 or negative, the state goes back.
                case 230:
                    if (questionIndex > 0) {
                        if (allAnswered()) {
                            state = createChildState(240, event);
                        }
                    } else {
                        state = createChildState(241, event);
                    }
                    break;
                case 231:
                    // After the session expires, control falls through to 242 and the movelet is
                    // finalized without the back stack.
                    context.expireSession();
                case 242:
                    state = new FinalizedMoveletState(controller, false);
                    break;
                case 240:
                    state = buildTransition(event.getValue());
                    break;
                case 241:
                    // Going back needs the first screen to be complete. Otherwise this throws only
                    // when the application has a logger, and without one the state stays as it is.
                    if (screens[0].isComplete()) {
                        state = goBack();
                    } else if (null != context.getAppConfig().getLogger()) {
                        throw new IllegalStateException(
                                "Backnavigation is not allowed: " + evType + " " + event);
                    }
                    break;
                case 244:
                    state = applyAnswers(event.getValue());
                    break;
            }
        } catch (Exception e) {
            throw new ProtocolException(
                    (short) 201, evType + "/" + event, e, (byte) 4);
        }
        return state;
    }

    @Override
    public final Integer[] getTimeouts() {
        // There are always two slots, and a null slot means no timeout. The first is
        // abs(questionIndex) seconds, so both 3 and -3 give 3000 ms. The second is the remaining
        // session time when a session is valid for this movelet's name.
        return new Integer[]{
                0 != questionIndex ? new Integer(Math.abs(questionIndex) * 1000) : null,
                context.isSessionValid(dataAccess.getMovelet().getName()) ?
                        new Integer((int) context.getSessionRemainingMillis()) : null
        };
    }

    @Override
    public final Boolean getRunFlag() {
        return Boolean.TRUE;
    }

    @Override
    public final Boolean getStopFlag() {
        return Boolean.TRUE;
    }

    @Override
    public final Record getStatus() {
        if (logger != null) {
            if (null == screens || screens.length <= 0) {
                throw new IllegalStateException(
                        "No screenData in getScreenData");
            }
        }
        if (screens.length <= 0) {
            throw new IllegalStateException("No Screendata!");
        }
        // A grid gets a GridModel over all screens with the current question's attribute flag and
        // hint, and a single screen is returned as its own status.
        return screens.length > 1 ?
                new GridModel(screens,
                        currentQuestion.hasAttributeFlag(), currentQuestion.getHint()) :
                screens[0];
    }

    @Override
    public final String toString() {
        StringBuffer str = new StringBuffer();
        str.append("MSQ=[");
        str.append("back=").append(backFlag);
        if (null != screens) {
            for (int i = 0; i < screens.length; i++) {
                str.append(",");
                str.append(screens[i]);
            }
        }
        str.append("]");
        return str.toString();
    }
}
