package uk.org.galrivio.player;

import android.app.Application;

import org.joda.time.DateTime;

import uk.org.galrivio.xmds.AppSettings;

/**
 * The application: keeps the session start, the last XMR heartbeat and the sync lead times
 */
public class Xibo extends Application {
    public static DateTime started;
    private static DateTime lastXmrHeartBeat;

    @Override
    public void onCreate() {
        super.onCreate();
        started = lastXmrHeartBeat = DateTime.now();
        AppSettings.refresh(this);
    }

    public static void onXmrHeartBeat() {
        lastXmrHeartBeat = DateTime.now();
    }

    public static DateTime getLastXmrHeartBeat() {
        return lastXmrHeartBeat;
    }

    public static int getSyncLeadTime() {
        return AppSettings.getInt("syncLeadTime", 2000);
    }

    public static int getSwitchLeadTime() {
        return AppSettings.getInt("switchLeadTime", 0);
    }
}
