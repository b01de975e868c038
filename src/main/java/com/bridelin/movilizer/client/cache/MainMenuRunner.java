/*
 * Runs the main menu as a MelEnvironment with no question or answer state. Every setter overridden
 * here is a no-op and every getter returns null, so scripts run against the menu read nothing
 * back. The only value it supplies is currentTable, the muid of the movelet it was built with.
 */
package com.bridelin.movilizer.client.cache;

import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.settings.ManagerFactory;

import java.util.Hashtable;

public final class MainMenuRunner extends MelEnvironment {
    /**
     * Kept so currentTable can report this movelet's muid; the same movelet also goes to the
     * superclass constructor.
     */
    private Movelet _movelet;

    public MainMenuRunner(ManagerFactory manager, CipherBase key, Movelet movelet, boolean fallback) {
        super(manager, key, movelet, fallback);
        this._movelet = movelet;
    }

    /**
     * Returns the muid of the constructor's movelet on every call.
     */
    public final long currentTable() {
        return this._movelet.getMuid();
    }

    /**
     * Always null, even after writeOnlineDataContainer, since writes are discarded.
     */
    @Override
    public final Object readOnlineDataContainer(String key) {
        return null;
    }

    /**
     * Accepts and drops the value, so readOnlineDataContainer never sees it.
     */
    @Override
    public final void writeOnlineDataContainer(String key, Object obj) {
    }

    /**
     * Like every setter below, ignores its arguments and changes no state.
     */
    @Override
    public final void setPlaceholder(String key, String value) {
    }

    @Override
    public final void setRegisterByte(short register, byte oneByte) {
    }

    @Override
    public final void setNamedBytes(short shortID, String varName, byte flag,
                                    byte dataType, byte index, byte valSize) {
    }

    @Override
    public final void setNamedText(short register, String language, String text) {
    }

    @Override
    public final void setNamedTriple(short register, String who, String camera, String ready) {
    }

    @Override
    public final void setAnswerValueDataByClientKey(short register, String category, String filename, byte[] data) {
    }

    @Override
    public final void setNamedTable(short index, String name, Hashtable table) {
    }

    /**
     * Has nothing to clear, since no answer values are stored.
     */
    @Override
    public final void clearAnswerValues() {
    }

    @Override
    public final void setLabel(short register, String label) {
    }

    @Override
    public final void setAnswerValueData(short location, String description, byte[] data) {
    }

    @Override
    public final void setNamedFlag(short register, String name, byte crc) {
    }

    @Override
    public final void setNamedByte(short register, String name, byte value) {
    }

    @Override
    public final void setRegisterTable(short index, Hashtable table) {
    }

    @Override
    public final void setLabel2(short register, String text) {
    }

    /**
     * Neither stopping a timer nor, below, triggering an online sync has any effect here.
     */
    @Override
    public final void stopTimer() {
    }

    @Override
    public final void triggerOnlineSync() {
    }

    /**
     * This getter and all those below return null whatever the arguments, because this runner
     * stores no question or answer data.
     */
    @Override
    public final Object getQuestionValueOld() {
        return null;
    }

    @Override
    public final String getQuestionClientKeyNew() {
        return null;
    }

    @Override
    public final String getQuestionClientKeyOld() {
        return null;
    }

    @Override
    public final String getParameterValue(byte messageID) {
        return null;
    }

    @Override
    public final String getAnswerValueOld(short namesKey) {
        return null;
    }

    @Override
    public final String getAnswerValueNew(short namesKey) {
        return null;
    }

    @Override
    public final String getAnswerValueNew(short register, String namesKey) {
        return null;
    }

    @Override
    public final String getAnswerValueOld(short register, String namesKey) {
        return null;
    }

    @Override
    public final Object getQuestionValueNew() {
        return null;
    }

    @Override
    public final byte[] getAnswerDataOld(short register) {
        return null;
    }

    @Override
    public final byte[] getAnswerDataOld(short register, String name) {
        return null;
    }

    @Override
    public final Short getQuestionKeyOld() {
        return null;
    }

    @Override
    public final byte[] getAnswerDataNew(short id) {
        return null;
    }

    @Override
    public final byte[] getAnswerDataNew(short shortID, String varName) {
        return null;
    }

    @Override
    public final Short getQuestionKeyNew() {
        return null;
    }

    @Override
    public final String toString() {
        // Uses the runtime class, so the text reads "MainMenuMELRunner=[class
        // com.bridelin.movilizer.client.cache.MainMenuRunner]".
        return "MainMenuMELRunner=[" + this.getClass().toString() + "]";
    }
}
