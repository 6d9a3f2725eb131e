// Stand-in for Capacitor's Bridge: holds the WebView and the plugins, and passes the web layer's
// calls to them.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class Bridge {
    public static final String START_URL = "file:///android_asset/public/index.html";

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    static String nameOf(Class<?> pluginClass) {
        CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
        return annotation != null ? annotation.name() : pluginClass.getSimpleName();
    }

    void add(Plugin plugin) {
        plugin.bridge = this;
        plugins.put(nameOf(plugin.getClass()), plugin);
        plugin.load();
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public Map<String, Plugin> getPlugins() {
        return plugins;
    }

    /**
     * Returns the Plugin itself, whereas Capacitor's Bridge.getPlugin returns a PluginHandle.
     */
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Dispatches a window event with the given JSON data in the web page. */
    public void triggerWindowJSEvent(String eventName, String data) {
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName)
            + ", {detail: " + data + "}))", null);
    }

    /** Host side: the web layer calls a plugin method by plugin and method name. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) throws Exception {
        // Runs the method at once on the calling thread and throws for an unknown plugin.
        // Capacitor instead queues the call on its plugin thread and rejects it.
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) throw new IllegalArgumentException("No plugin " + pluginName);
        Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) throw new IllegalArgumentException("Not a plugin method: " + methodName);
        method.invoke(plugin, call);
    }
}
