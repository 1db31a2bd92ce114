/*
 * Checked exception that wraps the cause of a failed stream fetch.
 */
package app.update;

public class FetchException extends Exception {

	public FetchException(Throwable e) {
		super(e);
	}

}
