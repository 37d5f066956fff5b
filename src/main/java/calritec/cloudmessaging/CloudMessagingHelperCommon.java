/*
 * Turns incoming push messages into system notifications and tracks whether the current push token
 * still has to be handed to the app. showNotification builds a launch intent, makes sure the
 * channel exists, and on API 24+ posts a summary for the message's group. It then posts the
 * message itself under a fresh id from nextNotificationId. Notification ids and a token dirty flag
 * are kept in one private preferences file: onNewPushToken sets the flag, checkForDirtyInstanceID
 * queries the token while it is set, and resetPushTokenIsDirtyFlag clears it.
 */
package calritec.cloudmessaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import calritec.MainActivity;
import calritec.MyLog;
import calritec.R;

public class CloudMessagingHelperCommon {

    // key of the last used notification id; every notification gets a new id so that
    // multiple notifications stay visible.
    private static final String LAST_NOTIFICATION_ID_PREFERENCES_KEY = "last_gcm_notification_id";
    /**
     * Boolean flag where true means the latest token has not yet been confirmed as delivered; an
     * absent key is read as true.
     */
    private static final String PUSH_TOKEN_DIRTY_PREFERENCES_KEY = "fcm_token_dirty";
    private static final String PUSH_CONFIG_FILE = "fh_gcm_service";
    private static final String NOTIFICATION_CHANNEL_ID = "f@h_sysap_notifications";


    /**
     * The messaging service only calls this with a non-null message, while the uuid and type may
     * be null. Returns silently when no notification manager is available.
     */
    static void showNotification(String message, String messageSysApUuid, String messageType, Context context) {

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        Intent intent = new Intent(context, MainActivity.class);

        // if the push notification is "a message was recorded in sysap <uuid>", then we use the
        // sysap uuid in the intent's data uri field to tell the app that we want to open that
        // sysap as our target after opening the app.
        if (messageType != null && messageType.equals("message")) {
            // Only for type "message" with a non-empty uuid. For example, uuid abc becomes a
            // sysap-uuid scheme uri with path abc and the action open-sysap; otherwise the intent
            // just opens MainActivity.
            if (messageSysApUuid != null && !messageSysApUuid.isEmpty()) {
                Uri.Builder uriBuilder = new Uri.Builder();
                intent.setAction("open-sysap");
                intent.setData(uriBuilder.scheme("sysap-uuid").path(messageSysApUuid).build());
            }
        }
        // Request code 0 with FLAG_UPDATE_CURRENT: intents equal in action and data share one
        // PendingIntent, which gets updated, while intents carrying another uuid get their own.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String notificationTitle = context.getString(R.string.app_name);

        // Notifications are grouped per uuid, so messages from different sysaps stack separately.
        // A null uuid keeps the base group, while an empty uuid appends only the suffix.
        String notificationGroup = "free@home";
        if (messageSysApUuid != null) {
            notificationGroup += "_sysapuuid_" + messageSysApUuid;
        }

        // Must run before notify on Android 8+, where a notification posted to a channel that does
        // not exist is not shown.
        initNotificationChannel(context);

        // for android 7 we create a silent "group summary", so that notifications with the
        // same group are stacked into that group.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            NotificationCompat.Builder groupBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            groupBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
            groupBuilder.setSmallIcon(R.mipmap.ic_launcher);
            groupBuilder.setAutoCancel(true);
            groupBuilder.setContentTitle(notificationTitle);
            groupBuilder.setGroupSummary(true);
            groupBuilder.setGroup(notificationGroup);
            groupBuilder.setContentIntent(pendingIntent);
            // A per-group tag plus the fixed id 0 gives one summary per group, so posting again
            // replaces it instead of adding another.
            notificationManager.notify("fhgcm_group-" + notificationGroup, 0, groupBuilder.build());
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

        builder.setAutoCancel(true);
        // DEFAULT_ALL sets every default (sound, vibration, lights) for this message, while the
        // summary stays silent through GROUP_ALERT_CHILDREN.
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setContentTitle(notificationTitle);
        builder.setContentText(message);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setTicker(message);
        builder.setGroup(notificationGroup);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setContentIntent(pendingIntent);

        notificationManager.notify("fhgcm", nextNotificationId(context), builder.build());
    }

    /**
     * Reads the last id (0 if none), increments it and stores it with apply, which writes
     * asynchronously. Ids 40000 to 49999 are skipped: a stored 39999 yields 40000, which jumps to
     * 50000, and the next call returns 50001.
     */
    private static int nextNotificationId(Context context) {
        SharedPreferences prefs = getSharedPreferencesForPush(context);
        int id = prefs.getInt(LAST_NOTIFICATION_ID_PREFERENCES_KEY, 0);
        id ++;
        if (id >= 40000 && id <= 49999) {
            id = 50000;
        }
        prefs.edit().putInt(LAST_NOTIFICATION_ID_PREFERENCES_KEY, id).apply();
        return id;
    }


    /**
     * Marks the token dirty before handing it on. If no activity receives it, the flag stays set
     * and checkForDirtyInstanceID retries later.
     */
    static void onNewPushToken(Context context, String token) {
        SharedPreferences pushPrefs = getSharedPreferencesForPush(context);
        pushPrefs.edit().putBoolean(PUSH_TOKEN_DIRTY_PREFERENCES_KEY, true).apply();

        sendTokenToApp(token);
    }

    interface UpdatedPushTokenInterface {
        public void sendUpdatedPushToken(String token);
    }

    /**
     * Does nothing once the flag is false; otherwise it starts an asynchronous token query whose
     * result goes through sendTokenToApp. The flag is not cleared here.
     */
    public static void checkForDirtyInstanceID(Context context) {

        SharedPreferences pushPrefs = getSharedPreferencesForPush(context);
        boolean isDirty = pushPrefs.getBoolean(PUSH_TOKEN_DIRTY_PREFERENCES_KEY, true);
        if (! isDirty) {
            // no need to re-get the instance id
            return;
        }

        MyLog.d("Push token is dirty (not yet written to libfreeathome), querying token and writing to libfreeathome.");

        CloudMessagingService.queryDirtyPushTokenAsync(context, new UpdatedPushTokenInterface() {
            @Override
            public void sendUpdatedPushToken(String token) {
                sendTokenToApp(token);
            }
        });
    }

    public static void resetPushTokenIsDirtyFlag(Context context) {
        SharedPreferences pushPrefs = getSharedPreferencesForPush(context);
        pushPrefs.edit().putBoolean(PUSH_TOKEN_DIRTY_PREFERENCES_KEY, false).apply();
    }

    /**
     * Drops the token when no MainActivity instance exists, leaving the dirty flag as it was; a
     * null token clears the flag instead of being forwarded.
     */
    private static void sendTokenToApp(String token) {
        MainActivity main = MainActivity.getInstance();
        if (main != null) {
            if (token == null) {
                // no token available: just remove the dirty flag.
                resetPushTokenIsDirtyFlag(main);
                return;
            }

            main.notifyUpdatedPushToken(token);
        }
    }

    private static SharedPreferences getSharedPreferencesForPush(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PUSH_CONFIG_FILE,
                Context.MODE_PRIVATE);
        return prefs;
    }


    /**
     * Notification channel stuff for android 8+
     */
    public static void initNotificationChannel(Context context) {
        // Called on every showNotification; creating a channel whose id already exists does not
        // add a second channel.
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return; // no notification channels before android 8
        }

        String channelName = context.getString(R.string.app_notification_channel_name);
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.app_notification_channel_name));
        notificationManager.createNotificationChannel(channel);
    }


}
