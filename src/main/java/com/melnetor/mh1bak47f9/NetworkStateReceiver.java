package com.melnetor.mh1bak47f9;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered by MainActivity for connectivity changes: a connection lost while the stream plays
 * marks it for reconnecting, and the stream is reconnected when the connection comes back.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity activity = (MainActivity) context;
        ConfigSingleton config = ConfigSingleton.getInstance();
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            if (config.getMediaPlayer() != null) {
                activity.reconnect = true;
            }
        } else if (activity.reconnect) {
            activity.reconnect = false;
            config.reconnectMedia();
        }
    }
}
