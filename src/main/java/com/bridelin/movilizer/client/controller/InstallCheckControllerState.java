/*
 * Checks at start-up whether the local record store still belongs to the configured installation
 * and whether a synchronization must run first. prepare compares the InstallID preference with the
 * long stored under key 1. On a mismatch, an absent id or a forced reset it clears the store and
 * records the new id, and it assigns a profile id when key 2 is missing. Either change leads to a
 * SyncState when no user id is set; otherwise control passes straight to the given next state.
 * Events are ignored, so this state acts only through prepare.
 */
package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.app.StringResolver;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.core.CoreContext;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.util.StringUtils;

public final class InstallCheckControllerState implements State {
    /**
     * Logger from the AppConfig; while it is null, neither the Reset preference nor strict mode
     * can force a reset.
     */
    private final Logger storage;
    private final AppConfig appConfig;
    private final State next;
    private final StringResolver preferences;
    private final AppSettings settings;
    private final CoreContext database;
    private final ManagerFactory context;

    /**
     * This checks the installation - whether the stored install ID still matches the configured one.
     *
     * @param spiFactory the current context
     * @param next the next state
     */
    public InstallCheckControllerState(ManagerFactory spiFactory,
            State next) {
        this.context = spiFactory;
        this.settings = spiFactory.getSettings();
        this.next = next;
        this.appConfig = spiFactory.getAppConfig();
        this.storage = this.appConfig.getLogger();
        this.preferences = spiFactory.getValueSource();
        this.database = spiFactory.getSpiFactory();
    }

    /**
     * {@inheritDoc}
     *
     * @see State#prepare()
     */
    public final State prepare() {
        // Defaults to the state given at construction and is replaced by a SyncState only when the
        // checks below require a sync.
        State next = this.next;
        try {
            final RecordStore recordStore = this.database.getRecordStore();
            boolean doSync = false;

            // The InstallID preference is parsed with 0 as the fallback, and that value is what
            // gets stored as the install id after a reset.
            final int preferencedId = StringUtils.parseIntOr(this.preferences.translate("InstallID", ""), 0);
            // Long.MAX_VALUE is passed as the default, so receiving it back means key 1 holds no
            // install id yet.
            final long storedId = recordStore.getLong(1, Long.MAX_VALUE);
            final boolean forceReset = (this.storage != null
                    && (StringUtils.toBoolean(this.preferences.translate("Reset", ""), false) || appConfig.isStrictMode()));
            // The stored long is cut to int before comparing; for example InstallID 42 against a
            // stored 42 keeps the store, while against a stored 7 it clears the store and sets
            // install id 42.
            if ((storedId == Long.MAX_VALUE) || (preferencedId != (int) storedId) || forceReset) {
                recordStore.clear();
                this.settings.setInstallId(preferencedId);
                doSync = true;
            }

            // Key 2 is read with the same Long.MAX_VALUE marker; getting the marker means no
            // profile id has been assigned yet.
            if (recordStore.getLong(2, Long.MAX_VALUE) == Long.MAX_VALUE) {
                // With mock time the profile id is fixed at 0 instead of being derived from the
                // clock.
                if (appConfig.isMockTime()){
                    this.settings.setProfileId(0);
                } else {
                	// The cast binds before the mask, so the low 32 bits of the clock are taken
                	// and the sign bit is cleared, which keeps the id non-negative; low bits
                	// 0xFFFFFFFF give -1 after the cast and 2147483647 after the mask.
                	this.settings.setProfileId((int)System.currentTimeMillis() & 0x7FFFFFFF);
                }
                doSync = true;
            }
            // A sync is inserted only when something was reset or assigned and the user id is
            // still negative; the same next state fills all three successor slots.
            if (doSync && (this.settings.getUserId() < 0L)) {
                next = new SyncState(this.context, this.next, this.next, this.next, (byte)17, 0L);
            }
        } catch(Exception e) {
            // Any failure while reading or clearing the store is rethrown as a ProtocolException
            // with code 500, carrying the core context and the cause.
            throw new ProtocolException((short) 500, this.database, e);
        }
        return next;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#handleEvent(int, EventData)
     */
    public final State handleEvent(int eventId, EventData data) {
        // Events are ignored, so this state stays current until prepare moves on.
        return this;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#getId()
     */
    public final int getId() {
        return 0;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#getTimeouts()
     */
    public final Integer[] getTimeouts() {
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#acceptsLateEvents()
     */
    public final boolean acceptsLateEvents() {
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#getRunFlag()
     */
    public final Boolean getRunFlag() {
        return Boolean.TRUE;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#getStopFlag()
     */
    public final Boolean getStopFlag() {
        return Boolean.TRUE;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#getStatus()
     */
    public final Record getStatus() {
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#toString()
     */
    public final String toString() {
        return "ControllerStateCS";
    }
}
