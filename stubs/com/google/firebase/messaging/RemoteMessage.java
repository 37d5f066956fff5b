// Stand-in for Firebase Cloud Messaging's message: the data are the intent's string extras;
// "from" and "gcm.notification.body" are the sender and the notification's body.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String KEY_FROM = "from";
    private static final String KEY_BODY = "gcm.notification.body";

    private final Map<String, String> mData = new HashMap<>();
    private final String mFrom;
    private final Notification mNotification;

    public RemoteMessage(Bundle extras) {
        Bundle b = extras != null ? extras : new Bundle();
        for (String key : b.keySet()) {
            Object value = b.get(key);
            // Keys beginning with "google." and the keys "message_type" and "collapse_key" stay in
            // the data here, though Firebase leaves them out as well.
            if (value instanceof String && !key.equals(KEY_FROM) && !key.startsWith("gcm.")) {
                mData.put(key, (String) value);
            }
        }
        mFrom = b.getString(KEY_FROM);
        mNotification = b.containsKey(KEY_BODY) ? new Notification(b.getString(KEY_BODY)) : null;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public String getFrom() {
        return mFrom;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
