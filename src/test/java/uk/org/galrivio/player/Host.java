package uk.org.galrivio.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.FileReader;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import uk.org.galrivio.xmds.XmdsClient;

/**
 * The device's part, on Robolectric: seeds the settings, builds the Player, then idles the main
 * looper in step with real time, starts the services that the app starts (bound services get
 * their real binder), lets alarms fire and prints logcat. Run by the README's start command:
 * Host SETTINGS_FILE SECONDS.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    private static String shown;

    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    public static void main(String[] args) {
        System.setProperty("host.settings", args[0]);
        System.setProperty("host.seconds", args[1]);
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Properties settings = new Properties();
        settings.load(new FileReader(System.getProperty("host.settings")));
        ActivityController<Player> player = start(settings);
        run(Long.parseLong(System.getProperty("host.seconds")) * 1000, 1);
        player.pause().stop().destroy();
        run(2000, 1);
    }

    public static ActivityController<Player> start(Map<?, ?> settings) {
        ShadowLog.stream = System.out;
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit();
        settings.forEach((key, value) -> editor.putString(key.toString(), value.toString()));
        editor.commit();
        return Robolectric.buildActivity(Player.class).setup();
    }

    /**
     * Runs the device for the given time on the player's clock, which goes speed times as fast as
     * real time
     */
    public static void run(long millis, int speed) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent;
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
            while ((intent = shadowOf(application).getNextStartedActivity()) != null)
                Log.i("Host", "cannot run activity " + intent.toUri(0));
            if (!XmdsClient.getCurrentLayoutId().equals(shown))
                Log.i("Host", "showing layout " + (shown = XmdsClient.getCurrentLayoutId()));
            Thread.sleep(100 / speed);
        }
    }
}
