package app.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFetcher implements StreamFetcher {

	@Override
	public InputStream open(String source) throws FetchException {

		try {
			URL url = new URL(source);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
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
