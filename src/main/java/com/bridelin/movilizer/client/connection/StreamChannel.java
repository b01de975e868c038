/*
 * Declares a channel that connects, sends bytes to a server, exposes DataInput, reports status and
 * closes.
 */
package com.bridelin.movilizer.client.connection;

import java.io.DataInput;

public interface StreamChannel {
    public void connect();
    public DataInput getInput();
    public int sendTo(String server, byte[] bytes, int timeout, ServerEndpoint port);
    public String getStatus();
    public void close();
}
