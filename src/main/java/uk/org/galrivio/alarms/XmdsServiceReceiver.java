package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsService;

public class XmdsServiceReceiver extends BroadcastReceiver {

    public static void schedule(Context context) {
        Alarm.set(context, XmdsServiceReceiver.class, AppSettings.getInt("collectInterval", 300) * 1000L);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, XmdsService.class));
        schedule(context);
    }
}
