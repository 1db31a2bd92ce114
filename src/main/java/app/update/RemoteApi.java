/*
 * Remote calls that return text: a plain get, and a call that sends content.
 */
package app.update;

import java.io.IOException;

public interface RemoteApi {

	String get(String url) throws IOException;
	String login(String url, String content) throws IOException;
	
}
