/*
 * Tracks record muids by group so a caller can gather the muids to refresh. addKey files a muid
 * under each String group key it is given, and in an ungrouped set for a key of any other type.
 * removeGroup copies a group's muids into the pending set, and removeKey drops a muid from all
 * groups. takeKeys returns the pending set together with every ungrouped muid and starts a fresh
 * pending set.
 */
package com.bridelin.movilizer.client.cache;

import java.util.Enumeration;
import java.util.Hashtable;

public final class IndexCache {
    private Hashtable keysByGroup;
    private Hashtable ungrouped;
    private Hashtable pending;

    public IndexCache() {
        keysByGroup = new Hashtable();
        ungrouped = new Hashtable();
        pending = new Hashtable();
    }

    private void collectKeys(Hashtable source) {
        Enumeration keyEnumeration = source.keys();
        while (keyEnumeration.hasMoreElements()) {
            Object keyGot = keyEnumeration.nextElement();
            pending.put(keyGot, keyGot);
        }
    }

    /**
     * Ungrouped muids are never cleared, so they appear in every returned set.
     */
    public final Hashtable takeKeys() {
        collectKeys(ungrouped);
        Hashtable tmpKeys = pending;
        pending = new Hashtable();
        return tmpKeys;
    }

    /**
     * Removal does not reach the ungrouped or pending sets.
     */
    public final void removeKey(Long key) {
        Enumeration keyEnumeration = keysByGroup.keys();
        while (keyEnumeration.hasMoreElements()) {
            Object anyKey = keyEnumeration.nextElement();
            Hashtable groupKeys = (Hashtable) keysByGroup.get(anyKey);
            if (groupKeys != null) {
                groupKeys.remove(key);
            }
        }
    }

    /**
     * The group stays registered after its muids are copied, so removing it again queues them
     * again.
     */
    public final void removeGroup(String group) {
        Hashtable groupKeys = (Hashtable) keysByGroup.get(group);
        if (groupKeys != null) {
            collectKeys(groupKeys);
        }
    }

    /**
     * Only the keys of groups are read: for example, groups {"a": x, 5: y} with muid 7 put 7 under
     * group "a" and into the ungrouped set.
     */
    public final void addKey(Hashtable groups, long muid) {
        Enumeration groupEnumeration = groups.keys();
        Long key = new Long(muid);
        while (groupEnumeration.hasMoreElements()) {
            Object group = groupEnumeration.nextElement();
            if (group instanceof String) {
                Hashtable groupKeys = (Hashtable) keysByGroup.get(group);
                if (groupKeys == null) {
                    groupKeys = new Hashtable();
                    keysByGroup.put(group, groupKeys);
                }
                groupKeys.put(key, key);
            } else {
                ungrouped.put(key, key);
            }
        }
    }
}
