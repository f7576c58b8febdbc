package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.events.TakeScreenshotEvent;
import uk.org.galrivio.xmds.AppSettings;

public class ScreenShotReceiver extends BroadcastReceiver {

    public static void schedule(Context context) {
        long interval = AppSettings.getScreenShotInterval() * 60000L;
        Alarm.manager(context).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, Alarm.intent(context, ScreenShotReceiver.class));
    }

    public static void cancel(Context context) {
        Alarm.manager(context).cancel(Alarm.intent(context, ScreenShotReceiver.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new TakeScreenshotEvent());
    }
}
