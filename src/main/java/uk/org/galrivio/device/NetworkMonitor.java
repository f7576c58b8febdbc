package uk.org.galrivio.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Whether the network is up, and since when it has been down
 */
public class NetworkMonitor {
    private static DateTime offlineSince;

    public static boolean isConnected(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean connected = network != null && network.isConnected();
        if (connected)
            offlineSince = null;
        else if (offlineSince == null)
            offlineSince = DateTime.now();
        return connected;
    }

    public static Period getTimeOffline() {
        return offlineSince == null ? null : new Period(offlineSince, DateTime.now());
    }
}
