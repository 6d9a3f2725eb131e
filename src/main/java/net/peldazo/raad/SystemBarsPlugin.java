/*
 * Sets the background color behind the web content and the window from a "#RRGGBB" string,
 * validating it on the calling thread and applying it on the UI thread.
 */
package net.peldazo.raad;

import android.graphics.Color;
import android.view.View;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SystemBars")
public class SystemBarsPlugin extends Plugin {
    @PluginMethod
    public void setBackgroundColor(PluginCall call) {
        String hex = call.getString("color");
        // Exactly "#" plus six hex digits passes, so "#fff" and "#80FFFFFF" are rejected before
        // parseColor could see them.
        if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) {
            call.reject("Invalid system bar color");
            return;
        }
        // Six-digit input gives an opaque color, e.g. "#1A2B3C" becomes 0xFF1A2B3C.
        int color = Color.parseColor(hex);
        getActivity().runOnUiThread(() -> setBackgroundColorOnUiThread(color, call));
    }

    private void setBackgroundColorOnUiThread(int color, PluginCall call) {
        View content = getActivity().findViewById(android.R.id.content);
        if (content != null) content.setBackgroundColor(color);
        getActivity().getWindow().getDecorView().setBackgroundColor(color);
        // Resolved only after both views are painted, so the web side waits for the change.
        call.resolve();
    }
}
