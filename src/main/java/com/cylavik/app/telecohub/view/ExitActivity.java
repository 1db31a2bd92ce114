package com.cylavik.app.telecohub.view;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by HomeActivity on exit, after AppContext.shutdown, in a new and cleared task: it
 * removes that task. If the process lives on, the next HomeActivity builds a new AppContext.
 */
public class ExitActivity extends Activity
{
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        finishAndRemoveTask();
    }
}
