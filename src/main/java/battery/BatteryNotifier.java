/*
 * Posts battery notifications on Android: createChannel registers the channel the builder later
 * names, and showNotification fills the #CURR# and #TS# placeholders of a body text. It then
 * builds a notification that opens BatteryMainActivity when tapped and posts it under a fresh id
 * from nextNotificationId. On Android 8 and newer, where a channel is required, createChannel has
 * to run before showNotification.
 */
package battery;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.view.batt.BatteryMainActivity;

import app.core.LocalizedStringParser;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class BatteryNotifier {

    private final Context context;
    /**
     * Next id to post under; starts at 1 and rises by one per notification.
     */
    private int notificationId;
    private final LocalizedStringParser strings;

    public BatteryNotifier(Context context, LocalizedStringParser strings) {
        this.context = context;
        this.notificationId = 1;
        this.strings = strings;
    }

    public void createChannel() {

        // If device runs Android 8 or newer, it needs a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = this.context.getString(R.string.batt_notification_channel_name);
            String description = this.context.getString(R.string.batt_notification_channel_desc);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id must match the one given to the builder in showNotification.
            NotificationChannel channel = new NotificationChannel("BATT_SOC_NOT_CHANNEL_ID", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setDescription(description);
            NotificationManager notificationManager = this.context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public int nextNotificationId() {
        // Post-increment returns the current id, then advances it.
        return notificationId++;
    }

    public void showNotification(String currentSoc, String previousSoc, String body) {

        // Create an intent for the activity that the user goes to once the notification is tapped
        Intent intent = new Intent(this.context, BatteryMainActivity.class);
        // Opens the activity as the only one in a new task; CLEAR_TASK takes effect only together
        // with NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // E.g. "Battery at #CURR#, below #TS#" with 15% and 20% becomes "Battery at 15%, below
        // 20%".
        String finalBody = body.replace("#CURR#", currentSoc);
        finalBody = finalBody.replace("#TS#", previousSoc);

        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "BATT_SOC_NOT_CHANNEL_ID")
                .setSmallIcon(R.drawable.notification_ico)
                .setContentTitle(this.strings.getString("lbl_appname"))
                .setContentText(finalBody)
                .setPriority(0)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // Show notification on the device
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
        // A new id per call keeps earlier notifications on screen instead of replacing them.
        notificationManager.notify(nextNotificationId(), builder.build());
    }
}
