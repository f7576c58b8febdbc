/*
 * Robolectric tests that drive the Player through Host.start and Host.run, mostly at ten times
 * real speed. They feed schedules in through the EventBus, and write layout files where AssetStore
 * looks for them. They then check the view tree under the main layout, XmdsClient's current layout
 * id and the player's web status page over HTTP. Each test gives the player its own web server
 * port, and destroys its activities before it ends.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.events.LayoutChangeEvent;
import uk.org.galrivio.events.ScheduleUpdateEvent;
import uk.org.galrivio.events.ScheduledLayoutEvent;
import uk.org.galrivio.sync.SyncManager;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsClient;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Builds a 100 by 100 layout with one full-size region that holds one image media item of
     * duration 1. The media name and colour are pasted into the XML without escaping.
     */
    static byte[] xlf(String media, String color) {
        return ("<layout width=\"100\" height=\"100\" bgcolor=\"" + color + "\"><region id=\"1\" left=\"0\" top=\"0\" width=\"100\" height=\"100\">"
                + "<media id=\"1\" type=\"image\" duration=\"1\"><options><uri>" + media + "</uri></options></media></region></layout>").getBytes();
    }

    /**
     * Stores the layout under the name AssetStore gives for "<id>.xlf", so layout 3 becomes the
     * file 3.xlf, with a black background.
     */
    static void writeLayout(int layoutId, String media) throws Exception {
        Files.write(xlf(media, "#000000"), AssetStore.getFile(RuntimeEnvironment.getApplication(), layoutId + ".xlf"));
    }

    /**
     * Polls at most 100 times, each time running 500 ms of player time at speed 10, which is up to
     * 50 s of player time. The final assert fails the test if the condition is still false.
     */
    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++)
            Host.run(500, 10);
        assertTrue(condition.call());
    }

    /**
     * Uses the layout id in both numeric places, and the same "7" that the tests pass as the first
     * argument of ScheduleUpdateEvent.
     */
    static ScheduleItem item(int layoutId) {
        return new ScheduleItem(layoutId + ".xlf", layoutId, layoutId, "7", false);
    }

    static FrameLayout container(ActivityController<Player> player) {
        return player.get().findViewById(R.id.main_layout);
    }

    /**
     * Returns -1 when the connection or request fails, for example once the player's web server
     * has stopped.
     */
    private static int status(String url) {
        try {
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void startShowsSplashAndServesStatusUntilStopped() throws Exception {
        ActivityController<Player> player = Host.start(ImmutableMap.of("webServerPort", "9701"));
        Host.run(3000, 10);

        FrameLayout layout = (FrameLayout) container(player).getChildAt(0);
        // The splash image sits two FrameLayouts below the container, and a non-null drawable
        // shows that the image was loaded.
        assertNotNull(((ImageView) ((FrameLayout) layout.getChildAt(0)).getChildAt(0)).getDrawable());
        // With no schedule posted, the current layout id is "0".
        assertEquals("0", XmdsClient.getCurrentLayoutId());
        assertEquals(200, status("http://127.0.0.1:9701/status"));

        player.pause().stop().destroy();
        // One more second of running lets the teardown posted to the looper finish before the
        // checks below.
        Host.run(1000, 10);
        assertEquals(0, container(player).getChildCount());
        assertEquals(-1, status("http://127.0.0.1:9701/status"));
        // Destroying the activity must also unregister its schedule subscriber from the EventBus.
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(ScheduleUpdateEvent.class));
    }

    @Test
    public void scheduleIsPlayedInTurnSkippingLayoutsWithMissingMedia() throws Exception {
        ActivityController<Player> player = Host.start(ImmutableMap.of("webServerPort", "9702", "syncLeadTime", "0"));
        writeLayout(1, "splash.png");
        writeLayout(2, "splash.png");
        // Layout 3 refers to media that is not in the store, so the schedule of 1, 3, 2 should
        // play only 1 and 2.
        writeLayout(3, "missing.png");
        EventBus.getDefault().post(new ScheduleUpdateEvent("7", Lists.newArrayList(item(1), item(3), item(2)), new ArrayList<>()));

        ArrayList<String> played = new ArrayList<>();
        // Samples the current layout every 500 ms of player time, for 30 s in all.
        for (int i = 0; i < 60; i++) {
            Host.run(500, 10);
            // Appends an id only when it differs from the last one recorded, so samples
            // 0,0,1,1,2,1 give [0,1,2,1]. The contains test only guards the first sample, when the
            // list is empty and get would fail.
            if (!played.contains(XmdsClient.getCurrentLayoutId()) || !played.get(played.size() - 1).equals(XmdsClient.getCurrentLayoutId()))
                played.add(XmdsClient.getCurrentLayoutId());
        }

        FrameLayout screen = container(player);
        // Threads that synchronize on displayManager wait until this block ends. Between the two
        // reads, the top child can then change only through these posts, and a second
        // LayoutChangeEvent must leave it the same.
        synchronized (player.get().displayManager) {
            EventBus.getDefault().post(new LayoutChangeEvent());
            View shown = screen.getChildAt(screen.getChildCount() - 1);
            EventBus.getDefault().post(new LayoutChangeEvent());
            assertSame(shown, screen.getChildAt(screen.getChildCount() - 1));
        }
        player.pause().stop().destroy();
        assertEquals(Lists.newArrayList("0", "1", "2", "1", "2"), played.subList(0, 5));
        assertFalse(played.contains("3"));
    }

    @Test
    public void displayDimensionsSettingSizesTheLayoutsElseTheDisplayDoes() throws Exception {
        ActivityController<Player> player = Host.start(ImmutableMap.of("webServerPort", "9703", "displayDimensions", "0,0,800,600"));
        Host.run(3000, 10);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container(player).getChildAt(0).getLayoutParams();
        assertEquals(800, params.width);
        assertEquals(600, params.height);
        player.pause().stop().destroy();

        // Only three numbers are given here, so the player falls back to the display's own width,
        // which is checked right after start.
        player = Host.start(ImmutableMap.of("webServerPort", "9704", "displayDimensions", "0,0,800"));
        assertEquals(player.get().getResources().getDisplayMetrics().widthPixels, ScreenSize.width);
        player.pause().stop().destroy();
    }

    @Test
    public void followerSwitchesToTheLeadersLayoutAndCountsTheFilesItHolds() throws Exception {
        ActivityController<Player> player = Host.start(ImmutableMap.of("webServerPort", "9705", "syncLeadTime", "0",
                "syncEnabled", "true", "syncLeader", "false", "syncAddress", "tcp://127.0.0.1:9706"));
        for (int layoutId : new int[] {1, 2}) {
            // These layouts hold a single empty region, so no media can be missing and both can
            // play.
            Files.write("<layout width=\"100\" height=\"100\"><region id=\"1\" left=\"0\" top=\"0\" width=\"100\" height=\"100\"/></layout>".getBytes(),
                    AssetStore.getFile(player.get(), layoutId + ".xlf"));
        }
        EventBus.getDefault().post(new ScheduleUpdateEvent("7", Lists.newArrayList(item(1), item(2)), new ArrayList<>()));
        until(() -> XmdsClient.getCurrentLayoutId().equals("1"));

        // The setting is changed just before the second SyncManager is built and started, and that
        // manager is used as the leader for the player, which is a follower.
        AppSettings.put("syncLeader", "true");
        SyncManager leader = new SyncManager(player.get());
        leader.start();
        until(() -> {
            // The file list is sent again on every poll, so one message sent before the follower
            // listens does not decide the result. The player holds 1.xlf and 2.xlf but not 9.xlf,
            // hence 2 of 3.
            leader.syncFiles(Lists.newArrayList("1.xlf", "2.xlf", "9.xlf"));
            return player.get().displayManager.getSyncStatus().contains("files held 2 of 3");
        });
        // The layout change is timed one second ahead on the uptime clock.
        EventBus.getDefault().post(new ScheduledLayoutEvent("2.xlf", 2, 2, SystemClock.uptimeMillis() + 1000));
        until(() -> XmdsClient.getCurrentLayoutId().equals("2"));
        assertTrue(player.get().displayManager.getSyncStatus().startsWith("Follower of tcp://127.0.0.1:9706, last layout 2"));
        leader.stop();
        player.pause().stop().destroy();
    }
}
