package com.bridelin.movilizer.client.connection;

import java.io.IOException;
import java.net.SocketException;

/**
 * Interface for sending and receiving packets.
 */
public interface PacketTransport {

    /**
     * Sets the connection timeout and receive timeout in ms.
     *
     * @param connectionInMillis the connection timeout
     * @param receiveInMillis the receive timeout
     * @throws SocketException
     */
    public void setTimeouts(int connectionInMillis, int receiveInMillis)
            throws SocketException;

    /**
     * Sends a packet to the given host.
     *
     * @param host      the host name/URL
     * @param port      the port at the host
     * @param outPacket a packet
     * @throws IOException
     */
    public void sendPacket(String host, int port, byte[] outPacket)
            throws IOException;

    /**
     * Receives a packet.
     *
     * @return a packet
     */
    public byte[] receivePacket();

    /**
     * Resets the transport
     */
    public void reset();
}
