/*
 * Hosts the web app, registers the four native plugins before the bridge starts, and turns an
 * "openTab" intent extra into either a stored pending tab or a live window event. The pause and
 * resume hooks keep NotificationRenderer.isAppInForeground in step with whether the activity is
 * visible.
 */
package net.peldazo.raad;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private void captureLaunchTab(Intent intent) {
        if (intent == null) return;
        String tab = intent.getStringExtra("openTab");
        if (tab == null || tab.isEmpty()) return;
        // Stored before the bridge check, so a tab is kept for consumePendingTab even when no
        // event can be fired yet.
        BackgroundAlertsPlugin.pendingOpenTab = tab;
        if (getBridge() == null) return;
        // Single quotes are stripped first, so "a'b" becomes "ab" before quoting.
        String safe = tab.replace("'", "");
        // The value is inserted into script code, so it is JSON-escaped.
        getBridge().triggerWindowJSEvent("raad:open-tab", "{\"tab\":" + JSONObject.quote(safe) + "}");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BackgroundAlertsPlugin.class);
        registerPlugin(VpnCheckPlugin.class);
        registerPlugin(SystemBarsPlugin.class);
        registerPlugin(DeviceIdentityPlugin.class);
        // Runs before super.onCreate, so if the bridge is not built yet only pendingOpenTab
        // carries the tab.
        captureLaunchTab(getIntent());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        captureLaunchTab(intent);
    }

    @Override
    public void onPause() {
        // The flag is cleared before the base pause and set only after the base resume, so it
        // reads true only between those two points.
        NotificationRenderer.isAppInForeground = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationRenderer.isAppInForeground = true;
    }
}
