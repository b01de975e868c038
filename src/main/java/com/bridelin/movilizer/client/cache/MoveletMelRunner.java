/*
 * Runs the compiled MEL byte blocks attached to one question and acts as the environment those
 * blocks call back into while they run. The public run methods take a block from the question,
 * hand it to the inherited runBytecode, runProgram or evaluateText, and report any failure to the
 * error listener instead of rethrowing it. The overridden callbacks read answers from the old
 * registry, write answers into the new registry, change per-answer cycles held in the question
 * table, and fill a shared placeholder map that validation results carry. The private store and
 * lookup helpers wrap their failures in ProtocolException and throw it to the caller. How an
 * answer is stored depends on the question type: some types blank the existing texts first and
 * type 3 keeps only one answer.
 */
package com.bridelin.movilizer.client.cache;

import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.sorting.QuickSorter;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.dataaccess.DataaccessManager;
import com.bridelin.movilizer.client.cycle.Answer;
import com.bridelin.movilizer.client.cycle.CycleState;
import com.bridelin.movilizer.client.cycle.QuestionCycle;
import com.bridelin.movilizer.client.cycle.QuestionTable;
import com.bridelin.movilizer.client.cycle.StateRegistry;
import com.bridelin.movilizer.client.model.AnswerItem;
import com.bridelin.movilizer.client.model.Question;
import com.bridelin.movilizer.client.model.QuestionRestriction;
import com.bridelin.movilizer.client.model.Validation;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MoveletMelRunner extends MelEnvironment{

    /**
     * Question whose byte blocks are run; findAnswer on it maps answer ids to definitions, and its
     * question type drives how storeAnswer treats the registry.
     */
    private final Question movelet;
    /**
     * When true, setNamedText always copies the new text into the new answers; when false, it does
     * so only for a predefined answer that has no old answer yet.
     */
    private final boolean replaceAnswers;
    /**
     * Same manager passed to the superclass; it supplies the cipher, the online variables,
     * parameter decryption and the movelet muid used in error reports.
     */
    private final DataaccessManager session2;
    /**
     * Only read in the shown code: the getters ending in Old, and the existence check in
     * setNamedText.
     */
    private final StateRegistry oldAnswers;
    /**
     * Written by storeAnswer through every setter, read by the getters ending in New, and emptied
     * by clearAnswerValues.
     */
    private final StateRegistry newAnswers;
    private CycleState paramStore;
    /**
     * Cycles are looked up by answer id plus client key; every setter that finds no cycle for the
     * pair does nothing.
     */
    private final QuestionTable answerStore;
    /**
     * Shared map: setPlaceholder fills it, and runValidationExpressions passes it to each matching
     * validation through setExtras.
     */
    private final Hashtable placeholders;

    
    /**
     * Keeps the given registries, table and map as references, so changes made here are visible to
     * whoever passed them in; errors is the inherited listener taken from the factory.
     */
    public MoveletMelRunner(final ManagerFactory clientCache, final DataaccessManager dataAccessManager, final Question movelet, final QuestionTable answerManager, final CycleState paramManager, final StateRegistry oldAnswers, final StateRegistry newAnswers, final Hashtable placeholders, final boolean replaceAnswers) {
        super(clientCache, dataAccessManager);
        this.errors = clientCache.getErrorListener();
        this.session2 = dataAccessManager;
        this.answerStore = answerManager;
        this.paramStore = paramManager;
        this.movelet = movelet;
        this.replaceAnswers = replaceAnswers;
        this.oldAnswers = oldAnswers;
        this.newAnswers = newAnswers;
        this.placeholders = placeholders;
    }

    /**
     * Returns the id of whichever answer the Hashtable enumeration yields first. That order
     * follows hash buckets, not insertion, so with several answers the pick is not tied to the
     * order they were added. A null or empty registry gives null.
     */
    private static Short firstAnswerKey(StateRegistry answers) {
        if (answers != null) {
            Hashtable states = answers.getStates();
            if (!states.isEmpty()) {
                return ((Answer) states.elements().nextElement()).getAnswerIdShort();
            }
        }
        return null;
    }
    
    /**
     * Resolves a client key in two steps. First it uses the client key of the first enumerated
     * answer in the registry. If that is missing, it uses the client key that the question defines
     * for answerId. Example: the registry holds one answer whose key is null and answerId is 5, so
     * the result is movelet.findAnswer(5).getClientKey(). Step 2 also runs when the registry
     * itself is null.
     */
    private String resolveAnswerValue(StateRegistry answers, Short answerId) {
        String clientKey;
        // 1. client key of the first stored answer
        if (answers != null) {
            Hashtable states = answers.getStates();
            Answer first;
            if (!states.isEmpty() && (first = (Answer) states.elements().nextElement()).getClientKey() != null) {
                clientKey = first.getClientKey();
            } else {
                clientKey = null;
            }
            if (clientKey != null) {
                return clientKey;
            }
        }
        // 2. fallback: client key defined for the answer on the question
        if (answerId != null && this.movelet != null) {
            com.bridelin.movilizer.client.model.Answer answer = this.movelet.findAnswer(answerId.shortValue());
            if (answer == null) clientKey = null;
            else clientKey = answer.getClientKey();
        } else {
            clientKey = null;
        }
        return clientKey;
    }
    
    /**
     * Matches on answer id only and ignores client keys, so when several answers share an id the
     * first one in enumeration order wins. A null registry fails inside the try and is rethrown as
     * ProtocolException 392.
     */
    private String findAnswerText(final StateRegistry oldAnswers2, final short answerId) {
        try {
            for (Enumeration e = oldAnswers2.getStates().elements(); e.hasMoreElements(); ) {
                Answer answer = (Answer) e.nextElement();
                if (answer.getAnswerId() == answerId) return answer.getReplyText();
            }
            return null;
        }
        catch (Exception eParse) {
            throw new ProtocolException((short) 392, oldAnswers2 + "/" + answerId, eParse, (byte) 3, session2.getMovelet().getMuid());
        }
    }
    
    /**
     * Exact lookup by id and client key. A null registry gives null here, not an exception as in
     * findAnswerText.
     */
    private String getAnswerText(StateRegistry oldAnswers2, short answerId, String clientKey) {
        try {
            String replyText = null;
            if (oldAnswers2 != null) {
                Answer answer = oldAnswers2.findState(answerId, clientKey);
                if (answer != null) replyText = answer.getReplyText();
            }
            return replyText;
        }
        catch (Exception eParse) {
            throw new ProtocolException((short) 392, oldAnswers2 + "/" + answerId + "/" + clientKey, eParse, (byte) 3, session2.getMovelet().getMuid());
        }
    }

    /**
     * Upserts one answer into the registry after a type-specific step. For types 2, 6, 7, 13 and
     * 14, a non-blank reply first blanks every stored text. Type 3 empties the registry, so after
     * the call it holds only this answer. Example: for a type 3 question holding answers 1 and 2,
     * storing answer 3 leaves only 3.
     */
    private void storeAnswer(StateRegistry answers, short answerId, String clientKey, String replyText, byte[] replyData) {
        switch (this.movelet.getQuestionType()) {
            case 2:
            case 6:
            case 7:
            case 13:
            case 14:
                // a non-blank reply text resets the texts of the stored answers
                if ( !StringUtils.isBlank(replyText)) {
                    // Texts are set to an empty string rather than removed: the entries and their
                    // data stay, and the target answer gets its new text just below.
                    for (Enumeration ef = answers.getStateEnumeration(); ef.hasMoreElements(); ) ((Answer)ef.nextElement()).setReplyText("");
                }
                break;
            case 3:
                answers.clear();
                break;
            default:
                break;
        }
        // After the type 3 clear this lookup always misses, so a new Answer is added.
        Answer answer = answers.findState(answerId, clientKey);
        if (answer == null) answers.addState(new Answer(answerId, clientKey, replyText, replyData));
        else {
            // A null text or null data keeps the previous value, so passing null cannot clear a
            // field of an existing answer.
            if (replyText != null) answer.setReplyText(replyText);
            if (replyData != null) answer.setData(replyData);
        }
    }
    
    /**
     * Resolves the pair through the question table and stores under the cycle's own answer id and
     * client key rather than the arguments. If no cycle exists, nothing is stored and no error is
     * raised; any failure is rethrown as code 391.
     */
    private void storeAnswerByClientKey(StateRegistry answers, short answerId, String clientKey, String replyKey, byte[] replyData) {
        try {
            QuestionCycle cycle = this.answerStore.findCycle(answerId, clientKey);
            if (cycle != null) {
                storeAnswer(answers, cycle.getAnswerId(), cycle.getClientKey(), replyKey, replyData);
            }
        }
        catch (Exception eParse) {
            throw new ProtocolException((short) 391, answers + "/" + answerId + "/" + clientKey + "/" + replyKey, eParse, (byte) 3, session2.getMovelet().getMuid());
        }
    }
    
    /**
     * Data counterpart of findAnswerText, using the same id-only, first-match rule; failures
     * become code 393.
     */
    private byte[] findAnswerData(final StateRegistry oldAnswers2, final short answerId) {
        try {
            for (Enumeration e = oldAnswers2.getStates().elements(); e.hasMoreElements(); ) {
                Answer answer = (Answer) e.nextElement();
                if (answer.getAnswerId() == answerId) return answer.getData();
            }
            return null;
        }
        catch (Exception eParse) {
            throw new ProtocolException((short) 393, oldAnswers2 + "/" + answerId, eParse, (byte) 3, session2.getMovelet().getMuid());
        }
    }
    
    /**
     * Data counterpart of getAnswerText: an exact pair lookup where a null registry gives null.
     */
    private byte[] getAnswerData(StateRegistry oldAnswers2, short answerId, String clientKey) {
        try {
            byte[] data = null;
            if (oldAnswers2 != null) {
                Answer answer = oldAnswers2.findState(answerId, clientKey);
                if (answer != null) data = answer.getData();
            }
            return data;
        }
        catch (Exception eParse) {
            throw new ProtocolException((short) 393, oldAnswers2 + "/" + answerId + "/" + clientKey, eParse, (byte) 3, session2.getMovelet().getMuid());
        }
    }

    /**
     * Every run method except runRestrictions uses this to skip both the logging and the execution
     * when a block has no content.
     */
    private static boolean hasContent(byte[] expr) {
        return !ArrayUtils.isEmpty(expr);
    }
    
    /**
     * Runs the block from getEnaBytes for its side effects only. A failure is reported as code 358
     * and the caller continues as if it had succeeded.
     */
    public final void evaluate() {
        byte[] expr = movelet.getEnaBytes();
        if (hasContent(expr)) {
            try {
                if (logger != null) logger.logMessage("MoveletMELRunner", "runAssignmentBlock: mel=" + expr.length);
                runBytecode(expr);
            }
            catch (Exception eParse) {
                errors.onError(new ProtocolException((short) 358, session2.getMovelet() + "/" + movelet, eParse, (byte) 2, new Long(core.getMuid())));
            }
        }
    }

    /**
     * Evaluates the parameter block to text and returns the result as is. An absent block, or any
     * exception (reported as code 362), yields the empty string.
     */
    public final String runParamExpr() {
        byte[] expr = movelet.getPexpBytes();
        try {
            if (hasContent(expr)) {
                String expResult = evaluateText(expr);
                if (logger != null) logger.logMessage("MoveletMELRunner", "runParamExpr: paramExpression=" + expr.length + " expResult=" + expResult);
                return expResult;
            }
        }
        catch (Exception eParse) {
            errors.onError(new ProtocolException((short) 362, session2.getMovelet() + "/" + movelet, eParse, (byte) 2, new Long(core.getMuid())));
        }
        return "";
    }

    /**
     * Runs the getLvbBytes block; a failure is reported as code 359 and not rethrown.
     */
    public final void runMelOnLeaveBack() {
        byte[] expr = movelet.getLvbBytes();
        if (hasContent(expr)) {
            try {
                if (logger != null) logger.logMessage("MoveletMELRunner", "runMelOnLeaveBack: leaveBackAssignment=" + expr.length);
                runBytecode(expr);
            }
            catch (Exception eParse) {
                session2.getMovelet().getMuid();
                errors.onError(new ProtocolException((short) 359, session2.getMovelet() + "/" + movelet, eParse, (byte) 2, new Long(core.getMuid())));
            }
        }
    }
    
    /**
     * Runs only the getLoeBytes block and does not call runMelOnLeaveOkPersist; a failure is
     * reported as code 360.
     */
    public final void runMelOnLeaveOkPrepare() {
        byte[] expr = movelet.getLoeBytes();
        if (hasContent(expr)) {
            try {
                if (logger != null) logger.logMessage("MoveletMELRunner", "runMelOnLeaveOkPrepare: leaveOkAssignment=" + expr.length);
                runBytecode(expr);
            }
            catch (Exception eParse) {
                errors.onError(new ProtocolException((short) 360, session2.getMovelet() + "/" + movelet, eParse, (byte) 2, new Long(core.getMuid())));
            }
        }
    }
    
    /**
     * Runs only the getLotBytes block; a failure is reported as code 361 and is independent of the
     * prepare step.
     */
    public final void runMelOnLeaveOkPersist() {
        byte[] expr = movelet.getLotBytes();
        if (hasContent(expr)) {
            try {
                if (logger != null) logger.logMessage("MoveletMELRunner", "runMelOnLeaveOkPersist: leaveOkAssignment=" + expr.length);
                runBytecode(expr);
            }
            catch (Exception eParse) {
                errors.onError(new ProtocolException((short) 361, session2.getMovelet() + "/" + movelet, eParse, (byte) 2, new Long(core.getMuid())));
            }
        }
    }
    
    @Override
    public final CipherBase getCipher() {
        return this.session2.getMoveletCipher();
    }
    
    /**
     * Reads from the session variable store that writeOnlineDataContainer writes to, so a value
     * written by one block is visible to later reads.
     */
    @Override
    public final Object readOnlineDataContainer(String varNameId) {
        if (logger != null) logger.logMessage("MoveletMELRunner", "readOnlineDataContainer(varNameId=" + varNameId + ")");
        return session2.getVariable(varNameId);
    }
    
    /**
     * Example: paramId 0x45 reads slot 5 and converts the raw bytes as UTF-8, while 0x05 reads
     * slot 5 and decrypts it through the session. Bit 0x80 affects neither the slot nor the
     * choice, because the mask removes it.
     */
    @Override
    public final String getParameterValue(byte paramId) {
        String parameterValue = null;
        // the low six bits select the parameter, bit 0x40 selects conversion without decryption
        byte[] parameterValueX = this.paramStore.getParamValue(paramId & 0x3f);
        if ((paramId & 0x40) != 0) parameterValue = StringUtils.bytesToUtf8String(parameterValueX);
        else parameterValue = session2.decryptBytes(parameterValueX);
        if (logger != null) logger.logMessage("MoveletMELRunner", "getParameterValue(paraId=" + paramId + "): " + parameterValue);
        return parameterValue;
    }

    /**
     * Id-only lookup in the old answers: the first match in enumeration order, whatever its client
     * key.
     */
    @Override
    public final String getAnswerValueOld(short answerId) {
        String answerValue = findAnswerText(this.oldAnswers, answerId);
        if (logger != null) logger.logMessage("MoveletMELRunner", "getAnswerValueOld(answerId=" + answerId + "): " + answerValue);
        return answerValue;
    }
    
    /**
     * Exact id and client key lookup in the old answers; a missing answer gives null.
     */
    @Override
    public final String getAnswerValueOld(short answerId, String clientKey) {
        String answerValue = getAnswerText(this.oldAnswers, answerId, clientKey);
        if (logger != null) logger.logMessage("MoveletMELRunner", "getAnswerValueOld(answerId=" + answerId + "," + clientKey + "): " + answerValue);
        return answerValue;
    }
   
    @Override
    public final void writeOnlineDataContainer(String varNameId, Object value) {
        if (logger != null) logger.logMessage("MoveletMELRunner", "writeOnlineDataContainer(varNameId=" + varNameId + ", value=" + StringUtils.toStringSafe(value) + ")");
        session2.putVariable(varNameId, value);
    }
    
    /**
     * Blank names are dropped. A later value for the same name overwrites the earlier one, and the
     * map is not cleared between validations.
     */
    @Override
    public final void setPlaceholder(String placeholder, String text) {
        if (logger != null) logger.logMessage("MoveletMELRunner", "setPlaceholder(placeholder=" + placeholder + ", text=" + text + ")");
        if ( !StringUtils.isBlank(placeholder)) placeholders.put(placeholder, text);
    }
    
    // validation expressions execution
    
    public final void runValidationExpressions(final Vector validationList) {
        // Validations are sorted before they run, so they run in sorted order rather than
        // declaration order. Each validation with a non-empty condition is tested. When its
        // condition holds, its expression runs, the placeholder map is attached and the validation
        // is appended to the list. A failure in one validation is reported as code 363 and the
        // loop goes on to the next. Example: three validations where the second holds and has type
        // 1 gives a list containing the second (plus the first if it also held), and the third is
        // never tested.
        Validation[] validations = movelet.getValidations();
        if (validations != null) {
            QuickSorter.sort(validations);
            int length = validations.length;
            for (int i = 0; i < length; ++i) {
                Validation validation = validations[i];
                byte[] condition = validation.getCond();
                if (hasContent(condition)) {
                    try {
                        boolean result = runProgram(condition);
                        if (logger != null) logger.logMessage("MoveletMELRunner", "runValidationExpression: i=" + i + " condition=" + condition.length + " result=" + result);
                        if (result) {
                            byte[] expr = validation.getExpr();
                            // The expression runs before setExtras, so any placeholders it sets
                            // are already in the map that the validation receives.
                            runBytecode(expr);
                            validation.setExtras(this.placeholders);
                            validationList.addElement(validation);
                            // stop at the first matching validation of type 1
                            if (validation.getType() == 1) return;
                        }
                    }
                    catch (Exception e) {
                        errors.onError(new ProtocolException((short) 363, session2.getMovelet() + "/" + movelet + "/" + i, e, (byte) 2, new Long(core.getMuid())));
                    }
                }
            }
        }
    }
    
    /**
     * Takes the client key from the question's own answer definition, then sets the level value on
     * the matching cycle. It does nothing when the answer or the cycle is missing.
     */
    @Override
    public final void setRegisterByte(final short answerId, final byte changedType) {
        com.bridelin.movilizer.client.model.Answer answer = movelet.findAnswer(answerId);
        if (answer != null) {
            QuestionCycle answerValues = this.answerStore.findCycle(answerId, answer.getClientKey());
            if (answerValues != null) answerValues.setLevelValue(changedType);
        }
    }
    
    /**
     * Same as setRegisterByte, but with an explicit client key instead of one taken from the
     * question.
     */
    @Override
    public final void setNamedFlag(final short answerId, final String clientKey, final byte changedType) {
        QuestionCycle answerValues = this.answerStore.findCycle(answerId, clientKey);
        if (answerValues != null) answerValues.setLevelValue(changedType);
    }
    
    /**
     * Argument mapping: order sets the label font style, level the label font size, extra2 the
     * value font style and extra the value font size. Each is checked on its own, so order=2 with
     * level=5 applies the style and leaves the size unchanged.
     */
    @Override
    public final void setNamedBytes(final short answerId, final String clientKey, final byte order, final byte level, final byte extra2, final byte extra) {
        // Like the other cycle setters, nothing is applied when no cycle exists for the pair.
        QuestionCycle answerValues = this.answerStore.findCycle(answerId, clientKey);
        if (answerValues == null) return;
        // only values from 0 to 3 are applied
        if (order >= 0 && order <= 3) answerValues.setLabelFontStyle(order);
        if (level >= 0 && level <= 3) answerValues.setLabelFontSize(level);
        if (extra2 >= 0 && extra2 <= 3) answerValues.setValueFontStyle(extra2);
        if (extra >= 0 && extra <= 3) answerValues.setValueFontSize(extra);
    }
    
    @Override
    public final void setNamedByte(short answerId, String clientKey, byte value) {
        QuestionCycle answerValues = this.answerStore.findCycle(answerId, clientKey);
        if (answerValues != null) {
            // The marked flag is set only when the group id is not -1. The choice is set in either case.
            if (answerValues.getGroupId() != -1) answerValues.setMarked(true);
            answerValues.setChoice(value);
        }
    }
    
    /**
     * Acts only for a dummy answer with a non-null key and value. It registers a new cycle for the
     * key, passing question type 9 as a flag, and may then copy the text into the new answers. In
     * the predefined branch the stored text is the cycle's reply text rather than value. Any
     * failure, including a ProtocolException from storeAnswerByClientKey, is rewrapped as code
     * 389.
     */
    @Override
    public final void setNamedText(short answerId, String clientKey, String value) {
        try {
            com.bridelin.movilizer.client.model.Answer answer = movelet.findAnswer(answerId);
            if (answer != null && answer.isDummyAnswer() && clientKey != null && value != null) {
                final boolean naturalItem = movelet.getQuestionType() == 9;
                // register the new answer version
                final QuestionCycle entry = new QuestionCycle(answer, clientKey, value, movelet.hasAltFlag(), naturalItem);
                this.answerStore.addCycle(entry);
                // store in new answers
                if (this.replaceAnswers) storeAnswerByClientKey(this.newAnswers, answerId, clientKey, value, answer.getPayload());
                else if (!StringUtils.isBlank(answer.getPredefinedValue()) && (oldAnswers.findState(entry.getAnswerId(), entry.getClientKey()) == null)) {
                     // predefined answer without an old answer
                     storeAnswerByClientKey(this.newAnswers, answerId, clientKey, entry.getReplyText(), answer.getPayload());
                }
            }
        }
        catch (Exception eParse) {
            throw new ProtocolException((short) 389, answerId + "/" + clientKey + "/" + value, eParse, (byte) 2, session2.getMovelet().getMuid());
        }
    }

    /**
     * Wraps one key and value in a table and delegates, so the type-6 rule and error code 390 of
     * setNamedTable apply here too.
     */
    @Override
    public final void setNamedTriple(final short code, final String clientKey, final String key, final String value) {
        final Hashtable choices = new Hashtable();
        choices.put(key, value);
        setNamedTable(code, clientKey, choices);
    }
    
    // answer operations

    @Override
    public final void setAnswerValueData(final short answerId, final String value, final byte[] data) {
        // Stores under the id and client key from the question's definition, so type-specific
        // clearing applies. An unknown answer id is ignored without logging anything beyond the
        // call.
        if (logger != null) logger.logMessage("MoveletMELRunner", "setAnswerValueData(answerId=" + answerId + ", value=" + value + ", data=" + data + ")");
        StateRegistry answers = this.newAnswers;
        com.bridelin.movilizer.client.model.Answer answer = this.movelet.findAnswer(answerId);
        if (answer != null) storeAnswer(answers, answer.getAnswerId(), answer.getClientKey(), value, data);
    }

    @Override
    public final void setAnswerValueDataByClientKey(short code, String clientKey, String replyText, byte[] data) {
        // Goes through the cycle lookup, so an unknown id and key pair stores nothing and raises
        // no error.
        if (logger != null) logger.logMessage("MoveletMELRunner", "setAnswerValueDataByClientKey(clientKey=" + clientKey + ", value=" + replyText + ", data=" + data + ")");
        storeAnswerByClientKey(this.newAnswers, code, clientKey, replyText, data);
    }
    
    @Override
    public final void setNamedTable(short answerId, String clientKey, Hashtable map) {
        try {
            // Merges the given choices into the existing options of one cycle and registers a
            // replacement cycle. Only the low seven bits of the index are compared with 6, so an
            // index of 0x86 passes and 0x07 fails. A failure becomes IllegalArgumentException,
            // which is rewrapped as code 390. A null map also fails inside the try and ends up as
            // the same code.
            QuestionCycle answerValues = this.answerStore.findCycle(answerId, clientKey);
            if (answerValues != null) {
                // only allowed for answers of type 6
                if ((answerValues.getIndex() & 0x7f) != 6) throw new IllegalArgumentException();
                else {
                    Hashtable mergedItems = new Hashtable();
                    AnswerItem[] itemList = answerValues.getOptions();
                    int length = itemList.length;
                    for (int i = 0; i < length; i++) {
                        AnswerItem item = itemList[i];
                        mergedItems.put(item.getDisplayText(), item);
                    }
                    // add the given choices, replacing existing ones with the same key
                    for (Enumeration e = map.keys(); e.hasMoreElements(); ) {
                        java.lang.Object key = e.nextElement();
                        java.lang.Object value = map.get(key);
                        AnswerItem answerItem = new AnswerItem(key.toString(), value.toString(), answerValues.isSortItemsByClientKey());
                        // Items are keyed by display text, so a new item replaces an existing item
                        // with equal display text and all other existing items are kept.
                        mergedItems.put(answerItem.getDisplayText(), answerItem);
                    }
                    AnswerItem[] answerItemList = AnswerItem.toArray(mergedItems);
                    // The merged options are sorted before the replacement cycle is built, so the
                    // resulting order does not depend on Hashtable enumeration order.
                    QuickSorter.sort(answerItemList);
                    QuestionCycle cycle = new QuestionCycle(this.movelet.getQuestionType(), answerValues, answerItemList, movelet.hasAltFlag());
                    this.answerStore.addCycle(cycle);
                }
            }
        }
        catch (Exception eParse) {
            throw new ProtocolException((short) 390, answerId + "/" + clientKey + "/" + map, eParse, (byte) 2, session2.getMovelet().getMuid());
        }
    }

    @Override
    public final void setRegisterTable(short answerId, Hashtable map) {
        // Each key becomes a client key and each value is converted by toText before setNamedText
        // is called. Entries follow Hashtable order, and a failing entry throws, which stops the
        // entries after it. A null or empty map does nothing.
        if (map != null && map.size() > 0) {
            for (Enumeration e = map.keys(); e.hasMoreElements(); ) {
                java.lang.Object key = e.nextElement();
                setNamedText(answerId, key.toString(), toText(map.get(key)));
            }
        }
    }

    @Override
    public final Object getQuestionValueOld() {
        // Reads the registry directly, so a null old registry would throw here instead of
        // returning null.
        String questionValue = this.oldAnswers.getFirstName();
        if (logger != null) logger.logMessage("MoveletMELRunner", "getQuestionValueOld: " + questionValue);
        return questionValue;
    }
    
    @Override
    public final String getAnswerValueNew(short answerId) {
        // Id-only, first-match lookup in the new answers, mirroring getAnswerValueOld.
        String answerValue = findAnswerText(this.newAnswers, answerId);
        if (logger != null) logger.logMessage("MoveletMELRunner", "getAnswerValueNew(answerId=" + answerId + "): " + answerValue);
        return answerValue;
    }
   
    @Override
    public final String getAnswerValueNew(short answerId, String clientKey) {
        String answerValue = getAnswerText(this.newAnswers, answerId, clientKey);
        if (logger != null) logger.logMessage("MoveletMELRunner", "getAnswerValueNew(answerId=" + answerId + "," + clientKey + "): " + answerValue);
        return answerValue;
    }
    
    @Override
    public final Object getQuestionValueNew() {
        String questionValue = this.newAnswers.getFirstName();
        if (logger != null) logger.logMessage("MoveletMELRunner", "getQuestionValueNew: " + questionValue);
        return questionValue;
    }
    
    @Override
    public final byte[] getAnswerDataOld(short answerId) {
        // Raw data of the first old answer with this id, regardless of client key; null when none
        // matches.
        byte[] answerValue = findAnswerData(this.oldAnswers, answerId);
        if (logger != null)  logger.logMessage("MoveletMELRunner", "getAnswerDataOld(answerId=" + answerId + "): " + answerValue);
        return answerValue;
    }
    
    @Override
    public final byte[] getAnswerDataOld(short answerId, String clientKey) {
        byte[] answerValue = getAnswerData(this.oldAnswers, answerId, clientKey);
        if (logger != null) logger.logMessage("MoveletMELRunner", "getAnswerDataOld(answerId=" + answerId + "," + clientKey + "): " + answerValue);
        return answerValue;
    }
    
    @Override
    public final Short getQuestionKeyOld() {
        // Null when there are no old answers; otherwise the id of the first enumerated old answer.
        Short nq = firstAnswerKey(this.oldAnswers);
        if (logger != null) logger.logMessage("MoveletMELRunner", "getQuestionKeyOld: " +  nq);
        return nq;
    }
    
    @Override
    public final byte[] getAnswerDataNew(short answerId) {
        byte[] answerValue = findAnswerData(this.newAnswers, answerId);
        if (logger != null) logger.logMessage("MoveletMELRunner", "getAnswerDataNew(answerId=" + answerId + "): " + answerValue);
        return answerValue;
    }

    @Override
    public final byte[] getAnswerDataNew(short answerId, String clientKey) {
        byte[] answerValue = getAnswerData(this.newAnswers, answerId, clientKey);
        if (logger != null) logger.logMessage("MoveletMELRunner", "getAnswerDataNew(answerId=" + answerId + "," + clientKey + "): " + answerValue);
        return answerValue;
    }
    
    @Override
    public final Short getQuestionKeyNew() {
        // Same rule as getQuestionKeyOld, applied to the new answers.
        Short nq = firstAnswerKey(this.newAnswers);
        if (logger != null) logger.logMessage("MoveletMELRunner", "getQuestionKeyNew: " +  nq);
        return nq;
    }
    
    @Override
    public final void setLabel(short answerId, String clientKey) {
        // Delegates to the table without checking that a cycle exists for the pair.
        this.answerStore.setCurrent(answerId, clientKey);
    }
    
    @Override
    public final String getQuestionClientKeyOld() {
        // When the old registry is empty, the key from getQuestionKeyOld is null, so the fallback
        // in resolveAnswerValue is skipped as well and the result is null.
        String clientKey = resolveAnswerValue(this.oldAnswers, getQuestionKeyOld());
        if (logger != null) logger.logMessage("MoveletMELRunner", "getQuestionClientKeyOld: " +  clientKey);
        return clientKey;
    }
    
    @Override
    public final String getQuestionClientKeyNew() {
        // Same resolution as getQuestionClientKeyOld, but over the new answers.
        String clientKey = resolveAnswerValue(this.newAnswers, getQuestionKeyNew());
        if (logger != null) logger.logMessage("MoveletMELRunner", "getQuestionClientKeyNew: " +  clientKey);
        return clientKey;
    }
    
    @Override
    public final void clearAnswerValues() {// clear all new answers
        if (logger != null) logger.logMessage("MoveletMELRunner", "clearAnswerValues");
        this.newAnswers.clear();
    }
    
    @Override
    public final void setLabel2(short answerId, String clientKey) {
        // Clears the dirty flag of one cycle; stopTimer does the same for every cycle.
        QuestionCycle answerValues = this.answerStore.findCycle(answerId, clientKey);
        if (answerValues != null) answerValues.clearDirty();
    }
    
    /**
     * Returns the next question number. Sorted restrictions are tested in order without a content
     * check, and the first whose condition holds runs its expression and decides the result. An
     * nqid of -2 keeps the given number. Example: input 4, the first condition false and the
     * second true with nqid 7 returns 7; with nqid -2 it returns 4; with no match it returns 4.
     */
    public final short runRestrictions(short newQuestionNo) {
        short value = newQuestionNo;
        QuestionRestriction[] restrictions = movelet.getRestrictions();
        if (restrictions != null) {
            QuickSorter.sort(restrictions);
            int length = restrictions.length;
            for (int i = 0; i < length; ++i) {
                QuestionRestriction validationImpl = restrictions[i];
                byte[] condition = validationImpl.getCond();
                try {
                    boolean result;
                    try {
                        result = runProgram(condition);
                    }
                    catch (Exception eParse) {
                        // This wrapper, and the one for the expression below, is caught by the
                        // outer handler, reported as code 364 and followed by the next
                        // restriction. A broken restriction therefore never stops the later ones
                        // from matching.
                        throw new ProtocolException((short) 365, StringUtils.bytesToString(condition), eParse, (byte) 2, session2.getMovelet().getMuid());
                    }
                    if (logger != null) logger.logMessage("MoveletMELRunner", "runMelRestrictions: i=" + i + " condition=" + condition.length + " result=" + result);
                    if (result) {// condition met
                        byte[] expr = validationImpl.getExpr();
                        try {
                            runBytecode(expr);// evaluate MEL assignment
                            if (validationImpl.getNqid() != -2) value = validationImpl.getNqid();// apply question number of first matching condition
                            return value;
                        }
                        catch (Exception eParse) {
                            throw new ProtocolException((short) 366, StringUtils.bytesToString(expr), eParse, (byte) 2, session2.getMovelet().getMuid());
                        }
                    }
                }
                catch (Exception e) {
                    String stateInfo = "m=" + session2.getMovelet() + "q=" + movelet + "; i=" + i + "; newQNum=" + newQuestionNo;
                    this.errors.onError(new ProtocolException((short) 364, stateInfo, e, (byte) 2, new Long(core.getMuid())));
                }
            }
        }
        return value;
    }
    
    @Override
    public final void triggerOnlineSync() {
        if (logger != null) logger.logMessage("MoveletMELRunner", "triggerOnlineSync()");
        // Only clears the session's bound values; nothing else happens here.
        this.session2.clearBoundValues();
    }
    
    @Override
    public final String toString() {
        // Fixed text, so logging the runner never prints answers or parameters.
        return "MoveletMELRunner=[]";// loggable string
    }
    
    @Override
    public final void stopTimer() {
        // Walks every cycle in the table and clears each dirty flag that is set; nothing else is
        // changed.
        Hashtable entries = this.answerStore.getEntries();
        for (Enumeration e = entries.keys(); e.hasMoreElements(); ) {
            QuestionCycle answerValue = (QuestionCycle) entries.get(e.nextElement());
            if (answerValue != null && answerValue.isDirty()) answerValue.clearDirty();
        }
    }
}
