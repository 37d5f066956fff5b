/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging and forwards them to
 * CloudMessagingHelperCommon. onMessageReceived pulls the text, uuid and type from the data map
 * and shows a notification, and onNewToken marks the token dirty. queryDirtyPushTokenAsync fetches
 * the current token from FirebaseInstanceId and returns it through a callback.
 */
package calritec.cloudmessaging;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import calritec.MyLog;

import java.util.Map;

public class CloudMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        MyLog.d("CloudMessagingService.onMessageReceived()");

        // Messages without data are ignored entirely, even if they carry a notification body.
        if (remoteMessage == null || remoteMessage.getData() == null || remoteMessage.getData().isEmpty()) {
            MyLog.d("Have null or empty message/message data, not doing anything.");
            return;
        }
        MyLog.d("CloudMessagingService.onMessageReceived(), remoteMessage: " + remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        String message = data.get("message");
        String messageSysApUuid = data.get("sysap-uuid");
        String messageType = data.get("type");

        // we check the notification for a body if there was no 'message' tag from the push data.
        if (null == message && null != remoteMessage.getNotification()) {
            message = remoteMessage.getNotification().getBody();
        }

        // An absent or empty sysap-uuid falls back to the uuid key, so data {uuid: abc} gives abc.
        if (messageSysApUuid == null || messageSysApUuid.isEmpty()) {
            messageSysApUuid = data.get("uuid");
        }

        MyLog.d("CloudMessagingService.onMessageReceived: from=" + remoteMessage.getFrom() + ", data=" + data + ", sysap-uuid=" + messageSysApUuid + ", type=" + messageType);

        // When neither source supplies text, nothing is shown.
        if (message != null) {
            CloudMessagingHelperCommon.showNotification(message, messageSysApUuid, messageType, this);
        }

    }

    @Override
    public void onNewToken(String token) {
        MyLog.i("Have new firebase token");

        CloudMessagingHelperCommon.onNewPushToken(this, token);
    }



    /**
     * Returns at once, and the callback runs later on completion, but only with a successful
     * non-null result. On failure the dirty flag stays set for the next check.
     */
    static void queryDirtyPushTokenAsync(Context context, final CloudMessagingHelperCommon.UpdatedPushTokenInterface updatedPushTokenCallback) {

        // asynchronously query the instance id; on success the token is handed to the callback.

        MyLog.d("Firebase instanceid token is dirty (not yet written to libfreeathome), querying instanceid and writing to libfreeathome.");

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {


                if (!task.isSuccessful() || null == task.getResult()) {
                    MyLog.e("Failed to retrieve firebase instanceid");
                    return;
                }

                String token = task.getResult().getToken();

                updatedPushTokenCallback.sendUpdatedPushToken(token);
            }
        });
    }

    public static void initializeStartup(Context context) {
    }

}
