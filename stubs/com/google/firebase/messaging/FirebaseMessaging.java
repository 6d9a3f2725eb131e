// Stand-in for Firebase Messaging's FirebaseMessaging: getToken() completes with this install's
// registration token, made once and kept, in place of the messaging server's registration.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        // Memory only: a new process gets a new token, while Firebase keeps it across restarts.
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return Task.forResult(token);
    }
}
