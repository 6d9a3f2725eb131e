// Stand-in for Firebase Messaging's RemoteMessage: the message's Bundle and the data map that the
// receiving service fills.
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.collection.ArrayMap;

public class RemoteMessage {
    public Bundle bundle;
    /**
     * Null until assigned, unlike Firebase, whose getData() builds it from the bundle.
     */
    public ArrayMap<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
