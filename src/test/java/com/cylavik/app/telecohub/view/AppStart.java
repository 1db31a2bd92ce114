package com.cylavik.app.telecohub.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.AppContext;
import standin.UpdateServer;

/**
 * Starts the app as its manifest does (the Application is built by Robolectric; this launches the
 * MAIN/LAUNCHER activity), lets its posted tasks and AsyncTasks run, and opens screens from Home.
 */
public final class AppStart {
    public static final String[] PERMISSIONS = {"android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION"};

    private static final AtomicInteger busy = new AtomicInteger();
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static ActivityController<? extends Activity> home;
    private static final Map<Activity, ShadowActivity.IntentForResult> opened = new HashMap<>();

    private AppStart() {
    }

    /** Grants the runtime permissions, then launches Home until its version check has enabled the module buttons. */
    public static HomeActivity home() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        HomeActivity activity = launch();
        if (!waitFor(() -> activity.findViewById(com.cylavik.app.telecohub.R.id.btn_home_autosat).isEnabled())) {
            throw new AssertionError("the version check did not enable the module buttons");
        }
        return activity;
    }

    /** Starts the update server and launches the manifest's launcher activity; runs its first second of posted tasks. */
    public static HomeActivity launch() throws Exception {
        UpdateServer.start();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            busy.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    busy.decrementAndGet();
                }
            });
        });
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        home = Robolectric.buildActivity(type, launcher).setup();
        idle(Duration.ofSeconds(1));
        return (HomeActivity) home.get();
    }

    /**
     * Taps a handler on Home (e.g. h -> h.onTapOpenTools(null)), then creates, starts and resumes the
     * activity Home started for a result, and returns it.
     */
    public static <T extends Activity> T open(HomeActivity activity, Consumer<HomeActivity> tap, Class<T> type) {
        tap.accept(activity);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null || !type.getName().equals(started.intent.getComponent().getClassName())) {
            throw new AssertionError("Home did not start " + type.getSimpleName());
        }
        if (home != null && home.get() == activity) {
            home.pause().stop();
        }
        T screen = Robolectric.buildActivity(type, started.intent).setup().get();
        opened.put(screen, started);
        idle();
        return screen;
    }

    /** Presses Back on a screen opened by open() and, once it finishes, hands its result to Home, which resumes. */
    public static void back(Activity screen) {
        screen.onBackPressed();
        idle();
        ShadowActivity.IntentForResult started = opened.remove(screen);
        if (screen.isFinishing() && started != null && home != null) {
            shadowOf(home.get()).receiveResult(started.intent, shadowOf(screen).getResultCode(),
                    shadowOf(screen).getResultIntent());
            home.restart().resume();
            idle(Duration.ofSeconds(1));
        }
    }

    public static AppContext appContext() {
        return (AppContext) AppContext.getControllerProvider().getController();
    }

    /** Runs the main looper's due tasks until it and the AsyncTasks are idle (bounded). */
    public static void idle() {
        idle(Duration.ZERO);
    }

    /** Advances the clock by the given time, running what falls due, then idles as idle() does. */
    public static void idle(Duration advance) {
        shadowOf(Looper.getMainLooper()).idleFor(advance);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (busy.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            sleep();
        }
    }

    /**
     * Idles in small steps, moving the clock on by the real time passed (so Handler delays and the
     * app's java.util.Timers advance together), until the condition holds, up to 10 s; returns it.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        long last = System.nanoTime();
        for (int i = 0; i < 500; i++) {
            long now = System.nanoTime();
            idle(Duration.ofNanos(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep();
        }
        return condition.getAsBoolean();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
