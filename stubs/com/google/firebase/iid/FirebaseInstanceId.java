// Stand-in for Firebase's instance id: the token is generated once per process, as Firebase
// would hand out one token per installation; a token the messaging service delivers replaces it.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private volatile String mToken = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Firebase hands out the same token both ways: NEW_TOKEN makes it the current one. */
    public void setToken(String token) {
        mToken = token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
            @Override
            public String getToken() {
                return mToken;
            }
        });
    }
}
