/*
 * Builds an HttpURLConnection or HttpsURLConnection for a URL first rewritten by
 * UriTools.encodeUrl, optionally routed through an HTTP proxy with Basic credentials, then sets
 * the method, the connect timeout and the caller's headers. Callers then use the shared connection
 * field through getOutputStream to write a POST body and getInputStream to read the reply. close
 * disconnects and clears that field, and after that both stream getters throw IOException.
 */
package com.bridelin.movilizer.client.android.connection.http;

import com.bridelin.movilizer.client.android.link.stream.Connection;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.connection.ServerEndpoint;
import com.bridelin.movilizer.client.common.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens the connection and, for a GET, sends the request inside the constructor: a GET instance
 * exists only if the server answered with status 200. A POST is sent when its body is written.
 */
public final class HttpConnection implements Connection {

    /**
     * Taken from the AppConfig and possibly null, so each log call below checks it first.
     */
    private final Logger logger;
    /**
     * Set once in the constructor and cleared by close; the stream getters test it.
     */
    private HttpURLConnection connection = null;

    /**
     * app and proxyEndpoint must not be null, since both are dereferenced. connectionMode 0 means
     * GET, 1 and -1 both mean POST, and any other value throws IllegalArgumentException.
     */
    public HttpConnection(final AppConfig app, short connectionMode, String urlString, ServerEndpoint proxyEndpoint, Hashtable httpHeaderParams, boolean useHttps) throws HttpStatusException, MalformedURLException, IOException, Exception
    {
        this.logger = app.getLogger();
        URL url;
        try
        {
            // A blank URL, or one without a scheme or host, fails here with MalformedURLException
            // before anything is opened.
            url = new URL(UriTools.encodeUrl(urlString));
            try
            {
                // This is the static setting, so it turns on redirect following for every
                // HttpURLConnection in the process, not only this one.
                HttpURLConnection.setFollowRedirects(true);
                Proxy proxy = null;
                // proxy stays null unless the endpoint is usable, so the null checks below agree
                // with isUsable.
                if(proxyEndpoint.isUsable()){
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyEndpoint.getHost(), proxyEndpoint.getPort()));
                }

                // useHttps only picks the cast, because the URL scheme decides the class that
                // openConnection returns. With useHttps true, an http URL throws
                // ClassCastException.
                if(useHttps){
                    if(proxyEndpoint.isUsable() && proxy != null){
                        connection = (HttpsURLConnection)url.openConnection(proxy);
                    }else{
                        connection = (HttpsURLConnection)url.openConnection();
                    }
                }else{
                    if(proxyEndpoint.isUsable() && proxy != null){
                        connection = (HttpURLConnection)url.openConnection(proxy);
                    }else{
                        connection = (HttpURLConnection)url.openConnection();
                    }
                }

                // Credentials are added only when the endpoint is also ready, so a usable but not
                // ready endpoint gets a proxy without authentication.
                if(proxyEndpoint.isReady() && proxy != null){
                    // proxy credentials are sent as HTTP Basic authentication
                    String user = proxyEndpoint.getPath();
                    String password = proxyEndpoint.getProxy();
                    String userPassword = user + ":" + password;
                    String encoding = new String(com.bridelin.codec.Base64.encode(userPassword.getBytes()));
                    connection.setRequestProperty("Proxy-Authorization", "Basic " + encoding);
                }
                // 15000 ms limits only the time to establish the connection.
                connection.setConnectTimeout(15000);
                connection.setDoInput(true);
                // The method must be set before the request goes out, which for a GET happens at
                // getResponseCode below.
                switch(connectionMode)
                {
                    case 1:
                        connection.setRequestMethod("POST");
                        // doOutput marks this as a POST for the status check after the try block
                        // and allows getOutputStream.
                        connection.setDoOutput(true);
                        if(logger != null)
                            logger.logMessage("ANDROID-MOD-SPI", "# setting request method to: POST");
                        break;

                    case 0:
                        connection.setRequestMethod("GET");
                        if(logger != null)
                            logger.logMessage("ANDROID-MOD-SPI", "# setting request method to: GET");
                        break;

                    case -1: 
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        if(logger != null)
                            logger.logMessage("ANDROID-MOD-SPI", "# setting request method to: POST");
                        break;

                    default:
                        throw new IllegalArgumentException("Request method was not recognized: " + connectionMode);
                }
                
                // Every key and value must be a String, or the cast throws. Each pair is set in
                // the loop's update clause after the body reads it, and a key equal to
                // Proxy-Authorization replaces the header set above.
                if(httpHeaderParams != null)
                {
                    String key;
                    String header;
                    for(Enumeration keys = httpHeaderParams.keys(); keys.hasMoreElements(); connection.setRequestProperty(key, header))
                    {
                        key = (String)keys.nextElement();
                        header = (String)httpHeaderParams.get(key);
                    }

                }
            }
            catch(IOException e)
            {
                throw e;
            }
        }
        catch(MalformedURLException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw e;
        }
        
        // getResponseCode sends the request and reads the status. Any other code, including an
        // unfollowed redirect, throws with a message such as "404-Not Found". A POST is sent only
        // once its body has been written, so its status is left to getInputStream.
        if(!connection.getDoOutput() && connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
            // Both calls read the status cached by the first getResponseCode, so nothing is sent
            // again. The connection is released before throwing because no instance will exist for
            // a caller to close.
            String msg = connection.getResponseCode() + "-" + connection.getResponseMessage();
            connection.disconnect();
            throw new HttpStatusException(msg);
        }
    }

    @Override
    public final void close()
        throws IOException
    {
        // A second close sees null and does nothing.
        if(connection != null)
            try
            {
                connection.disconnect();
            }
            catch(Exception e)
            {
                throw new IOException("Could not close HTTP connection");
            }
            finally
            {
                // Cleared even when disconnect fails, so the getters throw afterwards.
                connection = null;
            }
    }

    @Override
    public final InputStream getInputStream()
            throws IOException
    {
        // For a POST, this call sends the written body and reads the status; a status of 400 or
        // above surfaces here as IOException, not as HttpStatusException.
        if(connection != null)
            return connection.getInputStream();
        throw new IOException("could not return InputStream for HTTP Connection");
    }

    @Override
    public final OutputStream getOutputStream()
            throws IOException
    {
        // Only the POST modes set doOutput; for a GET the request has already been sent, so the
        // connection throws ProtocolException here.
        if(connection != null)
            return connection.getOutputStream();
        throw new IOException("could not return InputStream for HTTP Connection");
    }
}
