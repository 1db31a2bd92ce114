/*
 * Receives a firmware verification's outcome: verified or failed.
 */
package app.psat;

public interface VerifyListener
{

	void onVerified();

	void onFailure();
}
