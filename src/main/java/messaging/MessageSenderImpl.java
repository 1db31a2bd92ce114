/*
 * Chooses a transport for each message. When the app's BLE manager exists and reports connection
 * state 3, data goes through BridgeWriter. Otherwise char messages are turned into an SMS by
 * SmsComposer, addressed to the hub identifier. Bridge failures become ChannelException tagged
 * BLE, and a missing hub identifier raises NoNumberException. attachActivity must run before any
 * SMS path, since that activity starts the SMS intent.
 */
package messaging;

import android.app.Activity;

import app.AppContext;

public class MessageSenderImpl implements MessageSender {

    public enum Channel {
        SMS,
        BLE
    }

    /**
     * Activity that SmsComposer uses to start the SMS intent; null until attachActivity is called.
     */
    private Activity activity;
    private SmsComposer smsComposer;
    private BridgeWriter bridgeWriter;

    public MessageSenderImpl() {
        this.smsComposer = new SmsComposer();
        this.bridgeWriter = new BridgeWriter();
    }

    @Override
    public void attachActivity(Activity act) {
        this.activity = act;
    }

    /**
     * Only the BLE path exists for bytes: when the bridge is not in state 3 the bytes are dropped
     * without an error.
     */
    @Override
    public void sendBytes(byte[] bytes) throws ChannelException {

        AppContext appCtx = (AppContext) AppContext.getControllerProvider().getController();

        // State 3 routes messages over the BLE bridge.
        if (appCtx.getBleManager() != null && appCtx.getBleManager().getConnectionState() == 3) {
            try {
                this.bridgeWriter.writeBytes(bytes);
            } catch (UnsupportedOperationException e) {
                // UnsupportedOperationException from the bridge is reported with the localized
                // text for the current language.
                throw new ChannelException(appCtx.getStrings().getStringForCulture("err_bridge_service_not_available", appCtx.getCurrentLanguage()), Channel.BLE);
            } catch (Exception e) {
                // Any other failure keeps its own message, which may be null.
                throw new ChannelException(e.getMessage(), Channel.BLE);
            }
        }
    }

    @Override
    public void send(char[] chars) throws ChannelException, NoNumberException {

        AppContext appCtx = (AppContext)AppContext.getControllerProvider().getController();

        if (appCtx.getBleManager() != null && appCtx.getBleManager().getConnectionState() == 3) {
            try {
                this.bridgeWriter.writeChars(chars);
            } catch (UnsupportedOperationException e) {
                throw new ChannelException(appCtx.getStrings().getStringForCulture("err_bridge_service_not_available", appCtx.getCurrentLanguage()), Channel.BLE);
            } catch (Exception e) {
                throw new ChannelException(e.getMessage(), Channel.BLE);
            }
        } else {
            // The hub identifier serves as the SMS destination number.
            String hub_number = appCtx.getHubIdentifier();
            if (hub_number == null) {
                throw new NoNumberException(appCtx.getStrings().getStringForCulture("err_sms_number_missing", appCtx.getCurrentLanguage()));
            }
            // A null tag makes SmsComposer use the untagged text and the not-found text for any
            // #TAG# placeholder.
            this.smsComposer.composeSms(this.activity, chars, null, hub_number);
        }
    }

    @Override
    public void sendTo(char[] chars, String tag) throws ChannelException, NoNumberException {

        AppContext appCtx = (AppContext)AppContext.getControllerProvider().getController();

        if (appCtx.getBleManager() != null && appCtx.getBleManager().getConnectionState() == 3) {
            // Tagged sends have no BLE path; this unchecked exception is not wrapped in
            // ChannelException.
            throw new UnsupportedOperationException();
        } else {
            String hub_number = appCtx.getHubIdentifier();
            if (hub_number == null) {
                throw new NoNumberException(appCtx.getStrings().getStringForCulture("err_sms_number_missing", appCtx.getCurrentLanguage()));
            }
            // The tag is substituted into the message text and also selects the shorter lookup key
            // for 7003 codes.
            this.smsComposer.composeSms(this.activity, chars, tag, hub_number);
        }
    }
}
