/*
 * Runs end-to-end Robolectric tests of the player against a local CMS served by CmsStandIn. Before
 * each test, a temporary folder is seeded with display settings, a schedule, layout 5 and its
 * image. That folder is served over HTTP on port 9801, and a publisher thread forwards each line
 * written to a pipe as an XMR message on a fresh port. Setup waits until layout 5 runs and an XMR
 * heartbeat has been recorded, so every test starts with a finished collection and a live XMR
 * link. Tests then post events or XMR actions and poll out/log.txt and out/status.txt for the
 * expected lines.
 */
package uk.org.galrivio.player;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.sun.net.httpserver.HttpServer;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;

import cms.CmsStandIn;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.events.HeartBeatEvent;
import uk.org.galrivio.events.OverrideClearEvent;
import uk.org.galrivio.events.OverrideLayoutEvent;
import uk.org.galrivio.events.ScheduleRequestEvent;
import uk.org.galrivio.events.StatusScrapeEvent;
import uk.org.galrivio.events.TakeScreenshotEvent;
import uk.org.galrivio.events.XmdsStartEvent;
import uk.org.galrivio.reporting.LogMessage;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.LogSink;
import uk.org.galrivio.xmds.XmdsClient;

@RunWith(RobolectricTestRunner.class)
public class CmsTest {
    /**
     * Incremented before each setup, so the first test uses 9811 and no two tests in one run share
     * an XMR address.
     */
    private static int xmrPort = 9810;
    /**
     * Left without its closing brace so tests can append an overlays array before closing the
     * object.
     */
    static final String SCHEDULE = "{\"scheduleId\":\"7\",\"layouts\":[{\"file\":\"5.xlf\",\"layoutId\":5,\"eventId\":1,\"scheduleId\":\"7\"}]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    ActivityController<Player> player;
    private HttpServer cms;
    private File library;
    private PipedWriter xmr;
    private Thread publisher;

    /**
     * Each line written becomes one XMR message; flush hands it to the publisher thread's reader
     * at once.
     */
    void xmr(String message) throws Exception {
        xmr.write(message + "\n");
        xmr.flush();
    }

    /**
     * Returns the whole out/log.txt, or an empty string while nothing has been logged yet, so
     * polls simply keep waiting.
     */
    String log() throws Exception {
        File log = new File(folder.getRoot(), "out/log.txt");
        return log.exists() ? Files.asCharSource(log, UTF_8).read() : "";
    }

    /**
     * Reads a file from the application's assets as raw bytes.
     */
    static byte[] asset(String name) throws Exception {
        return ByteStreams.toByteArray(RuntimeEnvironment.getApplication().getAssets().open(name));
    }

    /**
     * Writes under the temporary root, which is the folder the CMS serves.
     */
    void write(String name, String text) throws Exception {
        Files.write(text.getBytes(), new File(folder.getRoot(), name));
    }

    /**
     * Returns only the last line, so each check sees the most recent status post; empty until the
     * first post.
     */
    String lastStatus() throws Exception {
        File status = new File(folder.getRoot(), "out/status.txt");
        if (!status.exists())
            return "";
        List<String> lines = Files.readLines(status, UTF_8);
        return lines.get(lines.size() - 1);
    }

