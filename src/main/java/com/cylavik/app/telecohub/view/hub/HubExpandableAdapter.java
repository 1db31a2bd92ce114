/*
 * Feeds an expandable list whose groups are device tiles and whose single child per tile is a
 * control panel, built in a BT or SMS variant chosen by the group's DeviceLink mode. getGroupView
 * draws the tile. getChildView inflates the panel and hands it to one of twelve long-lived row
 * holders, which find widgets, fill them from the shared HubController and wire buttons that
 * dispatch HubItem commands to the HubCommandHandler. Each holder keeps pointing at the most
 * recently inflated panel of its kind, so the refresh*Bt methods can repaint that panel in place
 * when model data changes.
 */
package com.cylavik.app.telecohub.view.hub;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader.HubController;
import app.core.HubUtils;
import app.lannevex.DeviceLink;
import app.lannevex.ModeSelector;

import device.peripherals.AirConditioner2;
import device.peripherals.AntennaController;
import device.peripherals.GeneratorController;
import device.peripherals.IoPoint;

import messaging.MessageSenderImpl.Channel;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import static com.cylavik.app.telecohub.view.hub.HubCommandHandler.HubCommand.*;

/**
 * Adapter over a list of ModeSelector groups. Group and child ids are plain positions and
 * hasStableIds reports false, so the list cannot match old views to new data by id.
 */
class HubExpandableAdapter extends BaseExpandableListAdapter
{
    /**
     * The Activity given to the constructor, used here only to fetch the LayoutInflater.
     */
    private Context context;
    /**
     * Shared source of device data and localized strings for the tiles and for every row holder.
     * It is fetched once, from the application's controller provider.
     */
    private HubController model;
    /**
     * Raw list of ModeSelector objects, one per tile, indexed by group position. The refresh*Bt
     * methods depend on fixed positions in it.
     */
    private List groups;

    /**
     * One holder per device and link mode. Each is created once and reused for every inflation of
     * that panel, and binding a new view replaces the widget references the holder held before.
     */
    private AntennaBtRow antennaBtRow;
    private AntennaSmsRow antennaSmsRow;
    private AirCondBtRow airCondBtRow;
    private AirCondSmsRow airCondSmsRow;
    private GeneratorBtRow generatorBtRow;
    private GeneratorSmsRow generatorSmsRow;
    private AuxBtRow auxBtRow;
    private AuxSmsRow auxSmsRow;
    private TrackingBtRow trackingBtRow;
    private TrackingSmsRow trackingSmsRow;
    private BatteryBtRow batteryBtRow;
    private BatterySmsRow batterySmsRow;

    /**
     * Builds all twelve row holders up front and gives each the same model and command handler.
     * Holders that post work to the UI thread or resolve drawables by name also get the Activity.
     * The handler may be null; every dispatch in the holders is guarded, so in that case the
     * buttons send nothing.
     */
    HubExpandableAdapter(final Activity context, final List groups, final HubCommandHandler controller)
    {
        this.context = context;
        // The cast assumes the provider's controller is an AppContext. Any other type throws
        // ClassCastException here and the adapter is never built.
        model = ((AppContext) AppContext.getControllerProvider().getController()).getHubController();
        this.groups = groups;

        antennaBtRow = new AntennaBtRow(model, controller, context);
        antennaSmsRow = new AntennaSmsRow(model, controller);
        airCondBtRow = new AirCondBtRow(model, controller);
        airCondSmsRow = new AirCondSmsRow(model, controller);
        generatorBtRow = new GeneratorBtRow(model, controller);
        generatorSmsRow = new GeneratorSmsRow(model, controller);
        auxBtRow = new AuxBtRow(model, controller, context);
        auxSmsRow = new AuxSmsRow(model, controller);
        trackingBtRow = new TrackingBtRow(model);
        trackingSmsRow = new TrackingSmsRow(model, controller);
        batteryBtRow = new BatteryBtRow(model);
        batterySmsRow = new BatterySmsRow(model, controller);
    }

    // Type section
    private void setOpenCloseIcon(final ModeSelector ms, final ImageView indicator)
    {
        // The indicator follows the ModeSelector's own isActive() flag, not the expanded flag the
        // list passes to getGroupView. Active shows the close drawable and inactive shows the open
        // one.
        if (ms.isActive()) indicator.setImageResource(R.drawable.close);
        else indicator.setImageResource(R.drawable.open);
    }

    /**
     * Picks the enabled or disabled logo from the device's getEnabled(). The air conditioner reads
     * getClimaData(), the same source AirCondBtRow uses for its temperatures.
     */
    private void setLogoIcon(final ModeSelector ms, final ImageView logo)
    {
        // Zero is only a placeholder: every case that reaches setImageResource first assigns a
        // real drawable.
        int res = 0;

        switch (ms.getMode())
        {
            case AirCond:
                if (model.getClimaData().getEnabled()) res = R.drawable.aircond_logo_enabled;
                else res = R.drawable.aircond_logo_disabled;
                break;

            case AntennaHub:
                if (model.getAntennaData().getEnabled()) res = R.drawable.antenna_logo_enabled;
                else res = R.drawable.antenna_logo_disabled;
                break;

            // Aux and Tracking tiles check no enabled flag and always show their enabled logo.
            case Aux:
                res = R.drawable.aux_logo_enabled;
                break;

            case BatteryHub:
                if (model.getBatteryData().getEnabled()) res = R.drawable.battery_logo_enabled;
                else res = R.drawable.battery_logo_disabled;
                break;

            case Generator:
                if (model.getGeneratorData().getEnabled()) res = R.drawable.gen_logo_enabled;
                else res = R.drawable.gen_logo_disabled;
                break;

            case Tracking:
                res = R.drawable.tracking_logo_enabled;
                break;

            // Header and any other mode return without touching the ImageView, so it keeps
            // whatever image the layout set.
            default:
                return;
        }

        logo.setImageResource(res);
    }

    /**
     * Aircond view holder
     */
    private static class AirCondBtRow
    {
        private HubController model;
        private HubCommandHandler controller;
        private Context context;
        /**
         * Setpoint the BT panel sends with Clima_Set. The adapter seeds it from the model through
         * updateSetpoint before each refresh, and the up and down buttons then step it locally
         * between 16 and 31.
         */
        private int setpoint;

        private Button onButton;
        private Button offButton;
        private Button upButton;
        private Button downButton;
        private TextView setpointText;
        private TextView tempText;
        private ImageView blinkImage;

        /**
         * No Context yet; bindViews takes it from the inflated view.
         */
        private AirCondBtRow(final HubController model, final HubCommandHandler controller)
        {
            this.model = model;
            this.controller = controller;
        }

        /**
         * Static entry points through which the adapter drives the holder. Binding must come
         * first, because refreshState uses the widget fields that bindViews sets.
         */
        static void bindRow(final AirCondBtRow holder, final View view)
        {
            holder.bindViews(view);
        }

        static void refreshState(final AirCondBtRow holder)
        {
            holder.refreshView();
        }

        static void updateSetpoint(final AirCondBtRow holder, final int setpoint)
        {
            holder.storeSetpoint(setpoint);
        }

        private void bindViews(final View view)
        {
            // Kept for HubUtils.enableButton and disableButton in refreshView, which need a
            // Context.
            context = view.getContext();

            onButton = (Button) view.findViewById(R.id.list_row_detail_bt_ac_button_on);
            offButton = (Button) view.findViewById(R.id.list_row_detail_bt_ac_button_off);
            upButton = (Button) view.findViewById(R.id.list_row_detail_bt_ac_button_up);
            downButton = (Button) view.findViewById(R.id.list_row_detail_bt_ac_button_down);

            setpointText = (TextView) view.findViewById(R.id.list_row_detail_bt_ac_txt_sptemp);
            tempText = (TextView) view.findViewById(R.id.list_row_detail_bt_ac_txt_temp);
            blinkImage = (ImageView) view.findViewById(R.id.list_row_detail_bt_ac_img_blink);

            TextView title = (TextView) view.findViewById(R.id.list_row_detail_bt_ac_title_temp);
            // Only the title is localized at bind time. The numbers are filled by refreshView,
            // which getChildView calls right after binding.
            title.setText(model.getLocalizations().getString("txt_clima_bt_temp"));
        }

