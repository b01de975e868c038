package com.bridelin.movilizer.client.sync;

/**
 * Receives progress; SyncRequest calls countUpload once per item it writes.
 */
public interface SyncCallback {

    void countUpload();
    void addWarning(String aStatus);
    void countDownload();
    void countMerge();
    void countConflict();
}
