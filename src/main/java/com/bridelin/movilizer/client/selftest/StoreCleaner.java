/*
 * Removes the named global entries and touches the numbered local entries for slots 0 to 2. It
 * then checks, through VariableDataAccess, that none of the variables "a0" to "a8" holds a value
 * in either entry of each slot.
 */
package com.bridelin.movilizer.client.selftest;

import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.core.crypto.IdentityCodec;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.movilizer.client.core.store.Session;
import com.bridelin.movilizer.client.cache.VariableDataAccess;

public final class StoreCleaner {

    private static void checkNoInitialReplies(Session session, AppConfig config) {
        // Builds a VariableDataAccess on the session with an IdentityCodec and throws "is not
        // initial" if any of the nine keys "a0" to "a8" returns non-null.
        VariableDataAccess dataAccess = new VariableDataAccess(session, config, new IdentityCodec(), true);
        for (int p = 0; p < 9; p++) {
            if (dataAccess.getValue("a" + p) != null) throw new RuntimeException("is not initial");
        }
    }

    public void clearGlobalStores(RecordStore storage, AppConfig config) {
        // Slots 0 to 2: removes the named global entry if one exists, and touches slot n (deletes
        // its local entry) if one exists.
        for (int n = 0; n < 3; n++) {
            if (null != storage.getEntryByName("global" + n)) {
                storage.removeEntry("global" + n);
            }
            if (null != storage.getEntryById(n)) {
                storage.touch(n);
            }
        }
        // Runs only after every slot has been cleared, looking each slot up both by key and by id.
        for (int n = 0; n < 3; n++) {
            checkNoInitialReplies(storage.getEntryByKey("global" + n), config);
            checkNoInitialReplies(storage.findEntry(n), config);
        }
    }
}
