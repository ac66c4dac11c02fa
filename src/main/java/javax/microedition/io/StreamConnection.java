package javax.microedition.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A two-way byte stream to the master, as ConnectorImpl hands it out.
 */
public interface StreamConnection {
	InputStream openInputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;

	void close() throws IOException;
}
