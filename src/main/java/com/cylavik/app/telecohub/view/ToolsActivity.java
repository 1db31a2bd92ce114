/*
 * Drives a satellite dish pointing aid: a compass whose target rotates toward a chosen satellite,
 * plus skew and elevation readouts. onCreate resets the compass state, starts location and compass
 * callbacks through app.startTools, parses the satellite list from a raw resource and shows a wait
 * dialog. onLocation stores the fix, picks the hemisphere and, on the UI thread, dismisses the
 * dialog and recomputes bearing, skew and elevation; onThreshold turns each compass reading into a
 * heading and redraws the compass. Choosing in the selector dialog only moves selectedIndex; the
 * select button commits it, saves it as last selected and recomputes.
 */
package com.cylavik.app.telecohub.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.AppContext;

import app.core.HubUtils;

import parser.SatelliteParser;

import location.LocationCallback;
import location.ThresholdCallback;

import satellitedata.UserInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ToolsActivity extends Activity implements View.OnClickListener, ThresholdCallback, LocationCallback
{

	// Application context
	private AppContext app;
	
	// Satellite selector
	private List satellites;
	private List satelliteLabels;
	private ArrayAdapter satAdapter;
	/**
	 * Satellite used for the readouts; its username holds the position string passed to the
	 * HubUtils calculations and to formatAngleWithSide.
	 */
	private UserInfo selectedSat;
	private TextView satSelectView;
	/**
	 * Index picked in the selector dialog; it takes effect only when onSelectSatClick copies it
	 * into selectedSat.
	 */
	private int selectedIndex;
	
	// Compass data
	private float heading;
	private double satBearing;
	/**
	 * 180 when facing south, 0 otherwise; added to the heading for both the gear and the target
	 * rotation.
	 */
	private double hemisphereOffset;
	private boolean facingSouth;
	private Location location;
		
	// Compass UI elements
	private ImageView compassGearView;
	private ImageView compassSatView;
	private ImageView compassTargetView;
	private ImageView rotCwView;
	private ImageView rotAcwView;
	private TextView latView;
	private TextView longView;
	private ImageView skewView;
	private TextView skewValueView;
	private TextView elevationValueView;
	private ProgressDialog waitDialog;
	
	// UI controller - update the view
	private synchronized void updateCompassRotation()
	{
		// Get the rotation of the compass target
		double targetRotation = heading+hemisphereOffset-satBearing;
		// A single wrap into range; for example heading 350, offset 180 and bearing 10 give 520,
		// which becomes 160.
		if (targetRotation > 360.0) targetRotation -= 360.0;
		else if (targetRotation < 0.0) targetRotation += 360.0;
		// Within 20 degrees of the target counts as aligned
		if (targetRotation > 0.0 && targetRotation < 20.0 || targetRotation > 340.0 && targetRotation < 360.0)
		{
			compassSatView.setImageResource(R.drawable.compass_sat_ok);
			compassTargetView.setImageResource(R.drawable.compass_degree_ok);
			rotAcwView.setVisibility(View.INVISIBLE);
			rotCwView.setVisibility(View.INVISIBLE);
		}
		else
		{
			compassSatView.setImageResource(R.drawable.compass_sat_err);
			compassTargetView.setImageResource(R.drawable.compass_degree_err);
			// Above 180 only the clockwise arrow shows, otherwise only the anticlockwise one; the
			// example's 160 shows the anticlockwise arrow.
			if (targetRotation > 180.0)
			{
				rotAcwView.setVisibility(View.INVISIBLE);
				rotCwView.setVisibility(View.VISIBLE);
			}
			else
			{
				rotAcwView.setVisibility(View.VISIBLE);
				rotCwView.setVisibility(View.INVISIBLE);
			}
		}
		// Rotate the compass target to the correct position
		compassTargetView.setRotation(-(float)targetRotation);
		// The gear uses heading plus hemisphere offset without the satellite bearing; both the
		// gear and the target are rotated by the negative of their angle.
		double gearRotation = (heading+hemisphereOffset);
		if (gearRotation > 360.0) gearRotation -= 360.0;
		compassGearView.setRotation(-(float)gearRotation);
	}

	private synchronized void updateSatBearing()
	{
		// Used only when there is no satellite position; otherwise computeBearing writes
		// satBearing itself.
		double bearing = 0.0;
		String satellite = selectedSat.getUsername();
		if (satellite != null && satellite.length() > 0)
		{
			computeBearing(satellite);
			showSkew(satellite);
			showElevation(satellite);
		}
		else
		{
			// With no satellite position, the target defaults to 0 when facing south and 180
			// otherwise.
			if (facingSouth) bearing = 0.0;
			else bearing = 180.0; // sat default rotation for north
			satBearing = bearing;
		}
	}
	
	private void showElevation(String satellite)
	{
		if (location != null)
		{
			// Elevation needs a fix; without one the view keeps its previous text.
			double elevation = HubUtils.calcLatitudeArc(satellite, location.getLongitude(), location.getLatitude());
			elevationValueView.setText(String.format("%.0f"+(char)0x00B0, elevation));
		}
	}
	
	private void showSkew(String satellite)
	{
		if (location == null)
		{
			skewView.setImageResource(R.drawable.skew_init_no_frame);
			skewValueView.setText("");
		}
		else
		{
			double skew = HubUtils.calcInverseLatitudeArc(satellite, location.getLongitude(), location.getLatitude());
			// The sign picks the direction icon and only the magnitude is printed; a skew of -12.4
			// shows the anticlockwise icon with 12°.
			if (skew > 0) skewView.setImageResource(R.drawable.skew_clockwise_no_frame);
			else if (skew < 0) skewView.setImageResource(R.drawable.skew_anti_clockwise_no_frame);
			else skewView.setImageResource(R.drawable.skew_ok_no_frame);
			if (skew < 0) skew *= -1;
			skewValueView.setText(String.format("%.0f"+(char)0x00B0, skew));
		}
	}
	
	// View initialization
	private int findSatelliteIndex(String satName)
	{
		// Matches display names case-insensitively; a null name or no match returns 0, so the
		// first satellite is the default.
		int index = 0;
		if (satName != null)
		{
			for (int i=0; i<satellites.size(); i++)
			{
				if (((UserInfo)satellites.get(i)).getDisplayName().toUpperCase().equals(satName.toUpperCase()))
				{
					return i;
				}
			}
		}
		return index;
	}
	
	private void initViews()
	{
		// Get text views and put right strings
		TextView titleView = (TextView)findViewById(R.id.txt_tools_title);
		TextView satTitleView = (TextView)findViewById(R.id.txt_tools_satselect_title);
		satSelectView = (TextView)findViewById(R.id.txt_tools_satselect);
		TextView compassTitleView = (TextView)findViewById(R.id.txt_tools_compass_data_title);
		TextView skewTitleView = (TextView)findViewById(R.id.txt_tools_skew_data_title);
		TextView elevationTitleView = (TextView)findViewById(R.id.txt_tools_elevation_data_title);
		Button btnSelect = (Button)findViewById(R.id.btn_tools_satselect);
		latView = (TextView)findViewById(R.id.txt_tools_compass_data_lat);
		longView = (TextView)findViewById(R.id.txt_tools_compass_data_long);
		skewValueView = (TextView)findViewById(R.id.txt_tools_skew_data_value);
		elevationValueView = (TextView)findViewById(R.id.txt_tools_elevation_data_value);
		titleView.setText(app.getStrings().getString("txt_home_tool"));
		satTitleView.setText(app.getStrings().getString("txt_tool_satlist_title"));
		compassTitleView.setText(app.getStrings().getString("txt_tool_compass_title"));
		skewTitleView.setText(app.getStrings().getString("txt_tool_skew_title"));
		elevationTitleView.setText(app.getStrings().getString("txt_tool_elevation_title"));
		btnSelect.setText(app.getStrings().getString("btn_tool_select"));
		satSelectView.setText("");
		latView.setText("");
		longView.setText("");
		skewValueView.setText("");
		elevationValueView.setText("");
		// Init graphics 
		compassGearView = (ImageView)findViewById(R.id.img_tools_compass_gear);
		compassSatView = (ImageView)findViewById(R.id.img_tools_compass_sat);
		compassTargetView = (ImageView)findViewById(R.id.img_tools_compass_target);
		rotAcwView = (ImageView)findViewById(R.id.img_tools_compass_rot_acw);
		rotCwView = (ImageView)findViewById(R.id.img_tools_compass_rot_cw);
		skewView = (ImageView)findViewById(R.id.img_tools_skew);
		// Set init graphics (before rotating the compass)
		compassGearView.setImageResource(R.drawable.compass_gear_n);
		compassSatView.setImageResource(R.drawable.compass_sat_init);
		compassTargetView.setImageResource(R.drawable.compass_degree_init);
		rotAcwView.setVisibility(View.INVISIBLE);
		rotCwView.setVisibility(View.INVISIBLE);
		skewView.setImageResource(R.drawable.skew_init_no_frame);
		// Satellite label for the combobox
		satelliteLabels = new ArrayList();
		// Labels are built in list order, so adapter position i matches satellites index i, which
		// the selector dialog relies on.
		for (Iterator i=satellites.iterator(); i.hasNext(); )
		{
			final UserInfo satellite = (UserInfo)i.next();
			String satLabel = satellite.getDisplayName()+" ("+HubUtils.formatAngleWithSide(satellite.getUsername())+")";
			satelliteLabels.add(satLabel);
		}
		// create the adapter
		satAdapter = new ArrayAdapter(this, R.layout.spinner_item_separator, satelliteLabels);
		satSelectView.setOnClickListener(this);
		// Get index of selected satellite and corresponding label
		int satIndex = findSatelliteIndex(app.getDataController().getLastSelectedSat());
		// Get selected satellite (by default is the first in the list)
		selectedSat = (UserInfo)satellites.get(satIndex);
		// selectedIndex starts at the restored selection, so pressing select without opening the
		// dialog keeps it.
		selectedIndex = satIndex;
		// Show the selected satellite label
		satSelectView.setText((String)satAdapter.getItem(satIndex));
	}
		
	private void computeBearing(String satellite)
	{
		double bearing = 0.0;
		// Without a fix the bearing falls back to 0.
		if (location != null)
		{
			// Bearing to the satellite
			bearing = HubUtils.calcSatelliteLongitude(satellite, location.getLongitude(), location.getLatitude(), facingSouth);
			// Compensate the 180 degree gear offset
			if (facingSouth) bearing -= 180;
		}
		satBearing = bearing;
	}
	
	private void setHemisphere(boolean south)
	{
		facingSouth = south;
		if (south)
		{
			hemisphereOffset = 180.0;
			compassGearView.setImageResource(R.drawable.compass_gear_s);
		}
		else
		{
			hemisphereOffset = 0.0;
			compassGearView.setImageResource(R.drawable.compass_gear_n);
		}
	}
	
	// Compass threshold listener
	@Override
	public void onThreshold(float course)
	{
		if (location != null)
		{
			// Compass readings before the first fix are dropped because the correction takes the
			// location.
			heading = HubUtils.correctBearing(location, course);
			// View changes are posted to the UI thread; updateCompassRotation and updateSatBearing
			// are both synchronized on the activity, so a redraw does not interleave with a
			// bearing update.
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					updateCompassRotation();
				}
			});
		}
	}
	
	@Override
	public void onExpired()
	{
		// The calibration help dialog is built on the UI thread because this callback is not
		// assumed to arrive there.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				HubUtils.showCustomImageDialog(app.getStrings().getString("txt_calib_howto_title"),
											   app.getStrings().getString("txt_calib_howto_info"),
											   app.getStrings().getString("close"),
											   ToolsActivity.this, R.layout.alert_calibration,
											   R.drawable.calib_howto);
			}
		});
	}
	
	// Activity life cycle
	@Override
	public void onBackPressed() 
	{
		((AppContext)AppContext.getControllerProvider().getController()).stopTools(this);
		// stopTools has already run before finish here, which is why onDestroy skips it when the
		// activity is finishing.
		setResult(RESULT_OK);
		this.finish();
	}
	
	@Override
	public void onClick(View view)
	{
		// Satellite selector
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setAdapter(satAdapter, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Set the selected satellite
				selectedIndex = which;
				// Only the pending index and label change; selectedSat and the readouts wait for
				// onSelectSatClick.
				satSelectView.setText((String)satAdapter.getItem(which));
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void onCompassInfoClick(View v)
	{
		HubUtils.showCustomImageDialog(app.getStrings().getString("txt_tool_compass_title"),
									   app.getStrings().getString("txt_tool_compass_info"),
									   app.getStrings().getString("close"),
									   this, R.layout.alert_bottom_image,
									   R.drawable.compass_info);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Init layout
		setContentView(R.layout.activity_tools);
		// Get AppContext
		app = (AppContext)AppContext.getControllerProvider().getController();
		// Initialize compass data
		selectedSat = null;
		heading = 0.0f;
		satBearing = 0.0;
		hemisphereOffset = 0.0;
		selectedIndex = 0;
		// The compass starts facing south until the first location fix calls setHemisphere.
		facingSouth = true;
		// Start tools
		app.startTools(this, this);
		// Create satellite list
		try
		{
			// Satellite definitions come from the bundled raw resource tools_satellites.
			satellites = new SatelliteParser(getResources().openRawResource(R.raw.tools_satellites)).parse();
		}
		catch (Exception e)
		{
			Log.e("ToolsActivity", e.getMessage());	
		}
		// Init the view
		initViews();
		// The wait dialog stays up until the first onLocation dismisses it; back can cancel it,
		// touching outside cannot.
		waitDialog = new ProgressDialog(this);
		waitDialog.setCancelable(true);
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.setIndeterminate(true);
		waitDialog.setTitle(app.getStrings().getString("msg_wait_location"));
		waitDialog.show();
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops the tools only when destruction is not a finish, such as a configuration change,
		// since onBackPressed already stopped them.
		if (!isFinishing()) app.stopTools(this);
		super.onDestroy();
	}
	
	public void onElevationInfoClick(View v)
	{
		HubUtils.showCustomDialog(app.getStrings().getString("txt_tool_elevation_title"),
								  app.getStrings().getString("txt_tool_elevation_info"),
								  app.getStrings().getString("close"), this, R.layout.alert_bottom_image);
	}
	
	public void onSelectSatClick(View v)
	{
		// Commits the dialog choice, stores its display name for findSatelliteIndex on the next
		// start, and recomputes bearing, skew and elevation.
		selectedSat = (UserInfo)satellites.get(selectedIndex);
		app.getDataController().setLastSelectedSat(selectedSat.getDisplayName());
		updateSatBearing();
	}
	
	public void onSkewInfoClick(View v)
	{
		HubUtils.showCustomDialog(app.getStrings().getString("txt_tool_skew_title"),
								  app.getStrings().getString("txt_tool_skew_info"),
								  app.getStrings().getString("close"), this,
								  R.layout.alert_bottom_image);
	}
	
	@Override
	public void onLocation(Location l)
	{
		location = l;
		// The hemisphere is set before the UI update, so updateSatBearing sees the new facingSouth
		// flag.
		setHemisphere(location.getLatitude() >= 0.0);
		runOnUiThread(new Runnable()
		{
			public void run() 
			{
				waitDialog.dismiss();
				updateSatBearing();
				// Locale.ENGLISH keeps a dot as the decimal separator; a latitude of 45.4642
				// prints as "Lat: 45.46".
				latView.setText(String.format(Locale.ENGLISH, "Lat: %.2f ", location.getLatitude()));
				longView.setText(String.format(Locale.ENGLISH, "Long: %.2f ", location.getLongitude()));
			}
		});
	}

}
