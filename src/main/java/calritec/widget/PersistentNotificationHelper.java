/*
 * Builds and refreshes the ongoing notification that goes with the widget service. It keeps the
 * current State and the SysAP name. Each setter rebuilds and reposts the notification only when
 * its value actually changes, and every post uses the same id, so the existing notification is
 * replaced. On API 26 and later the builder targets a channel id, so createNotificationChannel has
 * to run before posting. Below API 26, updateNotification does nothing and makeNotification adds
 * no action button.
 */
package calritec.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import calritec.R;

/**
 * This class manages the persistent notification for the Appwidget Background Service
 */
class PersistentNotificationHelper {

    private final Context mContext;

    /**
     * ERROR has no case in makeNotification and falls to the default branch, so it shows the same
     * text and stop button as NOT_CONNECTED.
     */
    enum State {
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED,
        ERROR
    };

    /**
     * Starts empty, so the first setSysAPName call with a non-empty name counts as a change and
     * triggers an update.
     */
    private String mSysAPName = "";
    private State mState = State.NOT_CONNECTED;

    private final static String NOTIFICATION_CHANNEL_ID_LOW_IMPORTANCE = "f@h_widget_low";
    /**
     * Every notify call reuses this id, so updates replace the posted notification instead of
     * adding new ones.
     */
    static final int FOREGROUND_SERVICE_NOTIFICATION_ID = 40001;

    PersistentNotificationHelper(Context context) {
        mContext = context;
    }

    /**
     * update the sysap name, update notification if necessary
     *
     * @param sysApName the new sysap name
     */
    void setSysAPName(String sysApName) {
        if (mSysAPName.equals(sysApName)) {
            // no change
            return;
        }
        mSysAPName = sysApName;
        updateNotification();
    }

    /**
     * Creates a notification for the service
     *
     * @return the persistent notification instance
     */
    Notification makeNotification() {
        String text;
        String buttonText;
        // NOT_CONNECTED and the default case show a stop button. CONNECTING and CONNECTED show a
        // disconnect button and insert mSysAPName into the text through the format parameter.
        switch (mState) {
            case NOT_CONNECTED:
                text = mContext.getString(R.string.appwidget_foreground_notification_text_not_connected);
                buttonText = mContext.getString(R.string.appwidget_foreground_notification_button_stop);
                break;
            case CONNECTED:
                text = String.format(mContext.getString(R.string.appwidget_foreground_notification_text_connected_param), mSysAPName);
                buttonText = mContext.getString(R.string.appwidget_foreground_notification_button_disconnect);
                break;
            case CONNECTING:
                text = String.format(mContext.getString(R.string.appwidget_foreground_notification_text_connecting_param), mSysAPName);
                buttonText = mContext.getString(R.string.appwidget_foreground_notification_button_disconnect);
                break;
            default:
                text = mContext.getString(R.string.appwidget_foreground_notification_text_not_connected);
                buttonText = mContext.getString(R.string.appwidget_foreground_notification_button_stop);
                break;
        }

        // Defaults 0 and a null sound keep it silent, ongoing keeps it from being swiped away, and
        // local-only keeps it off bridged devices.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID_LOW_IMPORTANCE)
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setDefaults(0)
                .setSound(null)
                .setOngoing(true)
                .setLocalOnly(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false);
        // The button exists only on API 26 and later and sends INTENT_ACTION_DISCONNECT to the
        // service. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // rebuilds and refreshes its intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(mContext, FHAppWidgetService.class);
            intent.setAction(FHAppWidgetService.INTENT_ACTION_DISCONNECT);
            PendingIntent disconnectPendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.addAction(0, buttonText, disconnectPendingIntent);
        }
        return notificationBuilder.build();
    }

    void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // no notification channels prior to Api level 26
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The channel is deleted and then created again, because createNotificationChannel
                // does not change the settings of an existing channel; this way name, description,
                // sound and lights always match the values set here.
                notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID_LOW_IMPORTANCE);
                String channelName = mContext.getString(R.string.appwidget_notification_channel_name);
                String channelDescription = mContext.getString(R.string.appwidget_notification_channel_description);
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_LOW_IMPORTANCE, channelName, NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(channelDescription);
                channel.setSound(null, null);
                channel.enableLights(false);
                channel.enableVibration(false);

                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    void setState(State state) {
        // An unchanged state returns early, so repeated calls do not repost the notification.
        if (mState.equals(state)) {
            // no change
            return;
        }
        mState = state;
        updateNotification();
    }

    void updateNotification() {
        // Below API 26 nothing is reposted, so state and name changes leave any shown notification
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // no notification channels prior to Api level 26
            return;
        }
        Notification notification = makeNotification();
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notification != null && notificationManager != null) {
            notificationManager.notify(FOREGROUND_SERVICE_NOTIFICATION_ID, notification);
        }
    }

}
