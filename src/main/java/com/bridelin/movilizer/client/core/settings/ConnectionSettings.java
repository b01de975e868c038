/*
 * Declares the contract for connection settings. It covers resolving a name from a type and label,
 * and opening a connection from type, flags, parity, a ServerEndpoint and an options Hashtable. It
 * also keeps byte records under short indices, which can be listed, counted and sized. Its
 * constant arrays hold the names of HTTP headers, security attributes, serial port settings and
 * socket options.
 */
package com.bridelin.movilizer.client.core.settings;

import com.bridelin.movilizer.client.connection.ServerEndpoint;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Represents the settings for a connection.
 */
public interface ConnectionSettings {
    
    /**
     * Http headers.
     */
    String[] HTTP_HEADERS = { "Accept", "Accept-Charset", "Accept-Encoding", "Accept-Language", "AllowAutoRedirect",
            "AllowWriteStreamBuffering", "Authorization", "Cache-Control", "Connection", "Cookie", "Content-Length",
            "Content-MD5", "Content-Type", "Date", "Expect", "From", "Host", "If-Match", "If-Modified-Since",
            "If-None-Match", "If-Range", "If-Unmodified-Since", "KeepAlive", "Max-Forwards", "Pragma",
            "Proxy-Authorization", "Range", "Referer", "TE", "Upgrade", "User-Agent", "Via", "Warning" };
    
    /**
     * Security attributes.
     */
    String[] SECURITY_ATTRIBUTES = { "name", "authenticate", "authorize", "encrypt", "master", "pin" };
    
    /**
     * Port settings.
     */
    String[] PORT_SETTINGS = { "baudrate", "bitsperchar", "stopbits", "parity", "blocking", "autocts", "autorts",
            "readTimout", "writeTimeout" };
    
    /**
     * Socket options.
     */
    String[] SOCKET_OPTIONS = { "KeepAlive", "LingerState", "NoDelay", "ReceiveBufferSize", "ReceiveTimeout",
            "SendBufferSize", "SendTimeout", "TrafficClass" };
    
    /**
     * This is the only method here that declares IOException, so callers resolving a name must
     * handle it.
     */
    String getName(short type, String label) throws IOException;
    
    void reset();
    
    void select(short flags);
    
    /**
     * options is a raw Hashtable, so the compiler does not check the types of its keys and values.
     */
    void open(short type, short flags, String name, short parity, ServerEndpoint bpc, Hashtable options);
    
    void store(short index, byte[] data);
    
    boolean contains(String key);
    
    Hashtable loadTable(short index, String name);
    
    byte[] load(short index);
    
    /**
     * Takes both the index and the data, so a single call covers a store and a load on the same
     * record.
     */
    byte[] storeAndLoad(short index, byte[] data);
    
    short[] listIds();
    
    int count();
    
    int sizeOf(short k);
}
