package com.bridelin.movilizer.client.connection;

import com.bridelin.util.StringUtils;

/**
 * This represents a service address including its path.
 */
public final class ServerEndpoint {
    private String host;
    private int port;
    private boolean disabled;
    private String path;
    private String proxy;

    /**
     * Creates a new ServerEndpoint for the given parameters.
     * It is considered valid, if a port number from 0 to 65535 and a non-blank host name are given
     *
     * @param host a host URI
     * @param port a port number
     * @param path an optional path
     * @param proxy an optional proxy URI
     * @param disabled if <code>true</code> this endpoint is disabled
     */
    public ServerEndpoint(String host, int port, String path, String proxy,
                          boolean disabled) {
        super();
        // A blank host invalidates the whole endpoint: port becomes -1, host, path and proxy
        // become empty, and disabled stays false.
        if(StringUtils.isBlank(host)) {
            this.host = "";
            this.port = -1;
            this.path = "";
            this.proxy = "";
        } else {
            // Accepted range is 0 to 65535 inclusive; any other value is stored as -1, the marker
            // that makes isUsable return false.
            if (port >= 0 && port <= 65535) {
                this.port = port;
            } else {
                this.port = -1;
            }
            if (this.port == -1) {
                this.host = "";
                this.path = "";
                this.proxy = "";
            } else {
                this.host = host;
                // Path and proxy are kept as given; isReady treats a null path as not
                // ready.
                this.path = path;
                this.proxy = proxy;
            }
            this.disabled = disabled;
        }
    }

    /**
     * The host URI
     *
     * @return The host URI
     */
    public final String getHost() {
        return host;
    }

    /**
     * Sets the port for this endpoint; an out of range port invalidates the endpoint
     *
     * @param port the port number
     */
    public final void setPort(int port) {
        // An out-of-range port clears host, path and proxy as well, not just the port; disabled
        // keeps its value.
        if (port >= 0 && port <= 65535) {
            this.port = port;
        } else {
            this.host = "";
            this.port = -1;
            this.path = "";
            this.proxy = "";
        }
    }

    /**
     * Sets the host of this endpoint; a blank host invalidates the endpoint
     *
     * @param host Sets the host URI
     */
    public final void setHost(String host) {
        // A blank host resets the same fields as an invalid port, so the endpoint stays unusable
        // until both are set again.
        if (StringUtils.isBlank(host)) {
            this.host = "";
            this.port = -1;
            this.path = "";
            this.proxy = "";
        } else {
            this.host = host;
        }
    }

    /**
     * Sets the disabled status
     *
     * @param disabled if <code>true</code> this endpoint is disabled
     */
    public final void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * The port
     *
     * @return The port
     */
    public final int getPort() {
        return port;
    }

    /**
     * Sets an optional path
     *
     * @param path the path
     */
    public final void setPath(String path) {
        // No validation here; a path set on an invalidated endpoint does not make it usable while
        // port is -1.
        this.path = path;
    }

    /**
     * The path
     *
     * @return The path
     */
    public final String getPath() {
        return path;
    }

    /**
     * Sets a proxy URI
     *
     * @param proxy a proxy URI
     */
    public final void setProxy(String proxy) {
        this.proxy = proxy;
    }

    /**
     * The proxy URI
     *
     * @return the proxy URI
     */
    public final String getProxy() {
        return proxy;
    }

    /**
     * Checks if this ServerEndpoint can be used
     *
     * @return <code>true</code> if it can be used
     */
    public final boolean isUsable() {
        // Usable needs all three: not disabled, a port other than the -1 marker, and a non-blank
        // host.
        return !disabled && port != -1 && !StringUtils.isBlank(host);
    }

    /**
     * Checks if this ServerEndpoint has a flag disabled
     *
     * @return <code>true</code> if this ServerEndpoint is disabled
     */
    public final boolean isDisabled() {
        return disabled;
    }

    /**
     * Checks if this ServerEndpoint is ready to use (can be used and has a path)
     *
     * @return <code>true</code> if this ServerEndpoint can be used
     */
    public final boolean isReady() {
        // An empty path makes the endpoint not ready even when it is usable.
        return path != null && path.length() > 0 && isUsable();
    }
}
