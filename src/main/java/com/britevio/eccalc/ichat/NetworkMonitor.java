package com.britevio.eccalc.ichat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Follows whether the phone has a working network and hands each change to
 * MyApplication.setNetworkActive. release() stops following.
 */
public class NetworkMonitor {

    private final ConnectivityManager connectivity;
    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            update();
        }

        @Override
        public void onLost(Network network) {
            update();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            update();
        }
    };
    private boolean registered;

    public NetworkMonitor(MyApplication app) {
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            try {
                connectivity.registerDefaultNetworkCallback(callback);
                registered = true;
            } catch (RuntimeException e) {
                registered = false;
            }
        }
        update();
    }

    private void update() {
        MyApplication app = MyApplication.getApp();
        if (app != null) {
            app.setNetworkActive(isActive());
        }
    }

    /** True when the current network is connected to the internet (true when nothing can be asked). */
    public boolean isActive() {
        if (connectivity == null) {
            return true;
        }
        Network network = connectivity.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public void release() {
        if (registered) {
            try {
                connectivity.unregisterNetworkCallback(callback);
            } catch (RuntimeException ignored) {
            }
            registered = false;
        }
    }
}
