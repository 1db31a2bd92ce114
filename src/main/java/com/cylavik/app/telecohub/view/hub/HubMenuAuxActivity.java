/*
 * Shows the hub's four auxiliary points, inputs 0 and 1 and outputs 0 and 1, as labelled rows that
 * respond to taps only while the connected flag is true, and opens the input or output editor for
 * the tapped row. The connection callbacks inherited from BaseActivity set that flag, switch
 * auto-reconnect on the shared HubController, show a localized toast and then call refreshIoState
 * to restyle the rows. onResume registers this activity and its listeners with the controller
 * again and reads each row's label from the tracker's point list, so labels are read each time the
 * screen comes back to the foreground. Swipe gestures cannot open the navigation drawer; only
 * onMenuClick opens it.
 */
package com.cylavik.app.telecohub.view.hub;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader.HubController;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.lannevex.PopupMessage;
import device.peripherals.IoPoint;

import java.util.List;

public class HubMenuAuxActivity extends BaseActivity {

    private RelativeLayout in0Layout;
    private RelativeLayout in1Layout;
    private RelativeLayout out0Layout;
    private RelativeLayout out1Layout;

    private TextView in0Text;
    private TextView in1Text;
    private TextView out0Text;
    private TextView out1Text;

    /**
     * Starts from isAutoReconnect in onCreate and is then set by the connection callbacks;
     * refreshIoState reads nothing else to choose the row style.
     */
    private boolean connected;

    private AppContext app;
    private HubController hubController;

    /**
     * Applies the connected flag to all four rows at once: connected rows are clickable with black
     * text, and otherwise they ignore taps and show gray text. It needs the views that onCreate
     * looks up.
     */
    private void refreshIoState() {

        if (connected) {

            in0Layout.setClickable(true);
            in1Layout.setClickable(true);
            out0Layout.setClickable(true);
            out1Layout.setClickable(true);

            in0Text.setTextColor(Color.BLACK);
            in1Text.setTextColor(Color.BLACK);
            out0Text.setTextColor(Color.BLACK);
            out1Text.setTextColor(Color.BLACK);

        } else {

            in0Layout.setClickable(false);
            in1Layout.setClickable(false);
            out0Layout.setClickable(false);
            out1Layout.setClickable(false);

            in0Text.setTextColor(Color.GRAY);
            in1Text.setTextColor(Color.GRAY);
            out0Text.setTextColor(Color.GRAY);
            out1Text.setTextColor(Color.GRAY);
        }
    }

    /**
     * Linear search that returns the first point whose direction and index both match, so a
     * duplicate later in the list is never reached; it returns null when nothing matches,
     * including for an empty list.
     */
    private IoPoint findAux(IoPoint.Direction type, int idx, List<IoPoint> ioPoints) {

        for (IoPoint item : ioPoints) {
            if (item.getDirection() == type && item.getIndex() == idx) {
                return item;
            }
        }

        return null;
    }

