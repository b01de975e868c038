/*
 * Hands out short connection keys from 0 to capacity minus one, marking a key as taken by storing
 * a string value for it in a Hashtable; setKey claims a key and releaseKey frees it.
 */
package com.bridelin.movilizer.client.cache;

import java.util.Hashtable;

public final class ConnectionKeyPool {
    private final Hashtable keys = new Hashtable();
    private final int capacity;

    public ConnectionKeyPool(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Returns the lowest key that is not set, or -1 when every key is set or capacity is 0 or
     * less; it does not claim the key, so two calls without a setKey between them return the same
     * key.
     */
    public final short allocateKey() {
        short i = 0;
        while (i < this.capacity) {
            if (!this.isKeySet(i)) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    public final void releaseKey(short key) {
        Short objShort = new Short(key);
        this.keys.remove(objShort);
    }

    public final void setKey(short key, String value) {
        Short objShort = new Short(key);
        if (this.keys.containsKey(objShort)) {
            throw new RuntimeException("This connection key has already been set!");
        }
        this.keys.put(objShort, value);
    }

    public final boolean isKeySet(short key) {
        return this.keys.containsKey(new Short(key));
    }
}
