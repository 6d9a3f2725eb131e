// Stand-in for Capacitor's BridgeActivity: an Activity that builds the Bridge with its plugins,
// shows the WebView and loads the web app from assets/public.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONArray;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Has no onNewIntent override. Unlike Capacitor's BridgeActivity, which passes new intents to each
 * plugin's handleOnNewIntent, intents reach plugins here only if a subclass passes them on.
 */
public class BridgeActivity extends Activity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        Bridge created = new Bridge(this, webView);
        List<Class<?>> classes = new ArrayList<>(initialPlugins);
        try (InputStream in = getAssets().open("capacitor.plugins.json")) {
            JSONArray entries = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                classes.add(Class.forName(entries.getJSONObject(i).getString("classpath")));
            }
        } catch (java.io.FileNotFoundException e) {
            // No plugins from packages.
        } catch (Exception e) {
            throw new IllegalStateException("Could not read capacitor.plugins.json", e);
        }
        bridge = created;
        for (Class<?> pluginClass : classes) {
            try {
                created.add((Plugin) pluginClass.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create plugin " + pluginClass.getName(), e);
            }
        }
        // Loads the asset file directly, unlike Capacitor, which serves the web app through its
        // own local server.
        webView.loadUrl(Bridge.START_URL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bridge != null) for (Plugin plugin : bridge.getPlugins().values()) plugin.handleOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bridge != null) for (Plugin plugin : bridge.getPlugins().values()) plugin.handleOnPause();
    }

    @Override
    protected void onDestroy() {
        if (bridge != null) for (Plugin plugin : bridge.getPlugins().values()) plugin.handleOnDestroy();
        super.onDestroy();
    }
}
