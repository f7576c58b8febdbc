package uk.org.galrivio.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.a.a.b_2;
import org.a.a.r;

/**
 * Whether the network is up, and since when it has been down
 */
public class NetworkMonitor {
    private static b_2 offlineSince;

    public static boolean isConnected(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean connected = network != null && network.isConnected();
        if (connected)
            offlineSince = null;
        else if (offlineSince == null)
            offlineSince = b_2.a();
        return connected;
    }

    public static r getTimeOffline() {
        return offlineSince == null ? null : new r(offlineSince, b_2.a());
    }
}
