package uk.org.galrivio.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.FileReader;
import java.io.InputStream;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import uk.org.galrivio.xmds.XmdsClient;

/**
 * The device's part, on Robolectric: seeds the settings, builds the Player, then idles the main
 * looper in step with real time, starts the services that the app starts (bound services get
 * their real binder), fires the alarms that fall due, presses the keys typed on standard input and
 * prints logcat. Run by the README's start command:
 * Host SETTINGS_FILE SECONDS.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    /**
     * Last layout id that was logged; it starts as null, so the first tick always logs the current
     * id.
     */
    private static String shown;
    private static Player player;
    /**
     * Set only by the run test, so it stays null when PlayerTest calls run, and no keys are read
     * then.
     */
    private static InputStream keyboard;

    static {
        // Set in the static initializer so the property is already in place when any test of this
        // class starts.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    public static void main(String[] args) {
        // JUnitCore builds the test instance itself, so the arguments can only reach it through
        // global state such as these properties.
        System.setProperty("host.settings", args[0]);
        System.setProperty("host.seconds", args[1]);
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // System.exit ends the JVM even if threads the app started are still alive, and it returns
        // 1 on any failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Properties settings = new Properties();
        settings.load(new FileReader(System.getProperty("host.settings")));
        keyboard = System.in;
        ActivityController<Player> player = start(settings);
        // At speed 1, each 100 ms tick of player time also sleeps about 100 ms, so the player's
        // clock keeps pace with the wall clock.
        run(Long.parseLong(System.getProperty("host.seconds")) * 1000, 1);
        player.pause().stop().destroy();
        // Two more seconds let the teardown work that the destroy posts run, and its log lines
        // print.
        run(2000, 1);
    }

    public static ActivityController<Player> start(Map<?, ?> settings) {
        ShadowLog.stream = System.out;
        // commit writes synchronously, so every value is stored as a string before setup creates
        // the activity that reads them.
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit();
        settings.forEach((key, value) -> editor.putString(key.toString(), value.toString()));
        editor.commit();
        ActivityController<Player> controller = Robolectric.buildActivity(Player.class).setup();
        player = controller.get();
        return controller;
    }

    /**
     * Runs the device for the given time on the player's clock, which goes speed times as fast as
     * real time
     */
    public static void run(long millis, int speed) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Time moves in whole ticks, so a length that is not a multiple of 100 rounds up: 250
        // gives 3 ticks, or 300 ms.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent;
            // Each intent is taken off the queue, and a new service instance is created and given
            // onStartCommand with flags 0 and startId 1. Services started during this loop are
            // drained in the same tick.
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
            ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // elapsedRealtime is Robolectric's clock, which idleFor advanced, so an alarm
                // fires on the first tick that reaches its trigger time.
                if (alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime())
                    alarms.fireAlarm(alarm);
            }
            while ((intent = shadowOf(application).getNextStartedActivity()) != null)
                Log.i("Host", "cannot run activity " + intent.toUri(0));
            while (keyboard != null && keyboard.available() > 0) {
                // Each byte is read as one key, and whitespace such as the newline from Enter is
                // skipped. Typing "a" sends KEYCODE_A, and typing "5" sends KEYCODE_5. Only the
                // key-up event is dispatched.
                char key = (char) keyboard.read();
                if (Character.isWhitespace(key))
                    continue;
                player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.keyCodeFromString("KEYCODE_" + Character.toUpperCase(key))));
                if (player.infoScreen != null)
                    Log.i("Host", "info screen: " + player.infoScreen.getStatusText());
            }
            if (!XmdsClient.getCurrentLayoutId().equals(shown))
                Log.i("Host", "showing layout " + (shown = XmdsClient.getCurrentLayoutId()));
            // With speed 10, 100 ms of player time costs about 10 ms of real sleep. Integer
            // division gives no sleep for speeds above 100, and a speed of 0 throws
            // ArithmeticException.
            Thread.sleep(100 / speed);
        }
    }
}
