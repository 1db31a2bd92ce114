/*
 * Runs the pointing tools end to end. A satellite picked from the list, a set location and compass
 * headings drive the latitude, elevation, skew and compass indicators. The pick must still hold
 * when the screen is opened again. The Phone sensors are stopped after each test so their updates
 * cannot reach the next one.
 */
package com.cylavik.app.telecohub.view;

import static com.cylavik.app.telecohub.view.HomeActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {
    @After
    public void stopSensors() {
        Phone.hold();
    }

    /**
     * Returns the resource id that the image view's drawable was created from, so the checks can
     * compare it with R.drawable constants.
     */
    private static int image(ToolsActivity tools, int id) {
        return shadowOf(((ImageView) tools.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the title view of the custom layout in the most recently created dialog, whatever its
     * type.
     */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
    }

    @Test
    public void pointsAtTheSatelliteFromPlaceAndHeadingAndKeepsTheRememberedOne() throws Exception {
        HomeActivity home = AppStart.home();
        ToolsActivity tools = AppStart.open(home, h -> h.onTapOpenTools(null), ToolsActivity.class);
        tools.findViewById(R.id.txt_tools_satselect).performClick();
        // Item 6 of the picker is the satellite that the later lines expect, shown as its name
        // with its orbit position once it has been remembered.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        Phone.setLocation(45.4642, 9.19);
        // Location updates arrive asynchronously, so the test waits for the latitude text before
        // pressing the button that uses the fix.
        assertTrue(AppStart.waitFor(() -> !text(tools, R.id.txt_tools_compass_data_lat).isEmpty()));
        // The values are computed for the picked satellite at 45.4642, 9.19; the latitude shows
        // rounded to 45.46.
        tools.findViewById(R.id.btn_tools_satselect).performClick();
        assertEquals("Lat: 45.46 ", text(tools, R.id.txt_tools_compass_data_lat));
        assertEquals("37°", text(tools, R.id.txt_tools_elevation_data_value));
        assertEquals("10°", text(tools, R.id.txt_tools_skew_data_value));
        assertEquals(R.drawable.skew_clockwise_no_frame, image(tools, R.id.img_tools_skew));

        // Astra 1 lies at about 166° true from Milan, 163° magnetic.
        Phone.point(163f);
        assertTrue(AppStart.waitFor(() -> image(tools, R.id.img_tools_compass_sat) == R.drawable.compass_sat_ok));
        // A heading of 76° is about 87° short of the 163° target, so the test expects the
        // clockwise rotation hint.
        Phone.point(76f);
        assertTrue(AppStart.waitFor(() -> tools.findViewById(R.id.img_tools_compass_rot_cw).getVisibility() == View.VISIBLE));
        // A drop in sensor accuracy must raise the calibration dialog by itself; tapping the skew
        // title then opens a second dialog on top of it.
        Phone.lowerAccuracy();
        AppStart.idle();
        assertEquals("Compass calibration", dialogTitle());
        tools.findViewById(R.id.txt_tools_skew_data_title).performClick();
        assertEquals("Skew", dialogTitle());
        Phone.hold();
        AppStart.back(tools);

        // A new ToolsActivity must restore the last satellite from the data controller, because
        // the earlier screen is gone.
        ToolsActivity again = AppStart.open(home, h -> h.onTapOpenTools(null), ToolsActivity.class);
        again.findViewById(R.id.btn_tools_satselect).performClick();
        assertEquals("Astra 1", AppStart.appContext().getDataController().getLastSelectedSat());
        assertEquals("Astra 1 (19.2° E)", text(again, R.id.txt_tools_satselect));
    }
}
