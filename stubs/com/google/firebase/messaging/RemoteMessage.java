// Stand-in for Firebase Messaging's RemoteMessage: the message's Bundle (b) and the data map (c)
// that the receiving service fills.
package com.google.firebase.messaging;

import android.os.Bundle;

import p.f_2;

public class RemoteMessage {
    public Bundle b;
    public f_2 c;

    public RemoteMessage(Bundle bundle) {
        this.b = bundle;
    }
}
