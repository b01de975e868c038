/*
 * Test MelEnvironment built with a NullCipher and a shared default Movelet. Nearly every override
 * is a no-op or returns null, so writes are dropped and reads return nothing. setPlaceholder is
 * the only method that keeps data, in a Hashtable, and checkVector only calls the superclass
 * release. Callers should treat null from every answer, question and parameter getter as meaning
 * no value.
 */
package com.bridelin.movilizer.client.test.engine.runtime;

import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.crypto.mode.NullCipher;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.cache.MelEnvironment;

import java.util.Hashtable;
import java.util.Vector;

public final class TestSessionStore extends MelEnvironment {

    /**
     * Shared by every instance and passed to the superclass constructor. Its id is Long.MAX_VALUE
     * and its name is "testMel".
     */
    private static final Movelet defaultRecord = new Movelet(Long.MAX_VALUE, (short) 0, (short) 0, (short) 0,
            (byte) 0, true, null, null, (byte) 0, null, null, new byte[]{0}, null, (byte) 0, null, null, true,
            "testMel", null, null, null, null, null, null);
    /**
     * Only setPlaceholder writes here. readOnlineDataContainer does not read from it and always
     * returns null.
     */
    private final Hashtable values = new Hashtable();

    public TestSessionStore(ManagerFactory mc) {
        // The superclass receives its own NullCipher. getCipher does not return that instance; it
        // creates a new one on each call.
        super(mc, new NullCipher(), defaultRecord, true);
    }

    @Override
    public String toString() {
        // getClass().toString() yields "class " followed by the full class name.
        return getClass().toString();
    }

    @Override
    public CipherBase getCipher() {
        return new NullCipher();
    }

    /**
     * stopTimer, clearAnswerValues and triggerOnlineSync do nothing, so tests can drive lifecycle
     * calls without side effects.
     */
    @Override
    public void stopTimer() {
    }

    @Override
    public void clearAnswerValues() {
    }

    @Override
    public void triggerOnlineSync() {
    }

    public void checkVector(Vector v) {
        // The argument is ignored. Only the superclass release runs.
        release();
    }

    @Override
    public void setPlaceholder(String name, String text) {
        // Hashtable rejects null keys and values, so a null name or text throws
        // NullPointerException.
        this.values.put(name, text);
    }

    @Override
    public void writeOnlineDataContainer(String name, Object value) {
    }

    @Override
    public Object readOnlineDataContainer(String name) {
        return null;
    }

    /**
     * All setters from here on ignore their arguments.
     */
    @Override
    public void setRegisterTable(short id, Hashtable table) {}

    @Override
    public void setNamedByte(short id, String name, byte value) {}

    @Override
    public void setNamedBytes(short id, String name, byte b0, byte b1, byte b2, byte b3) {}

    @Override
    public void setNamedText(short id, String name, String text) {}

    @Override
    public void setNamedTriple(short id, String name, String date, String title) {}

    @Override
    public void setAnswerValueDataByClientKey(short id, String name, String mime, byte[] value) {}

    @Override
    public void setNamedTable(short id, String name, Hashtable table) {}

    @Override
    public void setNamedFlag(short id, String name, byte flag) {}

    /**
     * All answer and question getters from here on return null, whatever the id or name.
     */
    @Override
    public String getAnswerValueNew(short id, String name) {
        return null;
    }

    @Override
    public byte[] getAnswerDataNew(short id, String name) {
        return null;
    }

    @Override
    public byte[] getAnswerDataOld(short id, String name) {
        return null;
    }

    @Override
    public void setAnswerValueData(short lnid, String name, byte[] data) {}

    @Override
    public String getParameterValue(byte id) {
        return null;
    }

    @Override
    public void setRegisterByte(short id, byte value) {}

    @Override
    public void setLabel2(short id, String message) {}

    @Override
    public String getAnswerValueNew(short id) {
        return null;
    }

    @Override
    public String getAnswerValueOld(short id) {
        return null;
    }

    @Override
    public byte[] getAnswerDataOld(short id) {
        return null;
    }

    @Override
    public byte[] getAnswerDataNew(short lnid) {
        return null;
    }

    @Override
    public void setLabel(short id, String text) {}

    @Override
    public Object getQuestionValueOld() {
        return null;
    }

    @Override
    public Object getQuestionValueNew() {
        return null;
    }

    @Override
    public Short getQuestionKeyNew() {
        return null;
    }

    @Override
    public Short getQuestionKeyOld() {
        return null;
    }

    @Override
    public String getAnswerValueOld(short id, String name) {
        return null;
    }

    @Override
    public String getQuestionClientKeyNew() {
        return null;
    }

    @Override
    public String getQuestionClientKeyOld() {
        return null;
    }
}