    @Override
    protected void onSatelliteList(List<String> infoList) {

        // Every entry gets a trailing newline, so entries "a" and "b" give "a\nb\n"; an empty list
        // gives an empty dialog body.
        String info = "";
        for (String item : infoList) {

            info += item + "\n";
        }

        // The title and button text are looked up for the culture of the controller's current
        // localizations, not the device locale.
        HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", hubController
                        .getLocalizations().getCulture()), info,
                app.getStrings().getStringForCulture("close", hubController
                        .getLocalizations().getCulture()), this);
    }

    @Override
    protected void onSatelliteUpdating() {

        // Clears the flag and auto-reconnect first so the final refreshIoState grays the rows; the
        // modules are reset before they are enabled again.
        connected = false;
        hubController.setAutoReconnect(false);
        HubUtils.showToast(app.getStrings().getStringForCulture("msg_ble_off", hubController
                .getLocalizations().getCulture()), this, Toast.LENGTH_LONG);

        hubController.resetModules();
        hubController.setModulesEnabled(true);

        refreshIoState();
    }

    @Override
    protected void onSatelliteReady() {

        // Only the drawer is shown here; the connected flag and the rows keep their current state.
        hubController.showDrawer();
    }

    @Override
    protected void onSatelliteRemoved() {

        // This is the callback that marks the hub connected and turns auto-reconnect back on
        // before the rows are enabled.
        connected = true;
        hubController.setAutoReconnect(true);

        // The device name and the localized message are joined with no separator, so any spacing
        // has to come from the message string itself.
        HubUtils.showToast(hubController.getDiscoveredDevice().getName() +
                        app.getStrings().getStringForCulture("msg_device_connected",
                                hubController.getLocalizations().getCulture()),
                this, Toast.LENGTH_LONG);

        refreshIoState();
    }

    @Override
    protected void onSatelliteSaved() {

        // Same state change as onSatelliteUpdating, but the modules are not reset.
        connected = false;
        hubController.setAutoReconnect(false);

        String msg = app.getStrings().getStringForCulture("msg_device_disconnected",
                hubController.getLocalizations().getCulture());

        // The check looks only at the start, and only the leading ": " is dropped; any later one
        // stays in the text.
        if (msg.startsWith(": ")) {

            msg = msg.substring(2);
        }

        HubUtils.showToast(msg, this, Toast.LENGTH_LONG);

        refreshIoState();
    }

    /**
     * Shows the message under a generic localized title for as long as the PopupMessage's duration
     * says.
     */
    @Override
    protected void onInfoReceived(PopupMessage msg) {

        HubUtils.showTimedAlert(app.getStrings().getStringForCulture("msg_generic_popup_title",
                        hubController.getLocalizations().getCulture()), msg.getMessage(),
                msg.getDuration(), this);
    }

    /**
     * HubMenuAuxInActivity reads INTENT_AUX_INDEX with a default of 0 and looks up the Input point
     * with that index.
     */
    public void onClickInput0(View view) {

        Intent intent = new Intent(this, HubMenuAuxInActivity.class);
        intent.putExtra("INTENT_AUX_INDEX", 0);
        startActivity(intent);
    }

    public void onClickInput1(View view) {

        Intent intent = new Intent(this, HubMenuAuxInActivity.class);
        intent.putExtra("INTENT_AUX_INDEX", 1);
        startActivity(intent);
    }

    /**
     * The output rows open HubMenuAuxOutActivity with the same extra key and the index 0 or 1.
     */
    public void onClickOutput0(View view) {

        Intent intent = new Intent(this, HubMenuAuxOutActivity.class);
        intent.putExtra("INTENT_AUX_INDEX", 0);
        startActivity(intent);
    }

    public void onClickOutput1(View view) {

        Intent intent = new Intent(this, HubMenuAuxOutActivity.class);
        intent.putExtra("INTENT_AUX_INDEX", 1);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_menu_aux);

        // Fetched once here; every later method reads these two fields, so nothing may use them
        // before this point.
        app = (AppContext) AppContext.getControllerProvider().getController();
        hubController = app.getHubController();

        // The starting value comes from isAutoReconnect. The connection callbacks overwrite it
        // later.
        connected = hubController.isAutoReconnect();

        TextView title = findViewById(R.id.menu_aux_title_txt);
        TextView subTitle = findViewById(R.id.menu_aux_subtitle_txt);

        in0Layout = findViewById(R.id.menu_aux_in0_view);
        in1Layout = findViewById(R.id.menu_aux_in1_view);

        out0Layout = findViewById(R.id.menu_aux_out0_view);
        out1Layout = findViewById(R.id.menu_aux_out1_view);

        in0Text = findViewById(R.id.menu_aux_in0_txt);
        in1Text = findViewById(R.id.menu_aux_in1_txt);

        out0Text = findViewById(R.id.menu_aux_out0_txt);
        out1Text = findViewById(R.id.menu_aux_out1_txt);

        // Only the header is set here; the row labels are filled in onResume, so they are read
        // again each time the screen returns.
        title.setText(hubController.getLocalizations().getString("txt_cfg_io_title"));
        subTitle.setText(hubController.getLocalizations().getString("txt_cfg_io_subtitle"));
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Sets every item title from the controller's localizations on each tap, so the titles follow
     * whatever localizations the controller holds at that moment.
     */
    public void onMenuClick(View view) {

        DrawerLayout drawer = findViewById(R.id.manu_aux_drawer_layout);
        drawer.openDrawer(GravityCompat.START);

        NavigationView navigationView = findViewById(R.id.manu_aux_nav_view);
        Menu menu = navigationView.getMenu();

        LocalizedStringParser localizations = hubController.getLocalizations();
        menu.findItem(R.id.nav_hub_close).setTitle(localizations.getString("menu_main"));
        menu.findItem(R.id.nav_hub_list).setTitle(localizations.getString("menu_hub_list"));
        menu.findItem(R.id.nav_hub_sms).setTitle(localizations.getString("menu_sms_config"));
        menu.findItem(R.id.nav_hub_aux).setTitle(localizations.getString("menu_io_config"));
        menu.findItem(R.id.nav_hub_notify).setTitle(localizations.getString("menu_alarms"));
        menu.findItem(R.id.nav_hub_langs).setTitle(localizations.getString("menu_lang"));
        menu.findItem(R.id.nav_hub_info).setTitle(localizations.getString("menu_info"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering again on every resume makes this activity the controller's target once more
        // after a child screen such as HubMenuAuxInActivity has registered itself in its own
        // onCreate.
        hubController.setActivity(this);
        hubController.setStateListener(satellitePoster);
        hubController.setHubListener(devicePoster);

        DrawerLayout drawer = findViewById(R.id.manu_aux_drawer_layout);
        // LOCK_MODE_LOCKED_CLOSED stops swipe gestures from opening the drawer, while openDrawer
        // in onMenuClick can still open it from code.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        NavigationView navigationView = findViewById(R.id.manu_aux_nav_view);
        NavigationView.OnNavigationItemSelectedListener listener =
                hubController.initDrawerMenu(this, drawer);
        navigationView.setNavigationItemSelectedListener(listener);

        // The rows are restyled before their labels are read again from the point list.
        refreshIoState();

        // Each row uses its matching point's label when the point exists and the label is not
        // null, and an empty label still replaces the default. If no Input point with index 0 is
        // in the list, that row falls back to the localized "lbl_cfg_io_in1", so index 0 pairs
        // with the "1" keys and index 1 with the "2" keys.
        List<IoPoint> ioPoints = hubController.getSessionHub().getTracker().getSatellites();
        IoPoint info = findAux(IoPoint.Direction.Input, 0, ioPoints);
        if (info != null && info.getLabel() != null) {
            in0Text.setText(info.getLabel());
        } else {
            in0Text.setText(hubController.getLocalizations().getString("lbl_cfg_io_in1"));
        }

        info = findAux(IoPoint.Direction.Input, 1, ioPoints);
        if (info != null && info.getLabel() != null) {
            in1Text.setText(info.getLabel());
        } else {
            in1Text.setText(hubController.getLocalizations().getString("lbl_cfg_io_in2"));
        }

        info = findAux(IoPoint.Direction.Output, 0, ioPoints);
        if (info != null && info.getLabel() != null) {
            out0Text.setText(info.getLabel());
        } else {
            out0Text.setText(hubController.getLocalizations().getString("lbl_cfg_io_out1"));
        }

        info = findAux(IoPoint.Direction.Output, 1, ioPoints);
        if (info != null && info.getLabel() != null) {
            out1Text.setText(info.getLabel());
        } else {
            out1Text.setText(hubController.getLocalizations().getString("lbl_cfg_io_out2"));
        }
    }
}
