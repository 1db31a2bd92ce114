/*
 * Signals that a version entry could not be parsed, and carries the cause.
 */
package app.update;

public class VersionParseException extends Exception {

	public VersionParseException(String s, Throwable e) {
		super(s, e);
	}

}
