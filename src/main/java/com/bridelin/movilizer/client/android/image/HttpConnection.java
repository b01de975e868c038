package com.bridelin.movilizer.client.android.image;

import com.bridelin.codec.Base64;
import com.bridelin.movilizer.client.connection.ServerEndpoint;
import com.bridelin.movilizer.client.connection.StreamChannel;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

/**
 * A standard connection.
 */
public final class HttpConnection implements StreamChannel {

    /**
     * The connection.
     */
    private HttpURLConnection connection = null;

    /**
     * The response stream.
     */
    private DataInputStream responseStream = null;

    /**
     * The last error.
     */
    private String errorMessage = null;

    /**
     * Open the connection and let the server respond.
     *
     * @param url
     *        the URL to open
     * @param protocolBytes
     *        the protocol bytes to send
     * @param timeoutInMS
     *        time out in MS
     * @param serverEndpoint
     *        the proxy settings
     *
     * @return the state.
     */
    @Override
    public int sendTo(final String url, final byte[] protocolBytes, final int timeoutInMS, final ServerEndpoint serverEndpoint) {
        // connect() here closes any previous response and connection and clears the last error, so
        // each send starts fresh.
        connect();
        URL urlCon;
        Proxy proxy = null;
        // 0 means sent and a response stream is open, 1 means a malformed URL, and 2 means an I/O
        // failure. getStatus() holds the text.
        int status = 0;

        try {
            // 1. Setup Connection: URL and timeout
            urlCon = new URL(url);

            try {
                // no keep alive
                System.setProperty("http.keepAlive", "false");

                // check for proxy server and setup authentication
                if (serverEndpoint.isUsable()) {
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(serverEndpoint.getHost(), serverEndpoint.getPort()));
                }

                // A static setting that applies to all HttpURLConnection instances.
                HttpURLConnection.setFollowRedirects(true);

                if (serverEndpoint.isUsable() && (proxy != null)) {
                    this.connection = (HttpURLConnection) urlCon.openConnection(proxy);

                } else {
                    this.connection = (HttpURLConnection) urlCon.openConnection();
                }

                // getPath() supplies the user name and getProxy() the password, sent
                // Base64-encoded as "user:password". Applied only when a proxy was built.
                if (serverEndpoint.isReady() && (proxy != null)) {
                    String username = serverEndpoint.getPath();
                    String password = serverEndpoint.getProxy();
                    String encoded = new String(Base64.encode((username + ":" + password).getBytes()));
                    this.connection.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
                }

                try {
                    // The read timeout is twice the connect timeout, e.g. 15000 gives 30000 ms.
                    // Failures setting either are ignored.
                    this.connection.setConnectTimeout(timeoutInMS);
                    this.connection.setReadTimeout(timeoutInMS * 2);

                } catch (Throwable e) {
                }

                this.connection.setRequestMethod("POST");
                this.connection.setDoOutput(true);
                this.connection.setDoInput(true);

                OutputStream os = this.connection.getOutputStream();
                os.write(protocolBytes);
                // Closing sends the body before the response is read. HTTP error statuses surface
                // as IOException from getInputStream, giving status 2.
                os.close();

                this.responseStream = new DataInputStream(this.connection.getInputStream());

                status = 0;
            } catch (IOException e) {
                this.errorMessage = e.toString();
                status = 2;
            }
        } catch (MalformedURLException e) {
            this.errorMessage = e.toString();
            status = 1;
        }

        return status;
    }

    /**
     * Return the stream of response data.
     * @return the input stream.
     */
    @Override
    public DataInput getInput() {
        // Null before a successful send and after close().
        return this.responseStream;
    }

    /**
     * Return the last error.
     * @return the error
     */
    @Override
    public String getStatus() {
        return this.errorMessage;
    }

    /**
     * Close method - calls connect.
     */
    @Override
    public void close() {
        // Only tears down. connect() performs no opening.
        connect();
    }

    /**
     * Closes the connection and resets indicators.
     */
    @Override
    public void connect() {
        // Can be called repeatedly. Each step skips null fields and ignores close errors.
        if (this.responseStream != null) {
            try {
                this.responseStream.close();
            } catch (Exception e) {
            }
            this.responseStream = null;
        }
        if (this.connection != null) {
            try {
                this.connection.disconnect();
            } catch (Exception e) {
            }
            this.connection = null;
        }

        this.errorMessage = null;
    }
}
