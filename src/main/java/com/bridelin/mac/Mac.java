/*
 * Message authentication: call init with a key, update with data, then doFinal.
 */
package com.bridelin.mac;

public interface Mac
{
    void init(byte[] key);

    byte[] doFinal();

    void update(byte[] data);
}
