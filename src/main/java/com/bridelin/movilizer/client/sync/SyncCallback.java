package com.bridelin.movilizer.client.sync;

/**
 * Receives progress; SyncRequest calls tick once per item it writes.
 */
public interface SyncCallback {

    void tick();
    void onStatus(String aStatus);
    void onFinish();
    void onAbort();
    void onComplete();
}
