/*
 * Single shared entry point for network calls. Opening streams goes through an HttpFetcher, while
 * login and log posting go through the RemoteApi created in the constructor. The instance is built
 * on the first getInstance call and reused after that.
 */
package app.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

public class ServerApi {

	private static ServerApi instance;
	private StreamFetcher streamFetcher;
	private RemoteApi api;

	private ServerApi() {
		streamFetcher = new HttpFetcher();
		api = new BleServiceReceiver();
	}

	public static ServerApi getInstance() {
		if (instance == null)
			instance = new ServerApi();
		return instance;
	}

	public InputStream openStream(String url) throws FetchException {
		return streamFetcher.open(url);
	}
	
	/**
	 * User and password are passed through String.valueOf and then URL-encoded into the query, so
	 * a null argument is sent as the text null; the reply of the get is returned.
	 */
	public String login(String user, String psw) throws IOException {
		String tms = "YOUR_API_TOKEN"; 
		String token = String.format("https://www.portal.example/index.php?option=com_userapi&task=login&username=%s&pass=%s&token=%s", 
				URLEncoder.encode(String.valueOf(user), "UTF-8"),
				URLEncoder.encode(String.valueOf(psw), "UTF-8"), tms);
		
		return api.get(token);
	}

	/**
	 * The data is sent as the content of the remote call, and its reply is dropped.
	 */
	public void postLog(String data) throws IOException {
		String url = String.format("http://intra.portal.example:81/app/REST/aftersale/AppLogRESTService.php");
		api.login(url, data);
	}
}
