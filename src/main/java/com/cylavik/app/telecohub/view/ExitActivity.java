package com.cylavik.app.telecohub.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Process;

/**
 * Started by HomeActivity on exit, after AppContext.shutdown, in a new and cleared task: it
 * removes that task and ends the process, so the next start builds a new AppContext.
 */
public class ExitActivity extends Activity
{
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        finishAndRemoveTask();
        Process.killProcess(Process.myPid());
    }
}
