// Stand-in for Capacitor's PluginConfig: one plugin's section of assets/capacitor.config.json.
package com.getcapacitor;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PluginConfig {
    /** Values a test gives, by plugin name; they take the place of the file's. */
    public static final Map<String, Map<String, Object>> overrides = new HashMap<>();

    private final JSONObject values;
    private final Map<String, Object> given;

    private PluginConfig(JSONObject values, Map<String, Object> given) {
        this.values = values;
        this.given = given;
    }

    static PluginConfig of(Context context, String pluginName) {
        JSONObject section = new JSONObject();
        try (InputStream in = context.getAssets().open("capacitor.config.json")) {
            JSONObject plugins = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONObject("plugins");
            if (plugins != null && plugins.optJSONObject(pluginName) != null) section = plugins.optJSONObject(pluginName);
        } catch (Exception e) {
            // No file or no section: every value takes its default.
        }
        return new PluginConfig(section, overrides.getOrDefault(pluginName, new HashMap<>()));
    }

    private Object get(String key) {
        // Only top-level keys of the section are found, unlike Capacitor, which follows a dotted
        // key such as a.b into nested objects.
        return given.containsKey(key) ? given.get(key) : values.opt(key);
    }

    public String getString(String key, String defaultValue) {
        Object value = get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}