    @Before
    public void startPlayerWithCms() throws Exception {
        library = folder.newFolder("library");
        String xmrAddress = "tcp://127.0.0.1:" + ++xmrPort;
        // These settings feed later tests: licenceType trial yields the Trial licence result, and
        // the hi command echoes hi there.
        write("display.json", "{\"collectInterval\": 600, \"xmrEnabled\": true, \"xmrAddress\": \"" + xmrAddress + "\", \"xmrChannel\": \"d1\", "
                + "\"licenceType\": \"trial\", \"commands\": {\"hi\": \"echo hi there\"}}");
        // Closes the brace left open in SCHEDULE.
        write("schedule.json", SCHEDULE + "}");
        // Layout 5 shows a.png on black, and the splash image is saved under the name a.png.
        Files.write(PlayerTest.xlf("a.png", "#000000"), new File(library, "5.xlf"));
        Files.write(asset("splash.png"), new File(library, "a.png"));
        cms = CmsStandIn.serve(folder.getRoot(), 9801);
        // Cleared so the wait below passes only once a layout has actually started in this test,
        // not from a value left by the previous one.
        XmdsClient.setCurrentLayoutId("");
        player = Host.start(ImmutableMap.of("cmsAddress", "http://127.0.0.1:9801", "webServerPort", "9802", "syncLeadTime", "0"));
        xmr = new PipedWriter();
        PipedReader input = new PipedReader(xmr);
        publisher = new Thread(() -> {
            try {
                CmsStandIn.publish(xmrAddress, "d1", new BufferedReader(input));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        publisher.start();
        // Heartbeats are resent on every poll until one is recorded, since a subscriber that is
        // still connecting misses what is published before it joins.
        PlayerTest.until(() -> XmdsClient.getCurrentLayoutId().equals("5"));
        DateTime heartBeat = Xibo.getLastXmrHeartBeat();
        PlayerTest.until(() -> {
            xmr("{\"action\":\"H\"}");
            return Xibo.getLastXmrHeartBeat() != heartBeat;
        });
    }

    @After
    public void stop() throws Exception {
        // The activity is torn down first and the looper runs for a second before the HTTP server
        // stops; the pipe is closed before join because the publisher thread reads from it.
        player.pause().stop().destroy();
        Host.run(1000, 10);
        cms.stop(0);
        xmr.close();
        publisher.join();
    }

    @Test
    public void collectionDownloadsChangedFilesAndDeletesUnlistedLayouts() throws Exception {
        Files.write(asset("logo.png"), new File(library, "a.png"));
        new File(library, "5.xlf").delete();
        write("schedule.json", "{\"scheduleId\":\"8\"}");
        EventBus.getDefault().post(new XmdsStartEvent());

        PlayerTest.until(() -> !AssetStore.getFile(player.get(), "5.xlf").exists());
        assertArrayEquals(asset("logo.png"), Files.toByteArray(AssetStore.getFile(player.get(), "a.png")));
    }

    @Test
    public void scheduleRequestReportsTheCurrentLayout() throws Exception {
        // A schedule request must lead to a status post naming layout 5 as the current layout.
        EventBus.getDefault().post(new ScheduleRequestEvent());
        PlayerTest.until(() -> lastStatus().contains("\"currentLayoutId\":5"));
    }

    @Test
    public void overridesAreReportedCountedOnExpiryAndCleared() throws Exception {
        EventBus.getDefault().post(new OverrideLayoutEvent(5, "7", "replace", 2, false));
        PlayerTest.until(() -> lastStatus().contains("\"overrides\":[{\"layoutId\":5,\"scheduleId\":\"7\",\"playCount\":0}]"));
        PlayerTest.until(() -> lastStatus().contains("\"overrides\":[]"));

        EventBus.getDefault().post(new OverrideLayoutEvent(5, "7", "replace", 100, false));
        PlayerTest.until(() -> lastStatus().contains("\"layoutId\":5,\"scheduleId\":\"7\""));
        EventBus.getDefault().post(new OverrideClearEvent());
        PlayerTest.until(() -> lastStatus().contains("\"overrides\":[]"));
    }

    @Test
    public void overlayShowsAboveTheMainLayoutUntilTheScheduleDropsIt() throws Exception {
        FrameLayout container = PlayerTest.container(player);
        Files.write(PlayerTest.xlf("a.png", "#ff0000"), new File(library, "6.xlf"));
        write("schedule.json", SCHEDULE + ",\"overlays\":[{\"file\":\"6.xlf\",\"layoutId\":6,\"scheduleId\":\"7\"}]}");
        EventBus.getDefault().post(new XmdsStartEvent());
        PlayerTest.until(() -> container.getChildCount() == 2);
        Host.run(3000, 10);
        assertTrue(((ColorDrawable) container.getChildAt(1).getBackground()).getColor() == 0xffff0000);

        write("schedule.json", SCHEDULE + "}");
        EventBus.getDefault().post(new XmdsStartEvent());
        PlayerTest.until(() -> container.getChildCount() == 1);
    }

    @Test
    public void logMessagesReachTheCms() throws Exception {
        // The expected line follows LogMessage's format of level word, tag, colon and message.
        LogSink.submit(new LogMessage(player.get(), LogMessage.INFO, "XFA:Test", "hello CMS"));
        PlayerTest.until(() -> log().contains("info XFA:Test: hello CMS"));
    }

    @Test
    public void xmrHeartBeatIsRecordedAndBadMessagesLogged() throws Exception {
        DateTime heartBeat = Xibo.getLastXmrHeartBeat();
        xmr("{\"action\":\"H\"}");
        xmr("not json");
        PlayerTest.until(() -> log().contains("error mXmrActivity: not json"));
        assertNotSame(heartBeat, Xibo.getLastXmrHeartBeat());
    }

    @Test
    public void commandRunsTheConfiguredCommandAndLogsUnknownCodes() throws Exception {
        xmr("{\"action\":\"command\",\"code\":\"hi\"}");
        xmr("{\"action\":\"command\",\"code\":\"nope\"}");
        PlayerTest.until(() -> log().contains("echo hi there exit 0: hi there") && log().contains("Unknown Command"));
    }

    @Test
    public void licenceCheckReportsTrialOrNotLicencedNeverLicensed() throws Exception {
        xmr("{\"action\":\"licenceCheck\"}");
        PlayerTest.until(() -> lastStatus().contains("\"licenceResult\":\"Trial\""));
        AppSettings.put("licenceType", "full");
        xmr("{\"action\":\"licenceCheck\"}");
        PlayerTest.until(() -> lastStatus().contains("\"licenceResult\":\"Not licenced\""));
        assertTrue(log().contains("error LicenceCheck - Remote: /licence answered 403"));
    }

    @Test
    public void reportDeviceSendsSessionAndDeviceLogs() throws Exception {
        xmr("{\"action\":\"reportDevice\"}");
        PlayerTest.until(() -> log().contains("XFA:SessionLog: Session started") && log().contains("XFA:DeviceLog: Model"));
    }

    @Test
    public void installHandsTheApkToThePackageInstaller() throws Exception {
        File apk = folder.newFile("update.apk");
        xmr("{\"action\":\"install\",\"apkLocation\":\"" + apk + "\"}");
        xmr("{\"action\":\"install\",\"apkLocation\":\"/none.apk\"}");
        PlayerTest.until(() -> log().contains("No APK at /none.apk"));
        assertTrue(ShadowLog.getLogsForTag("Host").stream().anyMatch(log -> log.msg.contains("file://" + apk + "#Intent;type=application/vnd.android.package-archive")));
    }

    @Test
    public void cacheFlushDeletesDownloadedFilesOnly() throws Exception {
        xmr("{\"action\":\"cacheFlush\"}");
        PlayerTest.until(() -> !AssetStore.getFile(player.get(), "a.png").exists());
        assertTrue(AssetStore.getFile(player.get(), "splash.png").exists());
    }

    @Test
    public void overlayRequestLogsACompletedActionOnce() throws Exception {
        xmr("{\"action\":\"overlayRequest\",\"key\":\"k1\",\"start\":true}");
        Host.run(1000, 10);
        xmr("{\"action\":\"overlayRequest\",\"key\":\"k1\",\"complete\":true}");
        PlayerTest.until(() -> log().contains("Action k1 completed in"));
        xmr("{\"action\":\"overlayRequest\",\"key\":\"k1\",\"complete\":true}");
        Host.run(2000, 10);
        assertEquals(log().indexOf("Action k1 completed"), log().lastIndexOf("Action k1 completed"));
    }

    @Test
    public void screenScaleShrinksAndAlignsTheLayouts() throws Exception {
        xmr("{\"action\":\"screenScale\",\"scale\":50,\"alignment\":\"bottom-right\"}");
        int width = ScreenSize.width * 50 / 100;
        int height = ScreenSize.height * 50 / 100;
        PlayerTest.until(() -> {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) PlayerTest.container(player).getChildAt(0).getLayoutParams();
            return params.width == width && params.height == height && params.leftMargin == ScreenSize.width - width && params.topMargin == ScreenSize.height - height;
        });
    }

    @Test
    public void screenshotOfTheRunningLayoutReachesTheCmsAndAMissingExternalOneIsLogged() throws Exception {
        File screenshot = new File(folder.getRoot(), "out/screenshot.jpg");
        EventBus.getDefault().post(new TakeScreenshotEvent());
        PlayerTest.until(screenshot::exists);
        Bitmap bitmap = BitmapFactory.decodeFile(screenshot.getPath());
        int pixel = bitmap.getPixel(10, 10);
        assertTrue(Color.blue(pixel) > 128 && Color.red(pixel) < 64);

        AppSettings.put("screenShotRequestUseIntent", "true");
        EventBus.getDefault().post(new TakeScreenshotEvent());
        PlayerTest.until(() -> log().contains("Failed to capture external screenshot: No image at"));
        assertEquals("php.intent.action.TAKE_SCREENSHOT", shadowOf(player.get().getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void heartBeatRestartsTheWebServerRequestsAMissedCollectionAndLogsOffline() throws Exception {
        try (ServerSocket taken = new ServerSocket()) {
            player.pause().stop().destroy();
            Host.run(1000, 10);
            taken.setReuseAddress(true);
            taken.bind(new InetSocketAddress("127.0.0.1", 9802));
            player = Host.start(ImmutableMap.of("cmsAddress", "http://127.0.0.1:9801", "webServerPort", "9802"));
            PlayerTest.until(() -> player.get().displayManager.scheduleId.equals("7"));
        }
        // Backdating the last schedule check by 20 minutes and removing the active network makes
        // one heartbeat report all three conditions. /status must then answer 200, showing the web
        // server was restarted.
        player.get().displayManager.lastScheduleCheck = DateTime.now().minusMinutes(20);
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) player.get().getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(null);
        EventBus.getDefault().post(new HeartBeatEvent(60));

        PlayerTest.until(() -> log().contains("Local Web Server isnt running") && log().contains("We have missed our schedule check")
                && log().contains("HeartBeatEvent: Network currently down"));
        assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:9802/status").openConnection()).getResponseCode());
    }

    @Test
    public void infoScreenOpensOnKeyAndItsTextReachesTheCmsWhileOpen() throws Exception {
        player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_I));
        EventBus.getDefault().post(new StatusScrapeEvent());
        PlayerTest.until(() -> lastStatus().contains("\"statusDialog\":\"Schedule: 7\\nLast heartbeat"));

        player.get().infoScreen.dismiss();
        Host.run(500, 10);
        EventBus.getDefault().post(new StatusScrapeEvent());
        Host.run(2000, 10);
        assertEquals(1, Files.readLines(new File(folder.getRoot(), "out/status.txt"), UTF_8).stream().filter(line -> line.contains("statusDialog")).count());
    }
}
