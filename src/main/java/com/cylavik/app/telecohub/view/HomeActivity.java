/*
 * Runs the launcher screen that opens each sub-app activity with its own request code and, when
 * that activity returns, calls the matching AppContext method in onActivityResult. Creation
 * disables the five module buttons. It then starts VersionCheckTask, which enables them again only
 * when the installed version is not below the server minimum. After 250 ms it asks for storage
 * access, which leads to DataSyncTask when the device is online. Every resume relabels the texts
 * from the localized strings, then asks for Bluetooth access after 250 ms and for location after
 * 500 ms. DataSyncTask compares stored flash dates with remote versions on a worker thread and
 * downloads the newer ones, taking its two stores in onPreExecute and releasing them in
 * onPostExecute.
 */
package com.cylavik.app.telecohub.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.view.autosat.ASatMainActivity;
import com.cylavik.app.telecohub.view.batt.BatteryMainActivity;
import com.cylavik.app.telecohub.view.hub.HubMainActivity;
import com.cylavik.app.telecohub.view.portsat.PSatMainActivity;
import com.cylavik.app.telecohub.view.solar.SolarMainActivity;

import app.AppContext;
import app.DataController;
import app.bootloader2.AsatController;
import app.bootloader2.FlashFileController;
import app.bootloader2.LorlaTraController;
import app.core.HubUtils;
import app.lorlatra.AbsLorlaTraController;
import app.psat.PSatController;
import app.antenna.CustomSatellite;
import app.update.FetchException;
import app.update.ServerApi;
import app.update.TaggedWebVersion;
import app.update.WebVersion;
import antenna.ConnectedDevice;
import satellitedata.SatelliteInfo;

import app.core.LocalizedStringParser;

import location.LocationTracker;

import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

public class HomeActivity extends Activity
{
    /**
     * Shared application context, assigned in onCreate; the posted runnables, dialogs and the sync
     * and version tasks all read it, so it must be set before any of them run.
     */
    private AppContext appState;

    /**
     * Set to true once the location permission dialog or the location settings screen has been
     * launched. It is never reset here, so later resumes of this instance do not prompt again.
     */
    private boolean locationPrompted;

    /**
     * Static bridges that let the anonymous runnables and listeners reach private members through
     * HomeActivity.this.
     */
    static AppContext getAppState(HomeActivity homeActivity)
    {
        return homeActivity.appState;
    }

    static void callRequestBluetoothPermissions(HomeActivity homeActivity)
    {
        homeActivity.requestBluetoothPermissions();
    }

    static void callRequestLocationPermission(HomeActivity homeActivity)
    {
        homeActivity.requestLocationPermission();
    }

    static void callRequestStoragePermission(HomeActivity homeActivity)
    {
        homeActivity.requestStoragePermission();
    }

