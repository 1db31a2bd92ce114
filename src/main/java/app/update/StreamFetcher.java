/*
 * Opens an input stream for a source string, or fails with FetchException.
 */
package app.update;

import java.io.InputStream;

public interface StreamFetcher {
	InputStream open(String source) throws FetchException;
}
