package uk.org.galrivio.player;

import android.app.Application;

import org.a.a.b_2;

import uk.org.galrivio.xmds.AppSettings;

/**
 * The application: keeps the session start, the last XMR heartbeat and the sync lead times
 */
public class Xibo extends Application {
    public static b_2 started;
    private static b_2 lastXmrHeartBeat;

    @Override
    public void onCreate() {
        super.onCreate();
        started = lastXmrHeartBeat = b_2.a();
        AppSettings.refresh(this);
    }

    public static void onXmrHeartBeat() {
        lastXmrHeartBeat = b_2.a();
    }

    public static b_2 getLastXmrHeartBeat() {
        return lastXmrHeartBeat;
    }

    public static int getSyncLeadTime() {
        return AppSettings.getInt("syncLeadTime", 2000);
    }

    public static int getSwitchLeadTime() {
        return AppSettings.getInt("switchLeadTime", 0);
    }
}
