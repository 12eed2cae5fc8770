package com.ericsson.ejunit;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encapsulates the connection to a server process.
 */
interface ServerConnection {
	public InputStream getInputStream();
	public OutputStream getOutputStream();
	public InputStream getErrorStream();
	public String getServerId();
}
