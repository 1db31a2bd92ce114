/*
 * Sends HTTP requests for the RemoteApi interface and returns each response body as text. Both
 * calls get their connection from one shared HttpFetcher, read the body through readBody, and
 * disconnect in a finally block even when the request throws.
 */
package app.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * The RemoteApi of ServerApi: get sends an HTTP GET, login POSTs the given JSON content; both
 * return the response body.
 */
public class BleServiceReceiver implements RemoteApi {

	private final HttpFetcher fetcher = new HttpFetcher();

	@Override
	public String get(String url) throws IOException {
		HttpURLConnection connection = fetcher.configureConnection(HttpFetcher.resolve(url));
		try {
			return readBody(connection);
		} finally {
			connection.disconnect();
		}
	}

	@Override
	public String login(String url, String content) throws IOException {
		HttpURLConnection connection = fetcher.configureConnection(HttpFetcher.resolve(url));
		try {
			// The method and output flag must be set before getOutputStream opens the connection,
			// and the body is closed before the response is read.
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream output = connection.getOutputStream();
			try {
				output.write(content.getBytes("UTF-8"));
			} finally {
				output.close();
			}
			return readBody(connection);
		} finally {
			connection.disconnect();
		}
	}

	private String readBody(HttpURLConnection connection) throws IOException {
		// For an error status getInputStream throws, so only a success body is returned; it is
		// decoded as UTF-8 whatever charset the server names.
		InputStream input = connection.getInputStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = input.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			return body.toString("UTF-8");
		} finally {
			input.close();
		}
	}
}
