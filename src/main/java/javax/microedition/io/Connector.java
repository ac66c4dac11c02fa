package javax.microedition.io;

import java.io.IOException;

import de.vellenia.heally.ConnectorImpl;

/**
 * Opens the master's connection for the comm threads; the URL's scheme picks TCP/IP or Bluetooth
 * in ConnectorImpl.
 */
public class Connector {
	public static final int READ_WRITE = 3;

	public static StreamConnection open(String name, int mode, boolean timeouts) throws IOException {
		return ConnectorImpl.open(name);
	}
}
