/*
 * Wraps a plain TCP socket behind the Connection interface. The constructor only parses the host
 * and port and keeps the option table. connect must run next: it creates the socket, applies the
 * options and connects, and only then do the stream getters work. close closes the socket but
 * keeps the reference.
 */
package com.bridelin.movilizer.client.android.connection.socket;

import com.bridelin.movilizer.client.android.link.stream.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.SocketFactory;

public final class SocketConnection implements Connection {

    /**
     * Option names mapped to integer strings; when null, no options are set.
     */
    private final Hashtable socketParams;
    private Socket socket;
    private final String host;
    private final int port;

    public SocketConnection(String url, Hashtable params) throws NullPointerException, Exception {
        try {
            final int lastColonPosition = url.lastIndexOf(":");
            host = url.substring("socket://".length(), lastColonPosition);
            final String portString = url.substring(lastColonPosition + 1, url.length());
            port = Integer.parseInt(portString);
        } catch (Exception e) {
            throw new Exception("Invalid format for socket Url!");
        }
        this.socketParams = params;
    }

    /**
     * Keys are matched ignoring case, and unknown keys are skipped. The int parse sits outside the
     * try, so a non-numeric value escapes as NumberFormatException rather than
     * IllegalArgumentException.
     */
    private void applySocketOptions(Hashtable params) {
        for (Enumeration keys = params.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            String value = (String) params.get(key);
            int intValue = Integer.parseInt(value);
            try {
                if (key.equalsIgnoreCase("KeepAlive")) {
                    // 1 turns the option on and any other number turns it off; NoDelay works the
                    // same way.
                    if (intValue == 1) {
                        socket.setKeepAlive(true);
                    } else {
                        socket.setKeepAlive(false);
                    }
                } else if (key.equalsIgnoreCase("LingerState")) {
                    // Any LingerState entry turns lingering on, with the value as the time in
                    // seconds.
                    socket.setSoLinger(true, intValue);
                } else if (key.equalsIgnoreCase("NoDelay")) {
                    if (intValue == 1) {
                        socket.setTcpNoDelay(true);
                    } else {
                        socket.setTcpNoDelay(false);
                    }
                } else if (key.equalsIgnoreCase("ReceiveBufferSize")) {
                    socket.setReceiveBufferSize(intValue);
                } else if (key.equalsIgnoreCase("SendBufferSize")) {
                    socket.setSendBufferSize(intValue);
                } else if (key.equalsIgnoreCase("ReceiveTimeout")) {
                    socket.setSoTimeout(intValue);
                } else if (key.equalsIgnoreCase("SendTimeout")) {
                    socket.setSoTimeout(intValue);
                } else if (key.equalsIgnoreCase("TrafficClass")) {
                    socket.setTrafficClass(intValue);
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("Error trying to set connection parameter " + key + " with value " + intValue);
            }
        }

    }

    public final void connect()
            throws Exception {
        try {
            // The socket is created unconnected so that options such as buffer sizes are set
            // before the connection is made.
            SocketFactory sf = SocketFactory.getDefault();
            socket = sf.createSocket();
            InetSocketAddress sockAddr = new InetSocketAddress(host, port);
            if (socketParams != null) {
                applySocketOptions(socketParams);
            }
            // 15000 ms limits only the connect; reads are limited only by the timeout options
            // above.
            socket.connect(sockAddr, 15000);
        } catch (UnknownHostException e) {
            throw new Exception("Could not connect socket: UnknownHostException: " + e.getMessage());
        } catch (IOException e) {
            throw new Exception("Could not connect socket: IOException: " + e.getMessage());
        } catch (SecurityException e) {
            throw new Exception("could not connect socket: SecurityException" + e.getMessage());
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public final void close()
            throws IOException {
        try {
            // The reference is kept, so a later stream call reaches the closed socket and the
            // Socket call throws IOException.
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            throw new IOException("Could not close socket: " + e.getMessage());
        }
    }

    @Override
    public final InputStream getInputStream()
            throws IOException {
        // socket is non-null only after connect has run; if connect failed, socket is still set
        // but unconnected, and the Socket call throws.
        if (socket != null) {
            return socket.getInputStream();
        }
        throw new IOException("No socket connection. InputStream is null");
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        if (socket != null) {
            return socket.getOutputStream();
        }
        throw new IOException("No socket connection. OutputStream is null");
    }
}
