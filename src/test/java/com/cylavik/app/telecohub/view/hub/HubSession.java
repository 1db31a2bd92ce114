package com.cylavik.app.telecohub.view.hub;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.view.AppStart;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

import standin.BleStandIn;
import standin.HubStandIn;

/** Opens the hub module from Home against a hub stand-in, and the screens the module starts. */
public final class HubSession {
    private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    private HubSession() {
    }

    /**
     * Home, then TelecoHub; returns once the hub is connected and its alert count is shown. A known
     * hub (the last one connected) is connected as soon as a scan sees it, a new one after 5 s.
     */
    public static HubMainActivity open(HubStandIn hub, boolean known) throws Exception {
        HubMainActivity main = start(hub, known);
        TextView count = main.findViewById(R.id.main_alert_count_txt);
        assertTrue(BleStandIn.waitFor(() -> hub.isConnected()
                && String.valueOf(hub.alarms.size()).equals(count.getText().toString()), 20000));
        return main;
    }

    /** Home, then TelecoHub with the hub in range; returns the main screen as it starts. */
    public static HubMainActivity start(HubStandIn hub, boolean known) throws Exception {
        // the phone's media player knows the beep (a short sound)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        BleStandIn.add(hub);
        screens.clear();
        return AppStart.open(AppStart.home(), home -> {
            home.onTapOpenTelecoHub(null);
            if (known) AppStart.appContext().getHubController().getStore().setHubLastConnected(hub.getAddress());
        }, HubMainActivity.class);
    }

    /** Taps a tile as the user does; returns the view with the given id in the row it opens. */
    static View openTile(ExpandableListView tiles, int group, int id) {
        tiles.performItemClick(tiles.getChildAt(group - tiles.getFirstVisiblePosition()), group, group);
        assertTrue(BleStandIn.waitFor(() -> find(tiles, id) != null, 3000));
        return find(tiles, id);
    }

    static void closeTile(ExpandableListView tiles, int group, int id) {
        tiles.performItemClick(tiles.getChildAt(group - tiles.getFirstVisiblePosition()), group, group);
        assertTrue(BleStandIn.waitFor(() -> find(tiles, id) == null, 3000));
    }

    static View find(ExpandableListView tiles, int id) {
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View view = tiles.getChildAt(i).findViewById(id);
            if (view != null) return view;
        }
        return null;
    }

    /** Picks a drawer item on a hub screen and creates the screen it started. */
    static <T extends Activity> T fromDrawer(Activity screen, int navView, int item, Class<T> type) {
        ((NavigationView) screen.findViewById(navView)).getMenu().performIdentifierAction(item, 0);
        return started(screen, type);
    }

    /**
     * Creates, starts and resumes the screen of the given type that was started last; the screen
     * that started it is paused and stopped under it, as Android does.
     */
    static <T extends Activity> T started(Activity screen, Class<T> type) {
        AppStart.idle();
        Intent intent;
        do {
            intent = shadowOf(screen).getNextStartedActivity();
            assertNotNull(type.getSimpleName() + " was not started", intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        if (screens.containsKey(screen)) screens.get(screen).pause().stop();
        ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
        screens.put(next.get(), next);
        AppStart.idle();
        return next.get();
    }

    /** Presses Back on a screen unless it has finished; the given screen under it comes back, as Android does. */
    static void back(Activity screen, Activity below) {
        if (!screen.isFinishing()) screen.onBackPressed();
        screens.get(below).restart().resume();
        AppStart.idle();
    }
}
