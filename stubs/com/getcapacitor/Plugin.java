// Stand-in for Capacitor's Plugin base class: the bridge's handle for one native plugin.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {
    protected Bridge bridge;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    public void load() {
    }

    public void handleOnPause() {
    }

    public void handleOnResume() {
    }

    public void handleOnDestroy() {
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** plugins.&lt;name&gt; of assets/capacitor.config.json, with the values a test gave. */
    public PluginConfig getConfig() {
        return PluginConfig.of(getContext(), Bridge.nameOf(getClass()));
    }

    /** Host side: the web layer's listener for an event of this plugin. */
    public synchronized void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
    }

    /**
     * Calls the consumers given to addListener at once, on the caller's thread, unlike Capacitor,
     * which sends the event to the web layer's listeners.
     */
    protected void notifyListeners(String eventName, JSObject data) {
        List<Consumer<JSObject>> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners.getOrDefault(eventName, new ArrayList<>()));
        }
        for (Consumer<JSObject> listener : targets) listener.accept(data);
    }
}