        /**
         * Shows the room temperature and setpoint from getClimaData(). Click listeners are
         * replaced on every refresh, which is harmless because setOnClickListener keeps only the
         * last listener.
         */
        private void refreshView()
        {
            // Both numbers come straight from the model, not from the setpoint field. They agree
            // only because the adapter seeds the field from the same getSetpoint() just before
            // calling this.
            tempText.setText(String.format("%d", model.getClimaData().getRoomTemperature()));
            setpointText.setText(String.format("%d", model.getClimaData().getSetpoint()));

            // Manage buttons
            if (model.getClimaData().getMode() == AirConditioner2.AcMode.AC_Off)
            {
                // With the unit off, the blink marker hides and up and down are disabled, so the
                // setpoint cannot be stepped. The on and off buttons stay usable in every mode.
                blinkImage.setVisibility(View.INVISIBLE);
                HubUtils.disableButton(context, upButton);
                HubUtils.disableButton(context, downButton);
            }
            else
            {
                blinkImage.setVisibility(View.VISIBLE);
                HubUtils.enableButton(context, upButton);
                HubUtils.enableButton(context, downButton);
            }

            // Event listeners
            onButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // On sends the holder's setpoint rather than the model's, so a value stepped
                    // with up or down is the one requested.
                    if (controller != null) controller.dispatch(new IndexedHubItem(Clima_Set, Channel.BLE, setpoint));
                }
            });

            offButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (controller != null) controller.dispatch(new HubItem(Clima_Off, Channel.BLE));
                }
            });

            upButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Upper bound 31. At 31 the value stays 31 but Clima_Set is still sent. For
                    // example, 30 becomes 31 and is sent; a second press sends 31 again.
                    if (setpoint < 31) setpoint++;
                    // The display follows the local field, so the text changes at once, before any
                    // reply from the device.
                    String rawValue = "" + setpoint;
                    setpointText.setText(rawValue);

                    if (controller != null) controller.dispatch(new IndexedHubItem(Clima_Set, Channel.BLE, setpoint));
                }
            });

            downButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Lower bound 16. At 16 a press leaves the value unchanged and resends 16.
                    if (setpoint > 16) setpoint--;
                    String rawValue = "" + setpoint;
                    setpointText.setText(rawValue);

                    if (controller != null) controller.dispatch(new IndexedHubItem(Clima_Set, Channel.BLE, setpoint));
                }
            });
        }

        private void storeSetpoint(final int sp)
        {
            setpoint = sp;
        }
    }

    /**
     * SMS variant of the air conditioner panel. It reads no live data; the setpoint lives only in
     * this holder, and a request button asks for status by SMS.
     */
    private static class AirCondSmsRow
    {
        private HubController model;
        private HubCommandHandler controller;
        private int setpoint;

        private TextView setpointText;

        private AirCondSmsRow(final HubController model, final HubCommandHandler controller)
        {
            this.model = model;
            this.controller = controller;
        }

        static void bindRow(final AirCondSmsRow holder, final View view)
        {
            holder.bindViews(view);
        }

        private void bindViews(final View view)
        {
            // The buttons are locals captured by their listeners. setpoint and setpointText are
            // fields shared with those listeners, so a later bind repoints them to the newest
            // panel.
            Button onButton = (Button) view.findViewById(R.id.list_row_detail_sms_ac_button_on);
            Button offButton = (Button) view.findViewById(R.id.list_row_detail_sms_ac_button_off);
            Button upButton = (Button) view.findViewById(R.id.list_row_detail_sms_ac_button_up);
            Button downButton = (Button) view.findViewById(R.id.list_row_detail_sms_ac_button_down);
            setpointText = (TextView) view.findViewById(R.id.list_row_detail_sms_ac_txt_sptemp);
            Button requestButton = (Button) view.findViewById(R.id.list_row_detail_sms_ac_button_request);
            requestButton.setText(model.getLocalizations().getString("btn_clima_sms_request"));

            // Reset to 24 every time the panel is inflated, so a value stepped earlier is lost
            // whenever the list rebuilds the child view.
            setpoint = 24;
            String rawValue = "" + setpoint;
            setpointText.setText(rawValue);

            // Listeners
            onButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (controller != null) controller.dispatch(new IndexedHubItem(Clima_Set, Channel.SMS, setpoint));
                }
            });

            offButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (controller != null) controller.dispatch(new HubItem(Clima_Off, Channel.SMS));
                }
            });

            upButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Same 16 to 31 clamp as the BT panel, but nothing is sent here. The value
                    // goes out only when on is pressed.
                    if (setpoint < 31) setpoint++;
                    String rawValue = "" + setpoint;
                    setpointText.setText(rawValue);
                }
            });

            downButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (setpoint > 16) setpoint--;
                    String rawValue = "" + setpoint;
                    setpointText.setText(rawValue);
                }
            });

            requestButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Requests the air conditioner status over the SMS channel.
                    if (controller != null) controller.dispatch(new HubItem(Clima_Status, Channel.SMS));
                }
            });
        }
    }

    /**
     * Antenna Bt view holder
     */
    private static class AntennaBtRow
    {
        /**
         * Needed for runOnUiThread and for HubUtils. The Timer tasks run on timer threads and must
         * hand their widget changes to the UI thread.
         */
        private Activity activity;
        private Button upButton;
        private Button downButton;
        private TextView satelliteText;

        private HubController model;
        private HubCommandHandler controller;
        /**
         * Last status passed to applyState. The up button decides between open and close from it
         * at click time, so it must be set before any click is handled; both callers attach
         * listeners and apply state back to back.
         */
        private AntennaController.AntennaStatus antennaState;
        /**
         * Fires the text blink. startBlinking replaces it with a new Timer, because a cancelled
         * java.util.Timer rejects further schedule calls.
         */
        private Timer blinkTimer;
        /**
         * Fires once, 7 seconds after an open request, to stop waiting. applyState cancels it once
         * a status other than Ant_Unknown or Ant_Off arrives.
         */
        private Timer timeoutTimer;
        /**
         * Other half of the blink swap: each tick shows this string and stores the one it
         * replaced. When it is empty, the visible text alternates with a blank.
         */
        private String savedText;

        private AntennaBtRow(final HubController model, final HubCommandHandler controller, final Activity activity)
        {
            this.model = model;
            this.controller = controller;
            // Both timers exist from the start, so applyState can cancel them even before any
            // blink or timeout has been scheduled.
            blinkTimer = new Timer();
            timeoutTimer = new Timer();
            this.activity = activity;
        }

        static void bindRow(final AntennaBtRow holder, final View view)
        {
            holder.bindViews(view);
        }

        static void attachListenersFor(final AntennaBtRow holder)
        {
            holder.attachListeners();
        }

        static void applyAntennaState(final AntennaBtRow holder, final AntennaController.AntennaStatus newState)
        {
            holder.applyState(newState);
        }

        private void bindViews(final View view)
        {
            upButton = (Button) view.findViewById(R.id.list_row_detail_bt_ant_button_up);
            downButton = (Button) view.findViewById(R.id.list_row_detail_bt_ant_button_down);
            satelliteText = (TextView) view.findViewById(R.id.list_row_detail_bt_ant_txt_satellite);
            // Each newly bound panel starts with no text saved for the blink swap.
            savedText = "";
        }

        /**
         * The listeners read antennaState when clicked rather than capturing it, so a later
         * applyState changes what the next press does.
         */
        private void attachListeners()
        {
            upButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    // Without a handler the click does nothing at all, including the local
                    // feedback below.
                    if (controller != null)
                    {
                        switch (antennaState)
                        {
                            // A closed, off or unknown status means this press opens the antenna.
                            // The up button is locked, the init message blinks, and a 7-second
                            // timeout unlocks the button if no usable status arrives first.
                            case Ant_Unknown:
                            case Ant_ParkedDown:
                            case Ant_ParkedEngine:
                            case Ant_Off:
                                HubUtils.disableButton(activity, upButton);
                                // The init text appears at once, before any status reply, and
                                // startBlinking then alternates it with a blank.
                                satelliteText.setText(model.getLocalizations().getString("txt_antenna_status_init"));
                                startBlinking();
                                startTimeout();
                                controller.dispatch(new HubItem(Antenna_Open, Channel.BLE));
                                break;

                            default:
                                // Any other status, including searching, found and error states,
                                // is treated as raised, so the press closes the antenna.
                                controller.dispatch(new HubItem(Antenna_Close, Channel.BLE));
                                break;
                        }
                    }
                }
            });

            downButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    if (controller != null) controller.dispatch(new HubItem(Antenna_Open, Channel.BLE));
                }
            });
        }

        /**
         * Drives the whole BT antenna panel from one status: button labels and enabled states, the
         * pending-open timeout, and the status text with its optional blink.
         */
        private void applyState(final AntennaController.AntennaStatus newState)
        {
            antennaState = newState;

            // Start from scratch
            downButton.setText(model.getLocalizations().getString("btn_antenna_bt_select"));
            // Down starts enabled with its select label. The switch below disables it again for
            // closed, off or unknown states.
            HubUtils.enableButton(activity, downButton);

            switch (antennaState)
            {
                case Ant_Unknown:
                case Ant_ParkedDown:
                case Ant_ParkedEngine:
                case Ant_Off:
                    // Closed, off or unknown: up becomes the open button and down is disabled.
                    upButton.setText(model.getLocalizations().getString("btn_antenna_bt_open"));
                    HubUtils.disableButton(activity, downButton);
                    break;

                default:
                    upButton.setText(model.getLocalizations().getString("btn_antenna_bt_close"));
                    HubUtils.enableButton(activity, downButton);
                    break;
            }

            // The antenna's name and serial come from getAntennaData(), the same source
            // refreshAntennaBt() and getChildView() use for the antenna status.
            AntennaController antennaData = model.getAntennaData();

            // Every status except Ant_Unknown and Ant_Off ends the wait started by an open press:
            // up is unlocked and the pending timeout cancelled. For those two statuses the button
            // keeps its state. For example, after an open press an Ant_Init report unlocks it at
            // once, but an Ant_Off report leaves it locked until the 7 seconds pass.
            if (newState != AntennaController.AntennaStatus.Ant_Unknown &&
                newState != AntennaController.AntennaStatus.Ant_Off)
            {
                HubUtils.enableButton(activity, upButton);
                timeoutTimer.cancel();
            }

            // The earlier blink stops before the new text is set, so an old tick cannot swap the
            // fresh text away. savedText is cleared, so a restarted blink alternates the new text
            // with a blank.
            blinkTimer.cancel();
            String display = "";
            savedText = "";

            // Statuses with no case here, such as Ant_Unknown and Ant_Off, leave the text empty.
            switch (antennaState)
            {
                // Found and not-found add OK or NO after the name and serial. Searching blinks the
                // same name and serial, while Selecting shows it steady.
                case Ant_SatFound:
                    display = String.format("%s %s OK",
                                            antennaData.getName(),
                                            antennaData.getSerialNumber());
                    break;

                case Ant_Searching:
                    display = String.format("%s %s",
                                            antennaData.getName(),
                                            antennaData.getSerialNumber());
                    startBlinking();
                    break;

                case Ant_Selecting:
                    display = String.format("%s %s",
                                            antennaData.getName(),
                                            antennaData.getSerialNumber());
                    break;

                case Ant_SatNotFound:
                    display = String.format("%s %s NO",
                                            antennaData.getName(),
                                            antennaData.getSerialNumber());
                    break;

                // Init, parking and the error states blink; parked, found, not-found, selecting
                // and manual states are shown steady.
                case Ant_Init:
                    display = model.getLocalizations().getString("txt_antenna_status_init");
                    startBlinking();
                    break;

                case Ant_ParkedDown:
                case Ant_ParkedEngine:
                    display = model.getLocalizations().getString("txt_antenna_status_closed");
                    break;

                case Ant_ParkingDown:
                case Ant_ParkingEngine:
                    display = model.getLocalizations().getString("txt_antenna_status_parking");
                    startBlinking();
                    break;

                case Ant_ErrMotorAZ:
                    display = model.getLocalizations().getString("txt_antenna_status_erraz");
                    startBlinking();
                    break;

                case Ant_ErrMotorEL:
                    display = model.getLocalizations().getString("txt_antenna_status_errel");
                    startBlinking();
                    break;

                case Ant_Error:
                    display = model.getLocalizations().getString("txt_antenna_status_error");
                    startBlinking();
                    break;

                case Ant_ManualAdjustment:
                    display = model.getLocalizations().getString("txt_antenna_status_manual");
                    break;
            }

            satelliteText.setText(display);
        }

        private void startBlinking()
        {
            // A fresh Timer each time, because cancel permanently ends a Timer and schedule on it
            // would throw IllegalStateException.
            blinkTimer = new Timer();
            blinkTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // The task runs on the Timer's background thread, so the widget change is
                    // posted to the UI thread.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Swaps the visible text with savedText. For example, with "OK" shown
                            // and savedText empty, tick one shows "" and saves "OK", and tick two
                            // shows "OK" and saves "". The text therefore toggles every 800 ms,
                            // starting 100 ms after scheduling.
                            String current = satelliteText.getText().toString();
                            satelliteText.setText(savedText);
                            savedText = current;
                        }
                    });


                }
            }, 100, 800);
        }

        private void startTimeout()
        {
            // A new Timer for the same reason as in startBlinking. Its single task fires once,
            // after 7000 ms.
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Stops waiting: up is unlocked, blinking stops and the text is
                            // blanked. The button label stays as the last applyState left it.
                            HubUtils.enableButton(activity, upButton);
                            blinkTimer.cancel();
                            savedText = "";
                            satelliteText.setText("");
                        }
                    });
                }
            }, 7000);
        }
    }

    /**
     * The SMS antenna panel offers only a close command and has no status display.
     */
    private static class AntennaSmsRow
    {
        private HubController model;
        private HubCommandHandler controller;

        private AntennaSmsRow(final HubController model, final HubCommandHandler controller)
        {
            this.model = model;
            this.controller = controller;
        }

        static void bindRow(final AntennaSmsRow holder, final View view)
        {
            holder.bindViews(view);
        }

        private void bindViews(final View view)
        {
            // The button is found and labelled on each bind, and the listener is attached to that
            // panel's button.
            Button singleButton = (Button) view.findViewById(R.id.list_row_detail_sms_ant_button);
            singleButton.setText(model.getLocalizations().getString("btn_antenna_sms_close"));

            singleButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    if (controller != null) controller.dispatch(new HubItem(Antenna_Close, Channel.SMS));
                }
            });
        }
    }

    /**
     * Fire-and-forget SMS generator panel with start, stop, auto on, auto off and a status
     * request, and no live readings. The widget fields are used only during binding.
     */
    private static class GeneratorSmsRow
    {
        private HubController model;
        private HubCommandHandler controller;

        private Button startButton;
        private Button stopButton;
        private Button autoOnButton;
        private Button autoOffButton;
        private Button requestButton;
        private TextView autoText;

        private GeneratorSmsRow(final HubController model, final HubCommandHandler controller)
        {
            this.model = model;
            this.controller = controller;
        }

        static void bindRow(final GeneratorSmsRow holder, final View view)
        {
            holder.bindViews(view);
        }

        private void bindViews(final View view)
        {
            startButton = (Button) view.findViewById(R.id.list_row_detail_sms_gen_button_start);
            stopButton = (Button) view.findViewById(R.id.list_row_detail_sms_gen_button_stop);
            autoOnButton = (Button) view.findViewById(R.id.list_row_detail_sms_gen_button_autoon);
            autoOffButton = (Button) view.findViewById(R.id.list_row_detail_sms_gen_button_autooff);
            requestButton = (Button) view.findViewById(R.id.list_row_detail_sms_gen_button_request);
            autoText = (TextView) view.findViewById(R.id.list_row_detail_sms_gen_txt_auto);

            // Only the request button and the auto caption are localized here.
            requestButton.setText(model.getLocalizations().getString("btn_gen_sms_volt_request"));
            autoText.setText(model.getLocalizations().getString("txt_gen_sms_auto_title"));

            startButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    if (controller != null) controller.dispatch(new HubItem(Generator_Start, Channel.SMS));
                }
            });

            stopButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    if (controller != null) controller.dispatch(new HubItem(Generator_Stop, Channel.SMS));
                }
            });

            autoOnButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    if (controller != null) controller.dispatch(new HubItem(Generator_AutoOn, Channel.SMS));
                }
            });

            autoOffButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    if (controller != null) controller.dispatch(new HubItem(Generator_AutoOff, Channel.SMS));
                }
            });

            requestButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    if (controller != null) controller.dispatch(new HubItem(Generator_Status, Channel.SMS));
                }
            });
        }
    }

    private static class GeneratorBtRow
    {
        private HubController model;
        private HubCommandHandler controller;
        private Context context;
        /**
         * One pulse animation shared by every inflation of this panel, so cancelling or resetting
         * it affects whichever view last started it.
         */
        private Animation animation;

        private Button startButton;
        private Button stopButton;
        private Button autoOnButton;
        private Button autoOffButton;
        private TextView autoText;
        private TextView voltTitle;
        private TextView voltText;
        private ImageView blinkImage;
        private ImageView autoBlinkImage;

        private GeneratorBtRow(final HubController model, final HubCommandHandler controller)
        {
            this.model = model;
            this.controller = controller;

            // Setup animation
            animation = new AlphaAnimation(0.0f, 1.0f);
            // Alpha from 0 to 1 over 600 ms, then reversed, forever. The dot fades in and out once
            // about every 1.2 seconds, starting 20 ms after startAnimation.
            animation.setDuration(600);
            animation.setStartOffset(20);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
        }

        static void bindRow(final GeneratorBtRow holder, final View view)
        {
            holder.bindViews(view);
        }

        static void refreshRow(final GeneratorBtRow holder)
        {
            holder.refreshView();
        }

        private void bindViews(final View view)
        {
            context = view.getContext();

            startButton = (Button) view.findViewById(R.id.list_row_detail_bt_gen_button_start);
            stopButton = (Button) view.findViewById(R.id.list_row_detail_bt_gen_button_stop);
            blinkImage = (ImageView) view.findViewById(R.id.list_row_detail_bt_gen_button_blink);
            autoText = (TextView) view.findViewById(R.id.list_row_detail_bt_gen_txt_auto);
            autoOnButton = (Button) view.findViewById(R.id.list_row_detail_bt_gen_button_autoon);
            autoOffButton = (Button) view.findViewById(R.id.list_row_detail_bt_gen_button_autooff);
            autoBlinkImage = (ImageView) view.findViewById(R.id.list_row_detail_bt_gen_button_auto_blink);
            voltTitle = (TextView) view.findViewById(R.id.list_row_detail_bt_gen_title_volt);
            voltText = (TextView) view.findViewById(R.id.list_row_detail_bt_gen_txt_volt);
        }

        private void refreshView()
        {
            // Captions are set on every refresh rather than at bind. getChildView binds and then
            // refreshes, so a new panel is captioned before it is shown.
            autoText.setText(model.getLocalizations().getString("txt_gen_bt_auto_title"));
            voltTitle.setText(model.getLocalizations().getString("txt_gen_bt_volt"));
            // Locale.ENGLISH keeps a dot as the decimal separator on every device, and %2.1f
            // rounds to one decimal; for example, 12.34 shows as 12.3.
            voltText.setText(String.format(Locale.ENGLISH, "%2.1f", model.getGeneratorData().getFuelLevel()));

            // Reset to the cyan dot first, so the red dot of an earlier alarm does not stick once
            // the status leaves Gen_Alarm.
            blinkImage.setImageResource(R.drawable.cyandot);

            // The status picks the dot: Gen_Starting pulses it, Gen_Stopped and Gen_Unknown hide
            // it, and any other status shows it steady, red for Gen_Alarm and cyan otherwise.
            if (model.getGeneratorData().getStatus() == GeneratorController.GeneratorStatus.Gen_Starting)
            {
                blinkImage.setVisibility(View.VISIBLE);
                blinkImage.startAnimation(animation);
            }
            else
            {
                if (model.getGeneratorData().getStatus() == GeneratorController.GeneratorStatus.Gen_Stopped ||
                    model.getGeneratorData().getStatus() == GeneratorController.GeneratorStatus.Gen_Unknown)
                {
                    // Stopping the shared animation also ends the pulse on this view before the
                    // dot is hidden.
                    animation.cancel();
                    animation.reset();
                    blinkImage.setVisibility(View.INVISIBLE);
                }
                else
                {
                    if (model.getGeneratorData().getStatus() == GeneratorController.GeneratorStatus.Gen_Alarm)
                    {
                        blinkImage.setImageResource(R.drawable.reddot);
                    }

                    animation.cancel();
                    animation.reset();
                    // clearAnimation detaches the pulse from the view, so the dot is drawn steady.
                    blinkImage.clearAnimation();
                    blinkImage.setVisibility(View.VISIBLE);
                }
            }

            // Any exception from isRunning, whatever its cause, is treated as not running and
            // hides the auto marker.
            try
            {
                if (model.getGeneratorData().isRunning())
                {
                    autoBlinkImage.setVisibility(View.VISIBLE);
                }
                else
                {
                    autoBlinkImage.setVisibility(View.INVISIBLE);
                }
            }
            catch (Exception exc)
            {
                autoBlinkImage.setVisibility(View.INVISIBLE);
            }

            // Listeners
            startButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The BT panel has no request button. Its readings come from
                    // refreshGeneratorBt repainting this view.
                    if (controller != null) controller.dispatch(new HubItem(Generator_Start, Channel.BLE));
                }
            });

            stopButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (controller != null) controller.dispatch(new HubItem(Generator_Stop, Channel.BLE));
                }
            });

            autoOnButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (controller != null) controller.dispatch(new HubItem(Generator_AutoOn, Channel.BLE));
                }
            });

            autoOffButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (controller != null) controller.dispatch(new HubItem(Generator_AutoOff, Channel.BLE));
                }
            });
        }
    }

    /**
     * BT aux panel for two inputs and two outputs. Labels, icons and messages come from IoPoint
     * entries found by direction and by index 0 or 1, and each output button toggles its output.
     */
    private static class AuxBtRow
    {
        private HubController model;
        private HubCommandHandler controller;
        private Activity activity;
        /**
         * IoPoint list reloaded on every refreshViews. The output listeners look up their point in
         * it at click time, so they see the list from the latest refresh.
         */
        private List ioConfigs;

        private Button out0Button;
        private Button out1Button;

        private TextView voltLabel;
        private TextView voltText;
        private TextView in0Text;
        private TextView in1Text;
        private TextView out0Text;
        private TextView out1Text;
        private ImageView in0Image;
        private ImageView in1Image;
        private TextView msg0Text;
        private TextView msg1Text;
        private ImageView out0Image;
        private ImageView out1Image;

        private AuxBtRow(final HubController model, final HubCommandHandler controller, final Activity acty)
        {
            this.model = model;
            this.controller = controller;
            this.activity = acty;
        }

        static void bindRow(final AuxBtRow holder, final View view)
        {
            holder.bindViews(view);
        }

        static void refreshRow(final AuxBtRow holder)
        {
            holder.refreshViews();
        }

        /**
         * Linear search that returns the first entry with a matching direction and index. It
         * returns null when nothing matches, including for an empty list. Every element is cast to
         * IoPoint.
         */
        private IoPoint findIo(final IoPoint.Direction direction, final int index, final List configs)
        {
            for (Object element : configs)
            {
                if (((IoPoint) element).getDirection() == direction &&
                    ((IoPoint) element).getIndex() == index)
                {
                    return((IoPoint) element);
                }
            }

            return(null);
        }

        private void bindViews(final View view)
        {
            out0Button = (Button) view.findViewById(R.id.list_row_detail_bt_aux_button_out0);
            out1Button = (Button) view.findViewById(R.id.list_row_detail_bt_aux_button_out1);

            voltLabel = (TextView) view.findViewById(R.id.list_row_detail_bt_aux_volt);
            voltText = (TextView) view.findViewById(R.id.list_row_detail_bt_aux_txt_volt);
            in0Text = (TextView) view.findViewById(R.id.list_row_detail_bt_aux_in0);
            in1Text = (TextView) view.findViewById(R.id.list_row_detail_bt_aux_in1);
            out0Text = (TextView) view.findViewById(R.id.list_row_detail_bt_aux_txt_out0);
            out1Text = (TextView) view.findViewById(R.id.list_row_detail_bt_aux_txt_out1);

            in0Image = (ImageView) view.findViewById(R.id.list_row_detail_bt_aux_img_in0);
            in1Image = (ImageView) view.findViewById(R.id.list_row_detail_bt_aux_img_in1);
            out0Image = (ImageView) view.findViewById(R.id.list_row_detail_bt_aux_img_out0);
            out1Image = (ImageView) view.findViewById(R.id.list_row_detail_bt_aux_img_out1);

            msg0Text = (TextView) view.findViewById(R.id.list_row_detail_bt_aux_msg0);
            msg1Text = (TextView) view.findViewById(R.id.list_row_detail_bt_aux_msg1);

            // The icons stay hidden until refreshViews has chosen a drawable for each one.
            in0Image.setVisibility(View.INVISIBLE);
            in1Image.setVisibility(View.INVISIBLE);
            out0Image.setVisibility(View.INVISIBLE);
            out1Image.setVisibility(View.INVISIBLE);
        }

        private void refreshViews()
        {
            // Reloaded on each refresh from the tracker's getSatellites(), so configuration
            // changes appear at the next refresh.
            ioConfigs = model.getSessionHub().getTracker().getSatellites();

            voltLabel.setText(model.getLocalizations().getString("lbl_aux_bt_bvolt"));
            // The value under the voltage label is the tracker's getAngle(), shown with a dot
            // decimal and one decimal place.
            voltText.setText(String.format(Locale.ENGLISH, "%2.1f", model.getSessionHub().getTracker().getAngle()));

            // Inputs
            IoPoint ioPoint = findIo(IoPoint.Direction.Input, 0, ioConfigs);
            // Uses the configured label when the point exists and has one, and otherwise a
            // localized default. All four points use the same fallback.
            in0Text.setText((ioPoint != null && ioPoint.getLabel() != null) ? ioPoint.getLabel() :
                                                                              model.getLocalizations().getString("lbl_cfg_io_in1"));

            ioPoint = findIo(IoPoint.Direction.Input, 1, ioConfigs);
            in1Text.setText((ioPoint != null && ioPoint.getLabel() != null) ? ioPoint.getLabel() :
                                                                              model.getLocalizations().getString("lbl_cfg_io_in2"));

            // Set label
            ioPoint = findIo(IoPoint.Direction.Output, 0, ioConfigs);
            out0Text.setText((ioPoint != null && ioPoint.getLabel() != null) ? ioPoint.getLabel() :
                                                                               model.getLocalizations().getString("lbl_cfg_io_out1"));

            ioPoint = findIo(IoPoint.Direction.Output, 1, ioConfigs);
            out1Text.setText((ioPoint != null && ioPoint.getLabel() != null) ? ioPoint.getLabel() :
                                                                               model.getLocalizations().getString("lbl_cfg_io_out2"));

            // Attach listeners
            out0Button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    // Toggle: the command carries the opposite of the output's current isActive(),
                    // plus its index. For example, if output 0 is active, the command is
                    // Aux_SetOut with false and 0.
                    if (controller != null)
                    {
                        IoPoint io = findIo(IoPoint.Direction.Output, 0, ioConfigs);
                        controller.dispatch(new StatusHubItem(Aux_SetOut, Channel.BLE, !io.isActive(), 0));
                    }
                }
            });

            out1Button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    if (controller != null)
                    {
                        IoPoint io = findIo(IoPoint.Direction.Output, 1, ioConfigs);
                        controller.dispatch(new StatusHubItem(Aux_SetOut, Channel.BLE, !io.isActive(), 1));
                    }
                }
            });

            // Show stuff
            in0Image.setVisibility(View.VISIBLE);
            in1Image.setVisibility(View.VISIBLE);
            out0Image.setVisibility(View.VISIBLE);
            out1Image.setVisibility(View.VISIBLE);

            // Input 1
            ioPoint = findIo(IoPoint.Direction.Input, 0, ioConfigs);
            // Each point's icon is a drawable resolved by name, from getDisplayValue() when active
            // and from getValue() when not. getIdentifier returns 0 when the package has no
            // drawable of that name. Inputs show getMinimum() or getDescription() as their
            // message.
            if (ioPoint.isActive())
            {
                int drawableId = activity.getResources().getIdentifier(ioPoint.getDisplayValue(),
                                                                       "drawable",
                                                                       activity.getPackageName());
                in0Image.setImageResource(drawableId);
                msg0Text.setText(ioPoint.getMinimum());
            }
            else
            {
                int drawableId = activity.getResources().getIdentifier(ioPoint.getValue(),
                                                                       "drawable",
                                                                       activity.getPackageName());
                in0Image.setImageResource(drawableId);
                msg0Text.setText(ioPoint.getDescription());
            }

            // Input 2
            ioPoint = findIo(IoPoint.Direction.Input, 1, ioConfigs);
            if (ioPoint.isActive())
            {
                int drawableId = activity.getResources().getIdentifier(ioPoint.getDisplayValue(),
                                                                       "drawable",
                                                                       activity.getPackageName());
                in1Image.setImageResource(drawableId);
                msg1Text.setText(ioPoint.getMinimum());
            }
            else
            {
                int drawableId = activity.getResources().getIdentifier(ioPoint.getValue(),
                                                                       "drawable",
                                                                       activity.getPackageName());
                in1Image.setImageResource(drawableId);
                msg1Text.setText(ioPoint.getDescription());
            }

            // Output 1
            ioPoint = findIo(IoPoint.Direction.Output, 0, ioConfigs);
            // Outputs put their text on the toggle button instead: getMaximum() when active and
            // getDefaultValue() when inactive.
            if (ioPoint.isActive())
            {
                int drawableId = activity.getResources().getIdentifier(ioPoint.getDisplayValue(),
                                                                       "drawable",
                                                                       activity.getPackageName());
                out0Image.setImageResource(drawableId);
                out0Button.setText(ioPoint.getMaximum());
            }
            else
            {
                int drawableId = activity.getResources().getIdentifier(ioPoint.getValue(),
                                                                       "drawable",
                                                                       activity.getPackageName());
                out0Image.setImageResource(drawableId);
                out0Button.setText(ioPoint.getDefaultValue());
            }

            // Output 2
            ioPoint = findIo(IoPoint.Direction.Output, 1, ioConfigs);
            if (ioPoint.isActive())
            {
                int drawableId = activity.getResources().getIdentifier(ioPoint.getDisplayValue(),
                                                                       "drawable",
                                                                       activity.getPackageName());
                out1Image.setImageResource(drawableId);
                out1Button.setText(ioPoint.getMaximum());
            }
            else
            {
                int drawableId = activity.getResources().getIdentifier(ioPoint.getValue(),
                                                                       "drawable",
                                                                       activity.getPackageName());
                out1Image.setImageResource(drawableId);
                out1Button.setText(ioPoint.getDefaultValue());
            }
        }
    }

    /**
     * SMS aux panel. Its labels come from the same IoPoint list as the BT panel, read once at bind
     * time, and each output has a low and a high button whose command carries readable text.
     */
    private static class AuxSmsRow
    {
        private HubController model;
        private HubCommandHandler controller;

        private AuxSmsRow(final HubController model, final HubCommandHandler controller)
        {
            this.model = model;
            this.controller = controller;
        }

        static void bindRow(final AuxSmsRow holder, final View view)
        {
            holder.bindViews(view);
        }

        /**
         * Same first-match search as AuxBtRow.findIo; returns null when nothing matches.
         */
        private IoPoint findIo(final IoPoint.Direction direction, final int index, final List configs)
        {
            for (Object element : configs)
            {
                if (((IoPoint) element).getDirection() == direction &&
                    ((IoPoint) element).getIndex() == index)
                {
                    return((IoPoint) element);
                }
            }

            return(null);
        }

        private void bindViews(final View view)
        {
            // All widgets are locals captured by the listeners, so each inflated panel keeps its
            // own buttons and labels.
            Button low0Button = (Button) view.findViewById(R.id.list_row_detail_sms_aux_button_low0);
            Button low1Button = (Button) view.findViewById(R.id.list_row_detail_sms_aux_button_low1);
            Button high0Button = (Button) view.findViewById(R.id.list_row_detail_sms_aux_button_high0);
            Button high1Button = (Button) view.findViewById(R.id.list_row_detail_sms_aux_button_high1);
            Button requestButton = (Button) view.findViewById(R.id.list_row_detail_sms_aux_button_on);
            TextView voltLabel = (TextView) view.findViewById(R.id.list_row_detail_sms_aux_a);
            TextView in0Label = (TextView) view.findViewById(R.id.list_row_detail_sms_aux_b);
            TextView in1Label = (TextView) view.findViewById(R.id.list_row_detail_sms_aux_c);
            TextView out0Label = (TextView) view.findViewById(R.id.list_row_detail_sms_aux_0);
            TextView out1Label = (TextView) view.findViewById(R.id.list_row_detail_sms_aux_1);

            requestButton.setText(model.getLocalizations().getString("btn_aux_sms_request"));
            voltLabel.setText(model.getLocalizations().getString("lbl_aux_sms_bvolt"));

            // Read once here, so later configuration changes appear only when the panel is
            // inflated again.
            List ioConfigs = model.getSessionHub().getTracker().getSatellites();

            // Inputs
            IoPoint ioPoint = findIo(IoPoint.Direction.Input, 0, ioConfigs);
            in0Label.setText((ioPoint != null && ioPoint.getLabel() != null) ? ioPoint.getLabel() :
                                                                               model.getLocalizations().getString("lbl_cfg_io_in1"));

            ioPoint = findIo(IoPoint.Direction.Input, 1, ioConfigs);
            in1Label.setText((ioPoint != null && ioPoint.getLabel() != null) ? ioPoint.getLabel() :
                                                                               model.getLocalizations().getString("lbl_cfg_io_in2"));

            // Outputs
            ioPoint = findIo(IoPoint.Direction.Output, 0, ioConfigs);
            // Low buttons take getMaximum() and high buttons getDefaultValue(), the same fields
            // the BT panel shows for active and inactive outputs. Localized low and high labels
            // are used when the point or the field is missing.
            out0Label.setText((ioPoint != null && ioPoint.getLabel() != null) ? ioPoint.getLabel() :
                                                                                model.getLocalizations().getString("lbl_cfg_io_out1"));

            // Buttons
            low0Button.setText((ioPoint != null && ioPoint.getMaximum() != null) ? ioPoint.getMaximum() :
                                                                                   model.getLocalizations().getString("lbl_cfg_io_cmd_out_low"));
            high0Button.setText((ioPoint != null && ioPoint.getDefaultValue() != null) ? ioPoint.getDefaultValue() :
                                                                                         model.getLocalizations().getString("lbl_cfg_io_cmd_out_high"));

            ioPoint = findIo(IoPoint.Direction.Output, 1, ioConfigs);
            out1Label.setText((ioPoint != null && ioPoint.getLabel() != null) ? ioPoint.getLabel(): model.getLocalizations().getString("lbl_cfg_io_out2"));

            // Buttons
            low1Button.setText((ioPoint != null && ioPoint.getMaximum() != null) ? ioPoint.getMaximum() :
                                                                                   model.getLocalizations().getString("lbl_cfg_io_cmd_out_low"));
            high1Button.setText((ioPoint != null && ioPoint.getDefaultValue() != null) ? ioPoint.getDefaultValue() :
                                                                                         model.getLocalizations().getString("lbl_cfg_io_cmd_out_high"));

            // Attach listeners
            requestButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    // Requests the aux status over SMS.
                    if (controller != null) controller.dispatch(new HubItem(Aux_Status, Channel.SMS));
                }
            });

            low0Button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    // The SMS text is built at click time from the label and button text shown.
                    // For example, label "Out 1" and button "Low" give "Out 1: Low".
                    if (controller != null)
                        controller.dispatch(new HubItem(Aux_Low0, Channel.SMS,
                                                        out0Label.getText() + ": " + low0Button.getText()));
                }
            });

            low1Button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    if (controller != null)
                        controller.dispatch(new HubItem(Aux_Low1, Channel.SMS,
                                            out1Label.getText() + ": " + low1Button.getText()));
                }
            });

            high0Button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    if (controller != null)
                        controller.dispatch(new HubItem(Aux_High0, Channel.SMS,
                                                        out0Label.getText() + ": " + high0Button.getText()));
                }
            });

            high1Button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    if (controller != null)
                        controller.dispatch(new HubItem(Aux_High1, Channel.SMS,
                                                        out1Label.getText() + ": " + high1Button.getText()));
                }
            });
        }
    }

    /**
     * Tracking offers no BT control here: the panel only shows a localized unavailable message.
     */
    private static class TrackingBtRow
    {
        private HubController model;
        private TextView messageText;

        private TrackingBtRow(final HubController model)
        {
            this.model = model;
        }

        static void bindRow(final TrackingBtRow holder, final View view)
        {
            holder.bindViews(view);
        }

        private void bindViews(final View view)
        {
            messageText = (TextView) view.findViewById(R.id.list_row_detail_bt_tracking_msg);
            messageText.setText(model.getLocalizations().getString("lbl_tracking_bt_unavailable"));
        }
    }

    /**
     * SMS tracking panel with one request button, labelled at bind time.
     */
    private static class TrackingSmsRow
    {
        private HubController model;
        private HubCommandHandler controller;

        private Button requestButton;

        private TrackingSmsRow(final HubController model, final HubCommandHandler controller)
        {
            this.model = model;
            this.controller = controller;
        }

        static void bindRow(final TrackingSmsRow holder, final View view)
        {
            holder.bindViews(view);
        }

        private void bindViews(final View view)
        {
            requestButton = (Button) view.findViewById(R.id.list_row_detail_sms_tracking_button);
            requestButton.setText(model.getLocalizations().getString("btn_tracking_sms_request"));

            requestButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    if (controller != null) controller.dispatch(new HubItem(Tracking_request, Channel.SMS));
                }
            });
        }
    }

    /**
     * BT battery panel. bindViews sets the captions, and refreshValues fills the three readings;
     * both getChildView and refreshBatteryBt call refreshValues.
     */
    private static class BatteryBtRow
    {
        private final HubController model;
        private TextView socText;
        private TextView voltText;
        private TextView ampText;

        private BatteryBtRow(final HubController model)
        {
            this.model = model;
        }

        static void bindRow(final BatteryBtRow holder, final View view)
        {
            holder.bindViews(view);
        }

        static void refreshRow(final BatteryBtRow holder)
        {
            holder.refreshValues();
        }

        private void bindViews(final View view)
        {
            socText = (TextView) view.findViewById(R.id.list_row_detail_bt_battery_txt_soc);
            voltText = (TextView) view.findViewById(R.id.list_row_detail_bt_battery_txt_volt);
            ampText = (TextView) view.findViewById(R.id.list_row_detail_bt_battery_txt_amp);

            TextView titleSocText = (TextView) view.findViewById(R.id.list_row_detail_bt_battery_title_soc);
            TextView titleVoltText = (TextView) view.findViewById(R.id.list_row_detail_bt_battery_title_volt);
            TextView titleAmpText = (TextView) view.findViewById(R.id.list_row_detail_bt_battery_title_amp);

            titleSocText.setText(model.getLocalizations().getString("lbl_batt_bt_soc"));
            titleVoltText.setText(model.getLocalizations().getString("lbl_batt_bt_volt"));
            titleAmpText.setText(model.getLocalizations().getString("lbl_batt_bt_amp"));
        }

        private void refreshValues()
        {
            // The first field shows getErrorCode() as an integer. Voltage and current use %.1f
            // with the default locale, so the decimal separator follows the device locale, unlike
            // the generator and aux panels, which force English. For example, 12.46 shows as 12.5.
            socText.setText(String.format("%d", model.getBatteryData().getErrorCode()));
            voltText.setText(String.format("%.1f", model.getBatteryData().getVoltage()));
            ampText.setText(String.format("%.1f", model.getBatteryData().getCurrent()));
        }
    }

    /**
     * SMS battery panel with captions and a status request button only.
     */
    private static class BatterySmsRow
    {
        private final HubController model;
        private final HubCommandHandler controller;

        private BatterySmsRow(final HubController model, final HubCommandHandler controller)
        {
            this.model = model;
            this.controller = controller;
        }

        static void bindRow(final BatterySmsRow holder, final View view)
        {
            holder.bindViews(view);
        }

        private void bindViews(final View view)
        {
            TextView socText = (TextView) view.findViewById(R.id.list_row_detail_sms_battery_a);
            TextView voltText = (TextView) view.findViewById(R.id.list_row_detail_sms_battery_b);
            TextView ampText = (TextView) view.findViewById(R.id.list_row_detail_sms_battery_c);
            Button requestButton = (Button) view.findViewById(R.id.list_row_detail_sms_battery_button_request);

            socText.setText(model.getLocalizations().getString("lbl_batt_sms_soc"));
            voltText.setText(model.getLocalizations().getString("lbl_batt_sms_volt"));
            ampText.setText(model.getLocalizations().getString("lbl_batt_sms_amp"));
            requestButton.setText(model.getLocalizations().getString("btn_batt_sms_request"));

            requestButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    if (controller != null) controller.dispatch(new HubItem(Battery_Status, Channel.SMS));
                }
            });
        }
    }

    // Adapter section
    void refreshRows()
    {
        // Makes the list ask again for its views, so each shown tile and panel is inflated and
        // bound anew.
        notifyDataSetChanged();
    }

    void refreshAntennaBt()
    {
        try
        {
            // Group 1 is expected to hold the antenna; the device and mode check makes this a
            // no-op when it does not. Listeners are reattached before the new status is applied,
            // on whichever antenna panel was bound last.
            DeviceLink current = (DeviceLink) getChild(1, 0);

            if (current.getDevice() == DeviceLink.DeviceType.AntennaHub &&
                current.getMode() == DeviceLink.LinkMode.BT)
            {
                AntennaBtRow.attachListenersFor(antennaBtRow);
                AntennaBtRow.applyAntennaState(antennaBtRow, model.getAntennaData().getStatus());
            }
        }
        catch (Exception exc)
        {
            // Any failure, such as a group list shorter than the index or an entry of another
            // type, is logged and the refresh is skipped.
            Log.e("HubExpTreeListAdapter", exc.getMessage(), exc);
        }
    }

    void refreshAirCondBt()
    {
        try
        {
            // Group 2 is expected to hold the air conditioner.
            DeviceLink current = (DeviceLink) getChild(2, 0);

            if (current.getDevice() == DeviceLink.DeviceType.AirCond &&
                current.getMode() == DeviceLink.LinkMode.BT)
            {
                // The setpoint field is reseeded from the model before the repaint, so a value
                // stepped locally but not yet reflected by the model is replaced.
                AirCondBtRow.updateSetpoint(airCondBtRow, model.getClimaData().getSetpoint());
                AirCondBtRow.refreshState(airCondBtRow);
            }
        }
        catch (Exception exc)
        {
            Log.e("HubExpTreeListAdapter", exc.getMessage(), exc);
        }
    }

    void refreshGeneratorBt()
    {
        try
        {
            // Group 3 is expected to hold the generator; only a BT panel is repainted.
            DeviceLink current = (DeviceLink) getChild(3, 0);

            if (current.getDevice() == DeviceLink.DeviceType.Generator &&
                current.getMode() == DeviceLink.LinkMode.BT)
            {
                GeneratorBtRow.refreshRow(generatorBtRow);
            }
        }
        catch (Exception exc)
        {
            Log.e("HubExpTreeListAdapter", exc.getMessage(), exc);
        }
    }

    /**
     * Synchronized on the adapter, unlike the other refresh methods, so two refreshAuxBt calls
     * cannot run at the same time. Group 5 is expected to hold the aux device.
     */
    synchronized void refreshAuxBt()
    {
        try
        {
            DeviceLink current = (DeviceLink) getChild(5, 0);

            if (current.getDevice() == DeviceLink.DeviceType.Aux &&
                current.getMode() == DeviceLink.LinkMode.BT)
            {
                AuxBtRow.refreshRow(auxBtRow);
            }
        }
        catch (Exception exc)
        {
            Log.e("HubExpTreeListAdapter", exc.getMessage(), exc);
        }
    }

    void refreshBatteryBt()
    {
        try
        {
            // Group 4 is expected to hold the battery; the last bound BT battery panel gets fresh
            // readings.
            DeviceLink current = (DeviceLink) getChild(4, 0);

            if (current.getDevice() == DeviceLink.DeviceType.BatteryHub &&
                current.getMode() == DeviceLink.LinkMode.BT)
            {
                BatteryBtRow.refreshRow(batteryBtRow);
            }
        }
        catch (Exception exc)
        {
            Log.e("HubExpTreeListAdapter", exc.getMessage(), exc);
        }
    }

    // ExpandableListAdapter section
    @Override
    public Object getChild(int groupCursor, int childCursor)
    {
        // A group has at most one child, so childCursor is ignored and the child is the group's
        // DeviceLink.
        return(((ModeSelector) getGroup(groupCursor)).getDevice());
    }

    @Override
    public long getChildId(int groupCursor, int childCursor)
    {
        // The position is the id; with one child per group this is 0.
        return(childCursor);
    }

    @Override
    public View getChildView(final int groupCursor, final int childCursor,
                             final boolean lastChild,
                             final View view, final ViewGroup allView)
    {
        // The passed-in view is not reused. Each listed device inflates a fresh panel and rebinds
        // its holder to it, so holder state such as listeners, timers and the shared animation
        // follows the new view.
        DeviceLink dev = (DeviceLink) getChild(groupCursor, childCursor);
        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Starts as the passed-in view, so a device type with no case below returns it unchanged.
        View theView = view;

        switch (dev.getDevice())
        {
            case AntennaHub:
                if (dev.getMode() == DeviceLink.LinkMode.BT)
                {
                    // Inflating with attachToRoot false returns the panel itself, and the list
                    // adds it to its parent.
                    theView = inf.inflate(R.layout.list_tree_row_hub_child_antenna_bt, allView, false);
                    AntennaBtRow.bindRow(antennaBtRow, theView);
                    AntennaBtRow.attachListenersFor(antennaBtRow);
                    // applyState runs right after the listeners are attached, so antennaState is
                    // set before the up button can be clicked.
                    AntennaBtRow.applyAntennaState(antennaBtRow, model.getAntennaData().getStatus());
                }
                else
                {
                    theView = inf.inflate(R.layout.list_tree_row_hub_child_antenna_sms, allView, false);
                    AntennaSmsRow.bindRow(antennaSmsRow, theView);
                }

                break;

            case AirCond:
                if (dev.getMode() == DeviceLink.LinkMode.BT)
                {
                    theView = inf.inflate(R.layout.list_tree_row_hub_child_aircond_bt, allView, false);
                    AirCondBtRow.bindRow(airCondBtRow, theView);
                    // Seeded before the refresh so the on, up and down buttons start from the
                    // model's setpoint.
                    AirCondBtRow.updateSetpoint(airCondBtRow, model.getClimaData().getSetpoint());
                    AirCondBtRow.refreshState(airCondBtRow);
                }
                else
                {
                    theView = inf.inflate(R.layout.list_tree_row_hub_child_aircond_sms, allView, false);
                    AirCondSmsRow.bindRow(airCondSmsRow, theView);
                }

                break;

            case Generator:
                if (dev.getMode() == DeviceLink.LinkMode.BT)
                {
                    theView = inf.inflate(R.layout.list_tree_row_hub_child_gen_bt, allView, false);
                    GeneratorBtRow.bindRow(generatorBtRow, theView);
                    GeneratorBtRow.refreshRow(generatorBtRow);
                }
                else
                {
                    theView = inf.inflate(R.layout.list_tree_row_hub_child_gen_sms, allView, false);
                    GeneratorSmsRow.bindRow(generatorSmsRow, theView);
                }

                break;

            case Aux:
                if (dev.getMode() == DeviceLink.LinkMode.BT)
                {
                    theView = inf.inflate(R.layout.list_tree_row_hub_child_aux_bt, allView, false);
                    AuxBtRow.bindRow(auxBtRow, theView);
                    AuxBtRow.refreshRow(auxBtRow);
                }
                else
                {
                    theView = inf.inflate(R.layout.list_tree_row_hub_child_aux_sms, allView, false);
                    AuxSmsRow.bindRow(auxSmsRow, theView);
                }

                break;

            case Tracking:
                if (dev.getMode() == DeviceLink.LinkMode.BT)
                {
                    theView = inf.inflate(R.layout.list_tree_row_hub_child_tracking_bt, allView, false);
                    TrackingBtRow.bindRow(trackingBtRow, theView);
                }
                else
                {
                    theView = inf.inflate(R.layout.list_tree_row_hub_child_tracking_sms, allView, false);
                    TrackingSmsRow.bindRow(trackingSmsRow, theView);
                }

                break;

            case BatteryHub:
                if (dev.getMode() == DeviceLink.LinkMode.BT)
                {
                    theView = inf.inflate(R.layout.list_tree_row_hub_child_battery_bt, allView, false);
                    BatteryBtRow.bindRow(batteryBtRow, theView);
                    BatteryBtRow.refreshRow(batteryBtRow);
                }
                else
                {
                    theView = inf.inflate(R.layout.list_tree_row_hub_child_battery_sms, allView, false);
                    BatterySmsRow.bindRow(batterySmsRow, theView);
                }

            // BatteryHub reaches this case by falling through, and it only breaks, so the result
            // matches a break.
            default:
                break;
        }
        return(theView);
    }

    @Override
    public int getChildrenCount(int groupCursor)
    {
        // does this group have a child?
        ModeSelector modeSel = (ModeSelector) getGroup(groupCursor);

        // Header groups are banners with no panel; every other group has exactly one child.
        if (modeSel.getMode() == ModeSelector.DeviceMode.Header)
        {
            return(0);
        }
        else
        {
            return(1);
        }
    }

    @Override
    public Object getGroup(final int groupCursor)
    {
        // Positions index the list directly, so an out-of-range position throws from List.get.
        return(groups.get(groupCursor));
    }

    @Override
    public int getGroupCount()
    {
        return(groups.size());
    }

    @Override
    public long getGroupId(final int groupCursor)
    {
        return(groupCursor);
    }

    @Override
    public View getGroupView(final int groupCursor, final boolean active,
                             final View view, final ViewGroup allView)
    {
        // Every group, whatever its mode, gets a freshly inflated tile; the passed-in view is not
        // reused.
        ModeSelector modeSel = (ModeSelector) getGroup(groupCursor);

        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View theView = null;

        // Inflate the right version
        switch (modeSel.getMode())
        {
            case AntennaHub:
                theView = inf.inflate(R.layout.list_tree_row_hub_group_antenna, allView, false);
                // Each tile sets its logo, expand indicator and localized title; only the resource
                // ids and string key differ between devices.
                setLogoIcon(modeSel, (ImageView) theView.findViewById(R.id.list_row_group_ant_logo));
                setOpenCloseIcon(modeSel, (ImageView) theView.findViewById(R.id.list_row_group_ant_indicator));
                ((TextView) theView.findViewById(R.id.list_row_group_ant_title)).setText(model.getLocalizations().getString("tile_antenna_title"));
                break;

            case AirCond:
                theView = inf.inflate(R.layout.list_tree_row_hub_group_aircond, allView, false);
                setLogoIcon(modeSel, (ImageView) theView.findViewById(R.id.list_row_group_ac_logo));
                setOpenCloseIcon(modeSel, (ImageView) theView.findViewById(R.id.list_row_group_ac_indicator));
                ((TextView) theView.findViewById(R.id.list_row_group_ac_title)).setText(model.getLocalizations().getString("tile_clima_title"));

                break;

            case Generator:
                theView = inf.inflate(R.layout.list_tree_row_hub_group_gen, allView, false);
                setLogoIcon(modeSel, (ImageView) theView.findViewById(R.id.list_row_group_gen_logo));
                setOpenCloseIcon(modeSel, (ImageView) theView.findViewById(R.id.list_row_group_gen_indicator));
                ((TextView) theView.findViewById(R.id.list_row_group_gen_title)).setText(model.getLocalizations().getString("tile_generator_title"));

                break;

            case Aux:
                theView = inf.inflate(R.layout.list_tree_row_hub_group_aux, allView, false);
                setLogoIcon(modeSel, (ImageView) theView.findViewById(R.id.list_row_group_aux_logo));
                setOpenCloseIcon(modeSel, (ImageView) theView.findViewById(R.id.list_row_group_aux_indicator));
                ((TextView) theView.findViewById(R.id.list_row_group_aux_title)).setText(model.getLocalizations().getString("tile_aux_title"));

                break;

            case Tracking:
                theView = inf.inflate(R.layout.list_tree_row_hub_group_track, allView, false);
                setLogoIcon(modeSel, (ImageView) theView.findViewById(R.id.list_row_group_track_logo));
                setOpenCloseIcon(modeSel, (ImageView) theView.findViewById(R.id.list_row_group_track_indicator));
                ((TextView) theView.findViewById(R.id.list_row_group_track_title)).setText(model.getLocalizations().getString("tile_tracking_title"));

                break;

            case BatteryHub:
                theView = inf.inflate(R.layout.list_tree_row_hub_group_battery, allView, false);
                setLogoIcon(modeSel, (ImageView) theView.findViewById(R.id.list_row_group_battery_logo));
                setOpenCloseIcon(modeSel, (ImageView) theView.findViewById(R.id.list_row_group_battery_indicator));
                ((TextView) theView.findViewById(R.id.list_row_group_battery_title)).setText(model.getLocalizations().getString("tile_battery_title"));

                break;

            // Header and any unlisted mode get the plain banner, with no logo, indicator or title.
            case Header:
            default:
                theView = inf.inflate(R.layout.list_tree_row_hub_banner, allView, false);
                break;
        }

        return(theView);
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are positions, which shift when groups change, so they are reported as unstable.
        return(false);
    }

    @Override
    public boolean isChildSelectable(int groupCursor, int childCursor)
    {
        // Child rows host buttons, so the row itself is not selectable; the buttons inside still
        // receive their own clicks.
        return(false);
    }
}
