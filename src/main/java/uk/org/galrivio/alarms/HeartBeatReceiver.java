package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.events.HeartBeatEvent;

public class HeartBeatReceiver extends BroadcastReceiver {

    /**
     * The heartbeat interval in seconds
     */
    public static int getInterval() {
        return 60;
    }

    public static void schedule(Context context) {
        Alarm.set(context, HeartBeatReceiver.class, getInterval() * 1000L);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new HeartBeatEvent(getInterval()));
        schedule(context);
    }
}
