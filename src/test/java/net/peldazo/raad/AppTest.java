/*
 * Drives the whole app under Robolectric. Each test starts MainActivity with an openTab extra,
 * then calls plugin methods by name through the bridge, as the web layer does, or feeds pushes to
 * NotificationRenderer and the messaging service. It then checks the raad_push_prefs preferences,
 * posted notifications, started intents and the JavaScript the WebView evaluated. setup() leaves
 * the activity resumed, so NotificationRenderer.isAppInForeground starts true, and tests that need
 * a posted notification pause the controller first. Static state in BackgroundAlertsPlugin and
 * NotificationRenderer outlives a test, which is why start() resets the pending tab.
 */
package net.peldazo.raad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** The app's features, through MainActivity, the bridge's call path and the messaging service. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Application app;
    /**
     * Kept so tests can pause the activity or hand it a new intent after setup.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Granted before the activity starts, so the runtime permission check does not refuse
        // posting notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // pendingOpenTab is static, so a tab left by an earlier test would otherwise be returned
        // by consumePendingTab here.
        BackgroundAlertsPlugin.pendingOpenTab = "";
        // setup() runs create, start and resume. The openTab extra becomes the pending tab that
        // openTabIsKeptOnceAndSentAsWindowEvent reads back.
        controller = Robolectric.buildActivity(MainActivity.class,
            new Intent(app, MainActivity.class).putExtra("openTab", "alerts")).setup();
        activity = controller.get();
    }

    /**
     * Calls a plugin method by plugin and method name, with options parsed from JSON. It returns
     * the call, so a test reads result on success or errorMessage when the method rejects.
     */
    private PluginCall call(String plugin, String method, String options) throws Exception {
        PluginCall call = new PluginCall(new JSObject(options));
        activity.getBridge().callPluginMethod(plugin, method, call);
        // Runs work the plugin posted to the main looper, so a result resolved there is set before
        // the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    /**
     * The preferences the renderer and the BackgroundAlerts plugin share: settings, the FCM token
     * and the last push result.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("raad_push_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void startRegistersPluginsAndLoadsWebApp() {
        assertTrue(activity.getBridge().getPlugins().keySet().containsAll(
            List.of("BackgroundAlerts", "VpnCheck", "SystemBars", "DeviceIdentity")));
        assertEquals("file:///android_asset/public/index.html",
            shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void openTabIsKeptOnceAndSentAsWindowEvent() throws Exception {
        // The tab is handed over only once: the second call gets an empty string.
        assertEquals("alerts", call("BackgroundAlerts", "consumePendingTab", "{}").result.getString("tab"));
        assertEquals("", call("BackgroundAlerts", "consumePendingTab", "{}").result.getString("tab"));
        // A tab from a new intent goes to the page as a window event. The apostrophe is dropped,
        // so rep'orts arrives as reports.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("openTab", "rep'orts"));
        // The bridge puts the data in a CustomEvent's detail, so the script holds the quoted event
        // name and the JSON object.
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("\"raad:open-tab\"") && script.contains("{\"tab\":\"reports\"}"));
    }

    @Test
    public void foregroundFlagSuppressesPushes() {
        // True because setup() resumed the activity.
        assertTrue(NotificationRenderer.isAppInForeground);
        // A push while in the foreground is not posted, and the reason is kept as lastPushResult.
        NotificationRenderer.handlePushMessage(app, java.util.Map.of("kind", "license_expiry"));
        assertEquals("foreground_suppressed", prefs().getString("lastPushResult", ""));
        // Pausing clears the flag, which the tests that need a posted notification depend on.
        controller.pause();
        assertFalse(NotificationRenderer.isAppInForeground);
    }

    @Test
    public void configureStoresOnlyGivenOptionsAndCreatesChannels() throws Exception {
        // Only enabled, types and quietStart are sent. Keys left out must not be written with
        // defaults, as the next assertions check.
        call("BackgroundAlerts", "configure", "{\"enabled\":true,\"types\":\"3,12\",\"quietStart\":60}");
        assertTrue(prefs().getBoolean("enabled", false));
        assertEquals("3,12", prefs().getString("types", null));
        assertEquals(60, prefs().getInt("quietStart", 0));
        assertFalse(prefs().contains("quietEnd") || prefs().contains("soundMode"));
        // configure also creates the notification channels, five in all.
        assertEquals(5, app.getSystemService(NotificationManager.class).getNotificationChannels().size());
    }

    @Test
    public void getFcmTokenResolvesAndStoresToken() throws Exception {
        // Resolves through the main looper, which call() idles. The same token must then be stored
        // under fcmToken.
        String token = call("BackgroundAlerts", "getFcmToken", "{}").result.getString("token");
        assertFalse(token.isEmpty());
        assertEquals(token, prefs().getString("fcmToken", null));
    }

    @Test
    public void newTokenIsStoredAndSentToListeners() {
        List<JSObject> events = new ArrayList<>();
        // Receives the fcmToken events the plugin sends to the web layer.
        activity.getBridge().getPlugin("BackgroundAlerts").addListener("fcmToken", events::add);
        // The service is created by Robolectric and given a token directly, as on a token refresh.
        // It must both store the token and notify listeners.
        Robolectric.buildService(RaadFirebaseMessagingService.class).create().get().onNewToken("tok-1");
        assertEquals("tok-1", prefs().getString("fcmToken", null));
        assertEquals("tok-1", events.get(0).getString("token"));
    }

    @Test
    public void getStatusReportsStoredState() throws Exception {
        // With nothing stored, enabled and hasToken are false and lastPushAt is 0.
        JSObject empty = call("BackgroundAlerts", "getStatus", "{}").result;
        assertFalse(empty.getBoolean("enabled") || empty.getBoolean("hasToken"));
        assertEquals(0L, empty.getLong("lastPushAt"));
        prefs().edit().putBoolean("enabled", true).putString("fcmToken", "t").commit();
        // Paused so the push below is posted rather than suppressed for the foreground, giving
        // notified and a nonzero lastPushAt.
        controller.pause();
        NotificationRenderer.handlePushMessage(app, java.util.Map.of("kind", "alarm"));
        JSObject status = call("BackgroundAlerts", "getStatus", "{}").result;
        assertTrue(status.getBoolean("enabled") && status.getBoolean("hasToken"));
        assertTrue(status.getLong("lastPushAt") > 0);
        assertEquals("notified", status.getString("lastPushResult"));
    }

    @Test
    public void sendTestNotificationPostsSample() throws Exception {
        // Resolves with sent true and posts a real notification, which the shadow manager then
        // holds.
        assertTrue(call("BackgroundAlerts", "sendTestNotification", "{}").result.getBoolean("sent"));
        assertFalse(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void openNotificationSettingsStartsSettingsScreen() throws Exception {
        assertNotNull(call("BackgroundAlerts", "openNotificationSettings", "{}").result);
        // Robolectric records the settings screen started with startActivity instead of launching
        // it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals("net.peldazo.raad", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void pushMessageKeepsOwnDataAndIsRendered() {
        // Paused so the push is not suppressed while in the foreground.
        controller.pause();
        prefs().edit().putBoolean("enabled", true).commit();
        Bundle bundle = new Bundle();
        bundle.putString("kind", "alarm");
        bundle.putString("id", "7");
        bundle.putString("name", "Invoice 5");
        // from, google.message_id and the int count are bundle entries that must not end up in the
        // message data.
        bundle.putString("from", "sender");
        bundle.putString("google.message_id", "m1");
        bundle.putInt("count", 3);
        RemoteMessage message = new RemoteMessage(bundle);
        Robolectric.buildService(RaadFirebaseMessagingService.class).create().get().onMessageReceived(message);
        // Only the three string entries the app sent remain in data.
        assertEquals(java.util.Map.of("kind", "alarm", "id", "7", "name", "Invoice 5"), message.data);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Alert id 7 is posted as notification 2007, and the digit in the name is shown as a
        // Persian digit.
        assertEquals("Invoice ۵", shadowOf(manager).getNotification(2007).extras.getString("android.text"));
    }

    @Test
    public void deviceIdIsHashedAndRejectedWhenUnavailable() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        // Expected id: SHA-256 of raad-android: followed by the ANDROID_ID, in URL-safe Base64
        // without padding or line breaks.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("raad-android:abc123".getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE),
            call("DeviceIdentity", "getId", "{}").result.getString("id"));
        // This ANDROID_ID value is refused: the call rejects with the message below instead of
        // returning a hash.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("Device identity is unavailable", call("DeviceIdentity", "getId", "{}").errorMessage);
    }

    @Test
    public void setBackgroundColorColoursViewsAndRejectsOtherInput() throws Exception {
        assertNotNull(call("SystemBars", "setBackgroundColor", "{\"color\":\"#112233\"}").result);
        // #112233 carries no alpha and becomes opaque 0xFF112233, set on both the content view and
        // the decor view.
        assertEquals(0xFF112233, ((ColorDrawable) activity.findViewById(android.R.id.content).getBackground()).getColor());
        assertEquals(0xFF112233, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        // A colour name is not accepted and rejects the call with this message.
        assertEquals("Invalid system bar color", call("SystemBars", "setBackgroundColor", "{\"color\":\"red\"}").errorMessage);
        // Without a color option the call gets no result.
        assertNull(call("SystemBars", "setBackgroundColor", "{}").result);
    }

    @Test
    public void vpnIsDetectedOnActiveOrAnyNetwork() throws Exception {
        // No network has a VPN transport by default.
        assertFalse(call("VpnCheck", "isVpnActive", "{}").result.getBoolean("active"));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Gives the active network a VPN transport, after which isVpnActive reports true.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertTrue(call("VpnCheck", "isVpnActive", "{}").result.getBoolean("active"));
    }
}
