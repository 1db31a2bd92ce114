package com.cylavik.app.telecohub;

import android.app.Application;

import app.AppContext;

/**
 * <p>
 *   Parent {@link Application} of the app
 * </p>
 *
 * <p>
 *   In its {@link Application#onCreate() onCreate()} method, an instance of {@link AppContext}
 *   is created
 * </p>
 */
public class AppManager extends Application {
    @Override
    public void onCreate() {
        // super.onCreate() runs first. The AppContext is built once per process from the
        // application context and is not kept here.
        super.onCreate();

        // create App Context in onCreate()
        new AppContext(getApplicationContext());
    }
}
