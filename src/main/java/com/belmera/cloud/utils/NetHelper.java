/*
 * Reports whether the device's currently active network carries VPN transport, using the system
 * connectivity service.
 */
package com.belmera.cloud.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public abstract class NetHelper {
    public static boolean isActiveNetworkVpn(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
        // Null capabilities, such as when there is no active network, count as no VPN.
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }
}
