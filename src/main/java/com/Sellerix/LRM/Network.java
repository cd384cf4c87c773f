package com.Sellerix.LRM;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * The kind of network the device is on now.
 */
public class Network {

    static public boolean isCurrentNetworkMobileData(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * When the network can't be read, it counts as mobile data, so nothing is fetched on it.
     */
    static public boolean isCurrentNetworkMobileData_noThrow(Context context) {
        try {
            return isCurrentNetworkMobileData(context);
        }
        catch (Exception e) {
            Log.w("LRM Error", "Network.isCurrentNetworkMobileData_noThrow: " + e);
            return true;
        }
    }
}
