/*
 * Reports whether the device has an active network, logging the result on each call.
 */
package app.net.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.consent.logging.Logger;

public class NetworkUtils {
    public boolean isConnected(Context context) {
        NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A network that is still connecting already counts as connected, and no active network
        // gives false.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        Logger.debug("NWUtils", "isConnected = " + isConnected);
        return isConnected;
    }
}
