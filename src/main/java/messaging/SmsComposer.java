/*
 * Turns an encoded char message into localized SMS text and opens an SMS app addressed to the hub.
 * buildMessage strips two chars from each end and removes every '!'. It then looks up the text
 * keyed "sms_" plus the code, appends the code in parentheses and fills any #TAG# placeholder.
 * composeSms throws ChannelException tagged SMS when no text results; otherwise it starts an
 * ACTION_SENDTO intent from the given activity.
 */
package messaging;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.core.LocalizedStringParser;
import app.AppContext;

class SmsComposer {

    private String buildMessage(LocalizedStringParser strings, char[] chars, String custom_tag_sn) {

        String resource = null;

        try {

            // Example: chars "<<40041!>>" (length 10) gives offset 2, count 6, "40041!", then
            // "40041"; input shorter than 4 chars or null throws here and leaves resource null.
            String ret_code = new String(chars, 2, chars.length - 4).replace("!", "");

            String sms_code = String.format("sms_%s", ret_code);
            // For 4004 codes the key is cut to 8 chars: "sms_40041" becomes "sms_4004", so every
            // suffix shares one text while the full code still appears in parentheses, giving
            // "text (40041)".
            if (ret_code.startsWith("4004")) {
                resource = String.format("%s (%s)", strings.getString(sms_code.substring(0, 8)), ret_code);
            } else if (ret_code.startsWith("7003")) {
                if (custom_tag_sn == null)
                    resource = String.format("%s (%s)", strings.getString(sms_code), ret_code);
                else
                    resource = String.format("%s (%s)", strings.getString(sms_code.substring(0, 8)), ret_code);
            } else
                resource = String.format("%s (%s)", strings.getString(sms_code), ret_code);
        } catch (Exception e) {
            // The message stays null and is reported as unknown by the caller.
        }

        // The placeholder gets the tag, or the localized not-found text when no tag was passed.
        if (resource != null && resource.contains("#TAG#")) {
            if (custom_tag_sn != null)
                resource = resource.replace("#TAG#", custom_tag_sn);
            else
                resource = resource.replace("#TAG#", strings.getString("err_custom_tag_not_found"));
        }
        return resource;
    }

    public void composeSms(Activity activity, char[] chars, String custom_tag_sn, String hub_ident) throws ChannelException {

        AppContext appCtx = (AppContext)AppContext.getControllerProvider().getController();
        LocalizedStringParser strings = appCtx.getHubController().getLocalizations();

        String resource = this.buildMessage(strings, chars, custom_tag_sn);

        // Null only when parsing or lookup threw above.
        if (resource == null) {
            throw new ChannelException(strings.getStringForCulture("err_sms_msg_unknown", appCtx.getCurrentLanguage()), MessageSenderImpl.Channel.SMS);
        }


        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        // The sms: URI carries the hub number, and the sms_body extra carries the composed text.
        sendIntent.setData(Uri.parse("sms:" + hub_ident));
        sendIntent.putExtra("sms_body", resource);
        sendIntent.putExtra("exit_on_sent", true);
        activity.startActivity(sendIntent);
    }
}
