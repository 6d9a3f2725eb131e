/*
 * Bridges the web layer to Android push handling: configure writes notification settings into the
 * shared preferences file named by NotificationRenderer.PREFS, getFcmToken and onFcmTokenRefreshed
 * deliver the FCM token, and getStatus reads back the stored state. A static activeInstance, set
 * in load and cleared in handleOnDestroy, lets the static token callback reach the loaded plugin.
 * The static pendingOpenTab is written by MainActivity when a launch intent names a tab, and
 * consumePendingTab hands it to the web layer once and resets it.
 */
package net.peldazo.raad;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/** Native bridge for Android push configuration and FCM token retrieval. */
@CapacitorPlugin(name = "BackgroundAlerts")
public class BackgroundAlertsPlugin extends Plugin {
    /**
     * Volatile because it is written on load and destroy but read from the messaging service's
     * token callback, which may run on another thread.
     */
    private static volatile BackgroundAlertsPlugin activeInstance;
    static volatile String pendingOpenTab = "";

    @Override
    public void load() {
        super.load();
        activeInstance = this;
        NotificationRenderer.ensureChannels(
            (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)
        );
    }

    @Override
    public void handleOnDestroy() {
        // Cleared only if it still points at this object, so destroying an older instance cannot
        // erase a newer one.
        if (activeInstance == this) activeInstance = null;
        super.handleOnDestroy();
    }

    @PluginMethod
    public void configure(PluginCall call) {
        Context ctx = getContext();
        SharedPreferences.Editor editor = ctx
            .getSharedPreferences(NotificationRenderer.PREFS, Context.MODE_PRIVATE)
            .edit();
        // Each setting is written only when the call carries that option, so a partial call keeps
        // every other stored value; Boolean.TRUE.equals turns a null result into false.
        if (call.hasOption("enabled"))
            editor.putBoolean("enabled", Boolean.TRUE.equals(call.getBoolean("enabled", false)));
        if (call.hasOption("reportsEnabled"))
            editor.putBoolean("reportsEnabled", Boolean.TRUE.equals(call.getBoolean("reportsEnabled", true)));
        if (call.hasOption("deviceStatusEnabled"))
            editor.putBoolean("deviceStatusEnabled", Boolean.TRUE.equals(call.getBoolean("deviceStatusEnabled", true)));
        if (call.hasOption("dailySummaryEnabled"))
            editor.putBoolean("dailySummaryEnabled", Boolean.TRUE.equals(call.getBoolean("dailySummaryEnabled", true)));
        if (call.hasOption("types"))
            editor.putString("types", call.getString("types", ""));
        if (call.hasOption("mutedCompanies"))
            editor.putString("mutedCompanies", call.getString("mutedCompanies", ""));
        if (call.hasOption("detailLevel"))
            editor.putString("detailLevel", call.getString("detailLevel", "full"));
        if (call.hasOption("grouping"))
            editor.putString("grouping", call.getString("grouping", "grouped"));
        if (call.hasOption("soundMode"))
            editor.putString("soundMode", call.getString("soundMode", "sound"));
        if (call.hasOption("quietEnabled"))
            editor.putBoolean("quietEnabled", Boolean.TRUE.equals(call.getBoolean("quietEnabled", false)));
        // Fallbacks are 23 * 60 = 1380 for the start and 7 * 60 = 420 for the end.
        if (call.hasOption("quietStart"))
            editor.putInt("quietStart", call.getInt("quietStart", 23 * 60));
        if (call.hasOption("quietEnd"))
            editor.putInt("quietEnd", call.getInt("quietEnd", 7 * 60));
        if (call.hasOption("quietBehavior"))
            editor.putString("quietBehavior", call.getString("quietBehavior", "silent"));
        editor.apply();
        // Channels are re-ensured after every configure call, not only on load.
        NotificationRenderer.ensureChannels((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        call.resolve();
    }


    @PluginMethod
    public void getFcmToken(PluginCall call) {
        try {
            // The call is resolved later from the completion listener, not before this method
            // returns.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> handleFcmTokenResult(call, task));
        } catch (Exception e) {
            Log.w(NotificationRenderer.TAG, "FCM unavailable: " + e.getMessage());
            JSObject ret = new JSObject();
            ret.put("token", "");
            call.resolve(ret);
        }
    }

    private void handleFcmTokenResult(PluginCall call, Task<String> task) {
        JSObject ret = new JSObject();
        // A failed task, a null result and an empty string are all reported the same way, as token
        // "".
        if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()) {
            String token = task.getResult();
            // The token is cached in preferences so getStatus can report hasToken without asking
            // FCM again.
            getContext()
                .getSharedPreferences(NotificationRenderer.PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(NotificationRenderer.KEY_FCM_TOKEN, token)
                .apply();
            ret.put("token", token);
        } else {
            Log.w(NotificationRenderer.TAG, "Failed to fetch FCM token", task.getException());
            ret.put("token", "");
        }
        call.resolve(ret);
    }

    // Called from RaadFirebaseMessagingService.onNewToken().
    public static void onFcmTokenRefreshed(String token) {
        BackgroundAlertsPlugin instance = activeInstance;
        // With no loaded plugin, or an empty token, the refresh event is dropped; the token is
        // still in preferences because the service stores it first.
        if (instance != null && token != null && !token.isEmpty()) {
            JSObject data = new JSObject();
            data.put("token", token);
            instance.notifyListeners("fcmToken", data);
        }
    }

    @PluginMethod
    public void consumePendingTab(PluginCall call) {
        // Read-then-clear gives each tab to one consumer; a second call returns "" until a new
        // intent arrives.
        String tab = pendingOpenTab;
        pendingOpenTab = "";
        JSObject ret = new JSObject();
        ret.put("tab", tab == null ? "" : tab);
        call.resolve(ret);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(NotificationRenderer.PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(NotificationRenderer.KEY_FCM_TOKEN, "");
        JSObject ret = new JSObject();
        // Keys never written yet report enabled false, lastPushAt 0 and lastPushResult "".
        ret.put("enabled", prefs.getBoolean("enabled", false));
        ret.put("hasToken", token != null && !token.isEmpty());
        ret.put("lastPushAt", prefs.getLong("lastPushAt", 0));
        ret.put("lastPushResult", prefs.getString("lastPushResult", ""));
        call.resolve(ret);
    }

    @PluginMethod
    public void sendTestNotification(PluginCall call) {
        boolean sent = NotificationRenderer.sendTestNotification(getContext());
        JSObject ret = new JSObject();
        ret.put("sent", sent);
        call.resolve(ret);
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Context ctx = getContext();
        try {
            Intent intent;
            // API 26 and later open the app's own notification page; older versions fall back to
            // the general app details screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + ctx.getPackageName()));
            }
            // NEW_TASK is added because the activity is started from the plugin's context rather
            // than from an Activity call.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            // Ignored; the call is still resolved below.
        }
        call.resolve();
    }
}
