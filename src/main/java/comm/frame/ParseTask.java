/*
 * Timer task that runs one parse pass per tick and logs any exception, so a failing pass does not
 * escape run and end the Timer thread.
 */
package comm.frame;

import android.util.Log;

import java.util.TimerTask;

public class ParseTask extends TimerTask {

    private FrameParser parser;

    public ParseTask(FrameParser parser) {
        this.parser = parser;
    }

    @Override
    public void run() {
        try {
            parser.parse();
        } catch (Exception ex) {
            Log.e("ParseTask", ex.getMessage(), ex);
        }
    }
}
