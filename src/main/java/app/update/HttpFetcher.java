package app.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFetcher implements StreamFetcher {

	/**
	 * System property holding "host:port" (e.g. 127.0.0.1:8080). When set, every request goes to
	 * that address over http, with the same path and query; the addresses in the code stay.
	 */
	public static final String SERVER_PROPERTY = "telecohub.server";

	static URL resolve(String source) throws java.net.MalformedURLException {
		URL url = new URL(source);
		String server = System.getProperty(SERVER_PROPERTY);
		return server == null || server.isEmpty() ? url : new URL("http://" + server + url.getFile());
	}

	@Override
	public InputStream open(String source) throws FetchException {

		try {
			URL url = resolve(source);
			HttpURLConnection connection = configureConnection(url);
			InputStream input = connection.getInputStream();
			return input;

		} catch (java.net.MalformedURLException e) {
			throw new FetchException(e);
		} catch (IOException e) {
			throw new FetchException(e);
		}
	}

	HttpURLConnection configureConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		
		connection.setRequestProperty("User-Agent", "");

		connection.setConnectTimeout(7000);
		connection.setReadTimeout(14000);
		
		return connection;
		
	}

}
