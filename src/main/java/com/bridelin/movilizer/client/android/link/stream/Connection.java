package com.bridelin.movilizer.client.android.link.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Generic interface for stream-based connection rto peripherial devices / connectors
 */
public interface Connection
{
	void close() throws IOException;
	/**
	 * Each getter throws an IOException when the link cannot provide that stream.
	 */
	InputStream getInputStream() throws IOException;
	OutputStream getOutputStream() throws IOException;
}
