/*
 * Posts an ongoing notification that opens MainActivity, but only when the boolean
 * "search_on_notification" in the private "pref" file is true. The NotificationManager is fetched
 * lazily and cached for later calls. On Android O and above a channel is created before each post,
 * under the same id string the builder uses. Posting always uses id 89, the id SettingsFragment
 * cancels when the user turns the notification off.
 */
package fast.vappsstudio.browser;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import fast.download.privacy.internet.explorer.im.R;

public class NotificationHelper {

    /**
     * Held for the helper's lifetime; it supplies the preferences, the system service, the intent
     * target and the package name for the custom layout.
     */
    private Context context;
    private NotificationManager notificationManager;


    public NotificationHelper(Context context) {
        this.context = context;
    }

    //getting the notification manager
    private NotificationManager getNotificationManager() {
        // Looked up on first use only, then reused by every later call through this helper.
        if (notificationManager == null)
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager;
    }


    //showing the ongoing notification if it is enabled
    public void showNotification() {
        // This reads the "pref" file, where Settings stores the switch. If
        // "search_on_notification" is false or absent there, nothing is posted.
        SharedPreferences sp = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= sp.edit();
        boolean notifications = sp.getBoolean("search_on_notification", false);
        editor.apply();

        if (notifications) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This literal must stay equal to the one passed to the builder below, so the
                // notification is posted on the channel created here.
                String NOTIFICATION_CHANNEL_ID = "fast.vappsstudio.mtest.NotificationGenarator";
                String channelName = "browser channel";
                NotificationChannel notificationChannel;
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);

                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);

                // Creating a channel whose id already exists does not add a second one, so running
                // this on every show does not pile up channels.
                getNotificationManager().createNotificationChannel(notificationChannel);
            }

            //creating the intent
            Intent intent = new Intent(context, MainActivity.class);

            // If MainActivity is already in the task, activities above it are removed and the
            // existing instance gets the intent instead of a new one being started.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("resset","re");

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            NotificationCompat.Builder builder;

            builder = new NotificationCompat.Builder(context, "fast.vappsstudio.mtest.NotificationGenarator");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle("IM Browser");
            builder.setContentText("Fast and Secure browser");
            builder.setContentIntent(pendingIntent);
            // The priority only matters below O, where channels don't exist.
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            Notification notification = builder.build();

            // The assignment sets flags to exactly FLAG_NO_CLEAR, so the user's "clear all" does
            // not remove the notification.
            notification.flags = Notification.FLAG_NO_CLEAR;
            //inflating custom layout
            notification.contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);

            //send notification
            getNotificationManager().notify(89, notification);
        }
    }
}
