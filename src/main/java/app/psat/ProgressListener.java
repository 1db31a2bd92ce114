/*
 * Callbacks for a programming run: start, percentage progress, finish.
 */
package app.psat;

import app.UiCallback;

public interface ProgressListener extends UiCallback
{
	void onProgrammingStart();

	void onProgress(int percentage);

	void onFinish();
}
