/*
 * Receives an upload's outcome: success, or the exception that stopped it.
 */
package app.psat;

public interface UploadListener
{

	void onSuccess();

	void onError(Exception error);
}