    private void requestBluetoothPermissions()
    {
        // 0 is PackageManager.PERMISSION_GRANTED. Code 13 comes back to
        // onRequestPermissionsResult, where a denial disables the module buttons again.
        if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") != 0 && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != 0)
        {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}, 13);
        }
    }

    private void requestLocationPermission()
    {
        // There are three outcomes. Without the permission it is requested once with code 10. With
        // the permission and location services on, the tracker is enabled. With the permission but
        // services off, the settings screen opens once with code 11, and onActivityResult handles
        // the return.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0)
        {
            if (!this.locationPrompted)
            {
                this.locationPrompted = true;
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 10);
            }
        }
        else if (HubUtils.isLocationEnabled(this))
        {
            LocationTracker.getInstance(this).setEnabled(true);
        }
        else if (!this.locationPrompted)
        {
            this.locationPrompted = true;
            startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 11);
        }
    }

    private void requestStoragePermission()
    {
        // Below Android 13 the write permission must be granted before a sync starts, and a
        // granted request comes back as code 12. From Android 13 on, the sync starts directly when
        // the network is connected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
            {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 12);
            }
            else if (HubUtils.isNetworkConnected(this))
            {
                new DataSyncTask(this.appState).execute(new Void[0]);
            }
        }
        else if (HubUtils.isNetworkConnected(this))
        {
            new DataSyncTask(this.appState).execute(new Void[0]);
        }
    }

    /**
     * All five module buttons start disabled. Only VersionCheckTask.styleButtons enables them, and
     * a Bluetooth denial (code 13) runs this method again.
     */
    private void bindHomeButtons()
    {
        Button button = (Button) findViewById(R.id.btn_home_autosat);
        Button button2 = (Button) findViewById(R.id.btn_home_portsat);
        Button button3 = (Button) findViewById(R.id.btn_home_telecohub);
        Button button4 = (Button) findViewById(R.id.btn_home_telecobatt);
        Button button5 = (Button) findViewById(R.id.btn_home_telecosolar);
        HubUtils.disableButton(this, button);
        HubUtils.disableButton(this, button2);
        HubUtils.disableButton(this, button3);
        HubUtils.disableButton(this, button4);
        HubUtils.disableButton(this, button5);
    }

    private void checkAppVersion()
    {
        // The fetch runs on a worker thread. The result dialog and button state are handled in
        // onPostExecute on the UI thread.
        new VersionCheckTask(this, this.appState).execute(new Void[0]);
    }

    /**
     * Request code 11 is the location settings screen, and 20 to 27 are the sub-app screens opened
     * by the onTap handlers. The result code is not checked, so a cancelled sub-app gets the same
     * follow-up call as a normal return. Codes 23, 24 and 25 (settings, tools, news) only reset
     * the screen.
     */
    @Override
    protected void onActivityResult(int i, int resultCode, Intent intent)
    {
        if (i == 11)
        {
            if (HubUtils.isLocationEnabled(this))
            {
                LocationTracker.getInstance(this).setEnabled(true);
            }
            else
            {
                LocationTracker.getInstance(this).setEnabled(false);
                // With location services still off, the tracker is disabled and the denial dialog
                // appears one second later.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        HomeActivity.this.runOnUiThread(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                HubUtils.showInfoDialog(HomeActivity.getAppState(HomeActivity.this).getStrings().getString("error"), HomeActivity.getAppState(HomeActivity.this).getStrings().getString("err_location_denied"), HomeActivity.getAppState(HomeActivity.this).getStrings().getString("close"), HomeActivity.this);
                            }
                        });
                    }
                }, 1000);
            }
        }
        else if (i == 20)
        {
            this.appState.startHub();
        }
        else if (i == 21)
        {
            this.appState.refreshAutoSat();
        }
        else if (i == 22)
        {
            this.appState.refreshPortSat();
        }
        else if (i == 26)
        {
            this.appState.startBattery();
        }
        else if (i == 27)
        {
            this.appState.startSolar();
        }
        else if (i == 23)
        {
            this.appState.resetScreen();
        }
        else if (i == 24)
        {
            this.appState.resetScreen();
        }
        else if (i == 25)
        {
            this.appState.resetScreen();
        }
    }

    /**
     * Back asks for confirmation instead of closing. Confirming shuts down the app state, finishes
     * this activity and starts ExitActivity.
     */
    @Override
    public void onBackPressed()
    {
        LocalizedStringParser strings = this.appState.getStrings();
        HubUtils.showConfirmDialog(getResources().getString(R.string.app_name), strings.getString("exit"), strings.getString("ok"), strings.getString("cancel"), this, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
                if (i == -1)
                {
                    HomeActivity.getAppState(HomeActivity.this).shutdown();
                    HomeActivity.this.finish();
                    Intent intent = new Intent(HomeActivity.this, ExitActivity.class);
                    intent.addFlags(276922368);
                    HomeActivity.this.startActivity(intent);
                }
                else if (i == -2)
                {
                    dialogInterface.cancel();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView((int) R.layout.activity_home);
        // appState must be set before anything below, because the posted tasks and runnables read
        // it. After Exit the process may live on with the holder cleared; a new one is built then.
        if (AppContext.getControllerProvider() == null)
            new AppContext(getApplicationContext());
        this.appState = (AppContext) AppContext.getControllerProvider().getController();
        bindHomeButtons();
        // Posting defers the version check until onCreate has returned and the layout with its
        // buttons exists.
        new Handler().post(() -> HomeActivity.this.checkAppVersion());
        // The storage request, and through it the first DataSyncTask, starts 250 ms after
        // creation.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                HomeActivity.this.runOnUiThread(() -> callStorage());
            }

            private void callStorage()
            {
                HomeActivity.callRequestStoragePermission(HomeActivity.this);
            }
        }, 250);
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults)
    {
        // An empty result array, as for an interrupted request, is ignored for every request code.
        if (grantResults.length > 0)
        {
            Handler handler;
            Runnable runnable;
            // Code 10 is the location permission from requestLocationPermission.
            if (i == 10)
            {
                if (grantResults[0] == 0)
                {
                    if (HubUtils.isLocationEnabled(this))
                    {
                        LocationTracker.getInstance(this).setEnabled(true);
                        return;
                    } else
                    {
                        // Permission is granted but location services are off, so the settings
                        // screen opens and returns as code 11.
                        startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 11);
                        return;
                    }
                } else
                {
                    // The tracker is disabled, and the runnable is only built here; the shared
                    // postDelayed at the end shows it after one second.
                    LocationTracker.getInstance(this).setEnabled(false);
                    handler = new Handler();
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            HomeActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    HubUtils.showInfoDialog(HomeActivity.getAppState(HomeActivity.this).getStrings().getString("error"), HomeActivity.getAppState(HomeActivity.this).getStrings().getString("err_location_denied"), HomeActivity.getAppState(HomeActivity.this).getStrings().getString("close"), HomeActivity.this);
                                }
                            });
                        }
                    };
                }
            }
            else if (i == 12)
            {
                // Code 12 is the storage permission. A grant starts a sync when online; a denial
                // falls through to a delayed warning dialog.
                if (grantResults[0] == 0)
                {
                    if (HubUtils.isNetworkConnected(this))
                    {
                        new DataSyncTask(appState).execute(new Void[0]);
                        return;
                    }
                    return;
                }
                handler = new Handler();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        HomeActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                HubUtils.showInfoDialog(HomeActivity.getAppState(HomeActivity.this).getStrings().getString("warn"), HomeActivity.getAppState(HomeActivity.this).getStrings().getString("err_write_denied"), HomeActivity.getAppState(HomeActivity.this).getStrings().getString("close"), HomeActivity.this);
                            }
                        });
                    }
                };
            }
            else
            {
                // Code 13 is Bluetooth, and a denial puts the module buttons back to disabled. Any
                // other request code returns without doing anything.
                if (i == 13 && grantResults[0] != 0)
                {
                    bindHomeButtons();
                }
                return;
            }
            // Only the location-denied and storage-denied paths get here, and both assign handler
            // and runnable before it.
            handler.postDelayed(runnable, 1000);
        }
    }

    @Override
    protected void onResume()
    {
        // Labels are read again from the localized strings on every resume, not only at creation.
        super.onResume();
        TextView textView = (TextView) findViewById(R.id.txt_home_settings);
        TextView textView2 = (TextView) findViewById(R.id.txt_home_autosat);
        TextView textView3 = (TextView) findViewById(R.id.txt_home_portsat);
        TextView textView4 = (TextView) findViewById(R.id.txt_home_telecohub);
        TextView textView5 = (TextView) findViewById(R.id.txt_home_telecobatt);
        TextView textView6 = (TextView) findViewById(R.id.txt_home_telecoSolar);
        TextView textView7 = (TextView) findViewById(R.id.txt_home_tools);
        TextView textView8 = (TextView) findViewById(R.id.txt_home_news);
        textView.setText(this.appState.getStrings().getString("txt_home_config"));
        textView2.setText(this.appState.getStrings().getString("txt_home_subapp_asat"));
        textView3.setText(this.appState.getStrings().getString("txt_home_subapp_psat"));
        textView4.setText(this.appState.getStrings().getString("txt_home_subapp_hub"));
        textView5.setText(this.appState.getStrings().getString("txt_home_subapp_batt"));
        textView6.setText(this.appState.getStrings().getString("txt_home_subapp_solar"));
        textView7.setText(this.appState.getStrings().getString("txt_home_tool"));
        textView8.setText(this.appState.getStrings().getString("txt_home_news"));
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from Android 12 (S),
        // so older versions skip the request.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                HomeActivity.this.runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        {
                            HomeActivity.callRequestBluetoothPermissions(HomeActivity.this);
                        }
                    }
                });
            }
        }, 250);
        // Location is checked 500 ms after each resume. Because of locationPrompted, the dialog or
        // settings screen appears at most once per instance.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                HomeActivity.this.runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        HomeActivity.callRequestLocationPermission(HomeActivity.this);
                    }
                });
            }
        }, 500);
    }

    /**
     * Each module handler prepares its module in AppContext before starting the activity. The
     * request code it passes picks the follow-up in onActivityResult; here 21 calls
     * refreshAutoSat.
     */
    public void onTapOpenAutoSat(View view)
    {
        HubUtils.showToast(this.appState.getStrings().getString("msg_loading_module"), this, 0);
        this.appState.startAutoSat(this);
        startActivityForResult(new Intent(this, ASatMainActivity.class), 21);
    }

    /**
     * News and settings open without the loading toast.
     */
    public void onTapOpenNews(View view)
    {
        this.appState.showNews();
        startActivityForResult(new Intent(this, NewsActivity.class), 25);
    }

    public void onTapOpenPortSat(View view)
    {
        HubUtils.showToast(this.appState.getStrings().getString("msg_loading_module"), this, 0);
        this.appState.startPortSat(this);
        startActivityForResult(new Intent(this, PSatMainActivity.class), 22);
    }

    public void onTapOpenSettings(View view)
    {
        this.appState.showConfig();
        startActivityForResult(new Intent(this, SettingsActivity.class), 23);
    }

    public void onTapOpenTelecoBatt(View view)
    {
        HubUtils.showToast(this.appState.getStrings().getString("msg_loading_module"), this, 0);
        this.appState.showBattery(this);
        startActivityForResult(new Intent(this, BatteryMainActivity.class), 26);
    }

    public void onTapOpenTelecoHub(View view)
    {
        HubUtils.showToast(this.appState.getStrings().getString("msg_loading_module"), this, 0);
        this.appState.showHub(this);
        startActivityForResult(new Intent(this, HubMainActivity.class), 20);
    }

    public void onTapOpenTelecoSolar(View view)
    {
        HubUtils.showToast(this.appState.getStrings().getString("msg_loading_module"), this, 0);
        this.appState.showSolar(this);
        startActivityForResult(new Intent(this, SolarMainActivity.class), 27);
    }

    public void onTapOpenTools(View view)
    {
        HubUtils.showToast(this.appState.getStrings().getString("msg_loading_module"), this, 0);
        this.appState.showTools();
        startActivityForResult(new Intent(this, ToolsActivity.class), 24);
    }

    /**
     * Runs the flash data sync for the AutoSat device models into the primary store, then for the
     * PortSat models into the secondary store.
     */
    private static class DataSyncTask extends AsyncTask<Void, Void, Void>
    {
        private AsatController dataSource;
        /**
         * Both stores stay null until onPreExecute, so the task must be started with execute for
         * them to be set before doInBackground.
         */
        private AbsLorlaTraController primaryStore;
        private PSatController settings;
        private AbsLorlaTraController secondaryStore;

        /**
         * Runs on the calling thread and only captures the two controllers; the stores are taken
         * later.
         */
        DataSyncTask(AppContext appContext)
        {
            this.dataSource = appContext.getAutoSatController();
            this.settings = appContext.getPortSatController();
        }

        /**
         * Each AutoSat device model is synced with its own session builder as the file controller.
         */
        private void syncDocuments() throws FetchException, IOException
        {
            for (SatelliteInfo satelliteInfo : (List<SatelliteInfo>) this.dataSource.getDeviceModels())
            {
                syncByKey(satelliteInfo, this.dataSource.getSessionBuilder(satelliteInfo), this.primaryStore);
            }
        }

        // Collects the versions newer than the stored ones and downloads them
        private void syncEntry(SatelliteInfo satelliteInfo, String key, String variant, app.lorlatra.FlashFileController flashFileController, AbsLorlaTraController absLorlaTraController) throws FetchException, IOException
        {
            // A null variant uses the plain downloadSatList, getFlashVersionDate and processFlashFile
            // calls. Any non-null variant needs the file controller to be a FlashFileController and
            // the store to be a LorlaTraController, or the casts throw.
            if (variant == null)
            {
                flashFileController.downloadSatList(key);
            }
            else
            {
                ((FlashFileController) flashFileController).loadRevisionFiles(key, variant);
            }
            // All newer versions are collected first: tags, then groups, then optional areas. They
            // are applied afterwards in that order.
            List<WebVersion> arrayList = new ArrayList();
            Date lastDate;
            WebVersion version;
            for (String tag : satelliteInfo.getTags())
            {
                if (variant == null)
                {
                    lastDate = absLorlaTraController.getFlashVersionDate(satelliteInfo.getPriority(), tag);
                }
                else
                {
                    lastDate = ((LorlaTraController) absLorlaTraController).getFlashDate(satelliteInfo.getPriority(), variant, tag);
                }
                version = flashFileController.getFlashFile(tag);
                // A tag is fetched when nothing is stored for it or the remote date is strictly
                // later; an equal date is skipped. For main and additional tags, getFlashFile must
                // return a version.
                if (lastDate == null || version.getDate().after(lastDate))
                {
                    arrayList.add(version);
                }
            }
            // Groups follow the same date rule as tags.
            for (String tag : satelliteInfo.getGroups())
            {
                if (variant == null)
                {
                    lastDate = absLorlaTraController.getFlashVersionDate(satelliteInfo.getPriority(), tag);
                }
                else
                {
                    lastDate = ((LorlaTraController) absLorlaTraController).getFlashDate(satelliteInfo.getPriority(), variant, tag);
                }
                version = flashFileController.getFlashFile(tag);
                if (lastDate == null || version.getDate().after(lastDate))
                {
                    arrayList.add(version);
                }
            }
            // Only ConnectedDevice models have optional areas.
            if (satelliteInfo instanceof ConnectedDevice)
            {
                for (String tag : ((ConnectedDevice) satelliteInfo).getOptionalAreas())
                {
                    if (variant == null)
                    {
                        lastDate = absLorlaTraController.getFlashVersionDate(satelliteInfo.getPriority(), tag);
                    }
                    else
                    {
                        lastDate = ((LorlaTraController) absLorlaTraController).getFlashDate(satelliteInfo.getPriority(), variant, tag);
                    }
                    version = flashFileController.getFlashFile(tag);
                    // Unlike tags and groups, an optional area with no remote version is skipped.
                    // It is added only when a version exists and either nothing is stored or the
                    // remote date is later.
                    if (!(version == null || (lastDate != null && !version.getDate().after(lastDate))))
                    {
                        arrayList.add(version);
                    }
                }
            }
            // When variant is null the plain processFlashFile runs. Otherwise each version is cast
            // to TaggedWebVersion, so on the variant path getFlashFile must return that type.
            for (WebVersion webVersion : arrayList)
            {
                if (variant == null)
                {
                    flashFileController.processFlashFile(webVersion);
                }
                else
                {
                    ((FlashFileController) flashFileController).applyUpdate((TaggedWebVersion) webVersion);
                }
            }
        }

        /**
         * Each PortSat model is cast to CustomSatellite and synced by its line2 key with a null
         * variant, through its bridge into the secondary store.
         */
        private void syncFromSettings() throws FetchException, IOException
        {
            for (SatelliteInfo satelliteInfo : (List<SatelliteInfo>) this.settings.getModels())
            {
                syncEntry(satelliteInfo, ((CustomSatellite) satelliteInfo).getLine2(), null, this.settings.getBridge(satelliteInfo), this.secondaryStore);
            }
        }

        /**
         * A model with a non-null line2 syncs once with that key and variant "FFC". Any other
         * model, including one that is neither ConnectedDevice nor CustomSatellite, syncs once per
         * file in its download list.
         */
        private void syncByKey(SatelliteInfo satelliteInfo, FlashFileController flashFileController, AbsLorlaTraController absLorlaTraController) throws FetchException, IOException
        {
            boolean hasCode;
            String code = null;
            if (satelliteInfo instanceof ConnectedDevice)
            {
                if (((ConnectedDevice) satelliteInfo).getLine2() != null)
                {
                    code = ((ConnectedDevice) satelliteInfo).getLine2();
                    hasCode = true;
                }
                else
                {
                    hasCode = false;
                }
            }
            else if (!(satelliteInfo instanceof CustomSatellite))
            {
                hasCode = false;
            }
            else if (((CustomSatellite) satelliteInfo).getLine2() != null)
            {
                code = ((CustomSatellite) satelliteInfo).getLine2();
                hasCode = true;
            }
            else
            {
                hasCode = false;
            }
            if (hasCode)
            {
                syncEntry(satelliteInfo, code, "FFC", flashFileController, absLorlaTraController);
                return;
            }
            for (String fileName : (List<String>) flashFileController.fetchDownloadList(satelliteInfo))
            {
                // The variant is the part after the first underscore, "U" if there is none
                String variant;
                try
                {
                    // "fw_eu_v2" splits into fw, eu and v2, giving "EU". "fw" has no index 1, so
                    // the catch gives "U".
                    variant = fileName.split("_")[1].toUpperCase();
                }
                catch (Exception e)
                {
                    variant = "U";
                }
                syncEntry(satelliteInfo, fileName, variant, flashFileController, absLorlaTraController);
            }
        }

        /**
         * The two syncs sit in separate try blocks, so a failure in the AutoSat pass still lets
         * the PortSat pass run. Failures are only logged.
         */
        protected Void runSync(Void... voids)
        {
            try
            {
                syncDocuments();
            }
            catch (Exception e)
            {
                Log.e("HomeActivity", e.getMessage(), e);
            }
            try
            {
                syncFromSettings();
            }
            catch (Exception e2)
            {
                Log.e("HomeActivity", e2.getMessage(), e2);
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            return runSync(voids);
        }

        /**
         * Runs on the UI thread after doInBackground. Since runSync catches everything, both
         * stores are released after every run.
         */
        protected void onSyncFinished(Void result)
        {
            this.primaryStore.release();
            this.secondaryStore.release();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onSyncFinished(result);
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before doInBackground and supplies the stores the sync methods
            // write to.
            this.primaryStore = this.dataSource.getDataStore();
            this.secondaryStore = this.settings.getPreferences();
        }
    }


    /**
     * Reads the minimum and latest app versions from the server on a worker thread and stores them
     * in DataController. Back on the UI thread, it decides whether the module buttons are enabled and
     * which store dialog is shown.
     */
    private static class VersionCheckTask extends AsyncTask<Void, Void, String[]>
    {
        /**
         * Used for the network check, button lookup, package info and dialogs, so the task needs
         * the home layout to be present.
         */
        private Activity activity;
        private AppContext appState;
        private DataController config;

        private VersionCheckTask(Activity activity, AppContext appContext)
        {
            this.activity = activity;
            this.appState = appContext;
            this.config = appContext.getDataController();
        }

        /**
         * Enables all five module buttons that bindHomeButtons disabled.
         */
        private void styleButtons()
        {
            Button button = (Button) this.activity.findViewById(R.id.btn_home_autosat);
            Button button2 = (Button) this.activity.findViewById(R.id.btn_home_portsat);
            Button button3 = (Button) this.activity.findViewById(R.id.btn_home_telecohub);
            Button button4 = (Button) this.activity.findViewById(R.id.btn_home_telecobatt);
            Button button5 = (Button) this.activity.findViewById(R.id.btn_home_telecosolar);
            HubUtils.enableButton(this.activity, button);
            HubUtils.enableButton(this.activity, button2);
            HubUtils.enableButton(this.activity, button3);
            HubUtils.enableButton(this.activity, button4);
            HubUtils.enableButton(this.activity, button5);
        }

        /**
         * On the positive button, opens the store listing through the market scheme. If no app
         * handles that scheme, it falls back to the web listing.
         */
        private void openStoreForUpdate(DialogInterface dialogInterface, int i)
        {
            if (i == -1)
            {
                String packageName = this.activity.getPackageName();
                try
                {
                    this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
                }
                catch (ActivityNotFoundException e)
                {
                    this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        }

        /**
         * Same store launch as openStoreForUpdate, bound to the obsolete-version dialog.
         */
        private void openStoreForObsolete(DialogInterface dialogInterface, int i)
        {
            if (i == -1)
            {
                String packageName = this.activity.getPackageName();
                try
                {
                    this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
                }
                catch (ActivityNotFoundException e)
                {
                    this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        }

        protected String[] fetchVersionInfo(Void... voids)
        {
            try
            {
                if (HubUtils.isNetworkConnected(this.activity))
                {
                    String checkVersionConfigRemote = "https://www.software-support.example/software/mobileapp/" + "android_version.txt";
                    if (checkVersionConfigRemote != null)
                    {
                        // The download runs on the worker thread. Any failure here is caught
                        // below, and the values already held by DataController are used instead.
                        InputStream openStream = ServerApi.getInstance().openStream(checkVersionConfigRemote);
                        ArrayList arrayList = new ArrayList();
                        // Try-with-resources closes the Scanner and with it the stream. Lines are
                        // trimmed, so blank lines become "" and are skipped below.
                        try (Scanner scanner = new Scanner(openStream))
                        {
                            while (scanner.hasNext())
                            {
                                arrayList.add(scanner.nextLine().trim());
                            }
                        }
                        // Each non-empty line has the form key:value
                        Iterator it = arrayList.iterator();
                        while (true)
                        {
                            if (!it.hasNext())
                            {
                                break;
                            }
                            String line = (String) it.next();
                            if (line.length() > 0)
                            {
                                // "key:1.2.3" gives two parts. A value that itself contains a
                                // colon gives more parts and is logged as wrong format.
                                String[] split = line.split(":");
                                if (split.length == 2)
                                {
                                    String key = split[0];
                                    String value = split[1];
                                    this.config.setVersion(key, value);
                                }
                                else
                                {
                                    Log.e("HomeActivity", "Wrong format: " + line);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("HomeActivity", e.getMessage(), e);
            }
            // Reached whether or not the fetch worked. A missing or empty value becomes "-1",
            // which parses to -1 and so never triggers a dialog.
            String minVersion = this.config.getMinVersion();
            if (minVersion == null || minVersion.isEmpty())
            {
                minVersion = "-1";
            }
            String lastVersion = this.config.getLastVersion();
            if (lastVersion == null || lastVersion.isEmpty())
            {
                lastVersion = "-1";
            }
            return new String[]{minVersion, lastVersion};
        }

        @Override
        protected String[] doInBackground(Void... voids)
        {
            return fetchVersionInfo(voids);
        }

        protected void showVersionDialog(String[] versions)
        {
            DialogInterface.OnClickListener onClickListener;
            Activity dialogActivity;
            String title;
            String message;
            String cancelText;
            try
            {
                String minVersion = versions[0];
                String lastVersion = versions[1];
                // Versions are compared as the numbers formed by their digits
                int minVersionCode = Integer.parseInt(minVersion.replace(".", ""));
                int lastVersionCode = Integer.parseInt(lastVersion.replace(".", ""));
                String versionName = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName;
                int currentVersionCode = Integer.parseInt(versionName.substring(0, versionName.lastIndexOf(".")).replace(".", ""));
                // Below the minimum the buttons stay disabled and an error dialog offers the
                // store. Below the latest the buttons are enabled and an update notice is shown.
                // Otherwise the buttons are enabled with no dialog.
                if (currentVersionCode < minVersionCode)
                {
                    dialogActivity = this.activity;
                    onClickListener = (dialogInterface, i) -> this.openStoreForObsolete(dialogInterface, i);
                    title = this.appState.getStrings().getString("error");
                    message = this.appState.getStrings().getString("err_app_obsolete");
                    cancelText = this.appState.getStrings().getString("cancel");
                }
                else if (currentVersionCode < lastVersionCode)
                {
                    styleButtons();
                    dialogActivity = this.activity;
                    onClickListener = (dialogInterface, i) -> this.openStoreForUpdate(dialogInterface, i);
                    title = this.appState.getStrings().getString("warn");
                    message = this.appState.getStrings().getString("msg_app_update_available");
                    cancelText = this.appState.getStrings().getString("cancel");
                }
                else
                {
                    styleButtons();
                    return;
                }
                // The positive button text is fixed and not localized. The listener opens the
                // store only on the positive button.
                HubUtils.showDialog(title, message, "Google Play ...", cancelText, null, dialogActivity, onClickListener);
            }
            catch (NumberFormatException e)
            {
                HubUtils.showInfoDialog(this.appState.getStrings().getString("error"), this.appState.getStrings().getString("err_app_check_version"), this.appState.getStrings().getString("close"), this.activity);
            }
            catch (Exception e2)
            {
                // The exception message is used as the key for the localized string lookup.
                HubUtils.showInfoDialog(this.appState.getStrings().getString("error"), this.appState.getStrings().getString(e2.getMessage()), this.appState.getStrings().getString("close"), this.activity);
                Log.e("HomeActivity", e2.getMessage(), e2);
            }
        }

        @Override
        protected void onPostExecute(String[] versions)
        {
            showVersionDialog(versions);
        }
    }
}
