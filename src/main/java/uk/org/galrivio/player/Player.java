package uk.org.galrivio.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.events.ScheduleRequestEvent;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsService;

public class Player extends Activity {
    public InfoScreen infoScreen;
    DisplayManager displayManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.refresh(this);
        setContentView(R.layout.player);
        EventBus.getDefault().register(this);

        displayManager = new DisplayManager(this);
        displayManager.start();

        HeartBeatReceiver.schedule(this);
        XmdsServiceReceiver.schedule(this);
    }

    /**
     * A schedule request collects from the CMS
     */
    public void onEvent(ScheduleRequestEvent event) {
        startService(new Intent(this, XmdsService.class));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_I || infoScreen != null)
            return super.onKeyUp(keyCode, event);

        infoScreen = new InfoScreen(this, displayManager);
        infoScreen.show();
        return true;
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        displayManager.stop();
        super.onDestroy();
    }
}
