/*
 * Receives FCM messages and token refreshes. An incoming message's data is built once from its raw
 * bundle when absent, keeping only string values whose keys are not transport keys, and a
 * non-empty map is passed to NotificationRenderer.handlePushMessage. A new token is saved to
 * preferences before the plugin is told, so it survives even when no plugin instance is loaded.
 */
package net.peldazo.raad;

import android.content.Context;
import android.os.BaseBundle;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class RaadFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Builds the data map once from the bundle, leaving out the transport's own keys.
        if (message.data == null) {
            BaseBundle bundle = message.bundle;
            ArrayMap<String, String> data = new ArrayMap<>(0);
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Non-string values are dropped, as are keys starting "google." or "gcm." and the
                // keys from, message_type and collapse_key; a bundle of only those yields an empty
                // map.
                if (value instanceof String
                    && !key.startsWith("google.")
                    && !key.startsWith("gcm.")
                    && !key.equals("from")
                    && !key.equals("message_type")
                    && !key.equals("collapse_key"))
                {
                    data.put(key, (String) value);
                }
            }
            // Stored back on the message so any later read reuses this map instead of rebuilding
            // it.
            message.data = data;
        }

        ArrayMap<String, String> data = message.data;
        // A message with no usable data produces no notification.
        if (data.isEmpty()) return;
        NotificationRenderer.handlePushMessage(getApplicationContext(), data);
    }

    @Override
    public void onNewToken(String token) {
        Log.i(NotificationRenderer.TAG, "FCM token refreshed");
        getApplicationContext()
            .getSharedPreferences(NotificationRenderer.PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(NotificationRenderer.KEY_FCM_TOKEN, token)
            .apply();
        BackgroundAlertsPlugin.onFcmTokenRefreshed(token);
    }
}
