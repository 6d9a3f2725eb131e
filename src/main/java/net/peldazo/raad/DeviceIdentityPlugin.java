/*
 * Gives the web layer a stable per-device id derived from ANDROID_ID, hashed with SHA-256 under
 * the "raad-android:" prefix and encoded as URL-safe Base64 without padding or line breaks, so the
 * raw ANDROID_ID never leaves this method.
 */
package net.peldazo.raad;

import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@CapacitorPlugin(name = "DeviceIdentity")
public class DeviceIdentityPlugin extends Plugin {
    @PluginMethod
    public void getId(PluginCall call) {
        String androidId = Settings.Secure.getString(
            getContext().getContentResolver(),
            Settings.Secure.ANDROID_ID
        );
        // A null or empty ANDROID_ID is rejected, and so is one fixed value treated the same way.
        if (androidId == null || androidId.isEmpty() || "9774d56d682e549c".equals(androidId)) {
            call.reject("Device identity is unavailable");
            return;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(("raad-android:" + androidId).getBytes(StandardCharsets.UTF_8));
            JSObject result = new JSObject();
            // A 32-byte digest encodes to 43 characters once padding is dropped.
            result.put("id", Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
            call.resolve(result);
        } catch (NoSuchAlgorithmException error) {
            call.reject("Device identity is unavailable", error);
        }
    }
}
