/*
 * Holds answers in a hashtable keyed by each answer's own key, while lookups build the key from an
 * answer id and client key.
 */
package com.bridelin.movilizer.client.cycle;

import com.bridelin.movilizer.client.app.AppConfig;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Registry of answers keyed by answer id and client key.
 */
public final class StateRegistry {

    private final Hashtable states = new Hashtable();

    public StateRegistry(final AppConfig config) {
        super();
    }

    public final Answer findMatching(final Answer answer) {
        return this.findState(answer.getAnswerId(), answer.getClientKey());
    }

    public final Answer findState(final short answerId, final String clientKey) {
        return (Answer)this.states.get(Answer.buildKey(answerId, clientKey));
    }

    public final Hashtable getStates() {
        return this.states;
    }

    /**
     * Adds a new Answer built from each entry of the other registry, replacing any entry here with
     * the same key.
     */
    public final void mergeFrom(final StateRegistry registry) {
        final Enumeration stateEnum = registry.states.elements();

        while (stateEnum.hasMoreElements()) {
            final Answer state = (Answer)stateEnum.nextElement();
            this.addState(new Answer(state));
        }
    }

    public final Enumeration getStateEnumeration() {
        return this.states.elements();
    }

    public final void addState(final Answer state) {
        this.states.put(state.getKey(), state);
    }

    /**
     * Hashtable enumeration order is not defined, so this returns the reply text of whichever
     * entry comes first, or null when the registry is empty.
     */
    public final String getFirstName() {
        return !this.states.isEmpty() ?
            ((Answer)this.states.elements().nextElement()).getReplyText()
            : null;
    }

    public final void clear() {
        this.states.clear();
    }
}
