/*
 * Reports whether any network carries the VPN transport, checking the active network first and
 * then every known network. A missing connectivity service or a network with no capabilities
 * counts as no VPN, so the call always resolves rather than rejecting.
 */
package net.peldazo.raad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "VpnCheck")
public class VpnCheckPlugin extends Plugin {
    @PluginMethod
    public void isVpnActive(PluginCall call) {
        ConnectivityManager connectivityManager =
            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean active = false;

        if (connectivityManager != null) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
                active = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            }

            // The scan runs only when the active network is not a VPN, for example when the VPN is
            // up but another network is currently active; the first match stops the loop.
            if (!active) {
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        active = true;
                        break;
                    }
                }
            }
        }

        JSObject result = new JSObject();
        // Stays false when the service is unavailable or no network reports a VPN transport.
        result.put("active", active);
        call.resolve(result);
    }
}
