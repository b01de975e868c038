package com.bridelin.movilizer.client.cache;

import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.settings.ManagerFactory;

import java.util.Hashtable;

/**
 * Main-menu environment: every setter discards its input and every getter returns null. Only
 * currentTable reports a real value, so callers must accept null results.
 */
public final class MainMenuRunner extends MelEnvironment {
    private Movelet _movelet;

    public MainMenuRunner(ManagerFactory manager, CipherBase key, Movelet movelet, boolean fallback) {
        super(manager, key, movelet, fallback);
        this._movelet = movelet;
    }

    /**
     * Muid of the movelet passed to the constructor.
     */
    public final long currentTable() {
        return this._movelet.getMuid();
    }

    /**
     * Always null, even after setGlobalValue, since writes are discarded.
     */
    @Override
    public final Object getGlobalValue(String key) {
        return null;
    }

    @Override
    public final void setGlobalValue(String key, Object obj) {
    }

    @Override
    public final void setGlobalText(String key, String value) {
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
    public final void setNamedBlob(short register, String category, String filename, byte[] data) {
    }

    @Override
    public final void setNamedTable(short index, String name, Hashtable table) {
    }

    /**
     * Nothing is stored, so there is nothing to clear.
     */
    @Override
    public final void clearAll() {
    }

    @Override
    public final void setLabel(short register, String label) {
    }

    @Override
    public final void setNamedData(short location, String description, byte[] data) {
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

    @Override
    public final void stopTimer() {
    }

    @Override
    public final void reset() {
    }

    @Override
    public final Object getResult() {
        return null;
    }

    @Override
    public final String getLocale() {
        return null;
    }

    @Override
    public final String getPlatformName() {
        return null;
    }

    @Override
    public final String getVariableName(byte messageID) {
        return null;
    }

    @Override
    public final String getRegisterName(short namesKey) {
        return null;
    }

    @Override
    public final String getRegisterText(short namesKey) {
        return null;
    }

    @Override
    public final String getNamedText(short register, String namesKey) {
        return null;
    }

    @Override
    public final String getNamedString(short register, String namesKey) {
        return null;
    }

    @Override
    public final Object getCurrentValue() {
        return null;
    }

    @Override
    public final byte[] getBlob(short register) {
        return null;
    }

    @Override
    public final byte[] getNamedBlob(short register, String name) {
        return null;
    }

    /**
     * Returns a null Short; unboxing it without a check throws NullPointerException.
     */
    @Override
    public final Short getHandle() {
        return null;
    }

    @Override
    public final byte[] getBlobById(short id) {
        return null;
    }

    @Override
    public final byte[] getNamedBytes(short shortID, String varName) {
        return null;
    }

    /**
     * No ids are issued; the result is always null.
     */
    @Override
    public final Short nextShortId() {
        return null;
    }

    /**
     * Includes the runtime class name.
     */
    @Override
    public final String toString() {
        return "MainMenuMELRunner=[" + this.getClass().toString() + "]";
    }
}
