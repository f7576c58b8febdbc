/*
 * Runs one CMS collection on a new thread and then stops the service. collect first registers and
 * stores the returned settings, posting events when the screenshot interval or the XMR settings
 * changed. It then downloads files that are missing or whose MD5 differs, and deletes local
 * layouts the CMS no longer lists unless they are bundled. Finally it fetches the schedule and
 * posts the default layout, the schedule update and an override reset. Any exception abandons the
 * remaining steps and is logged once.
 */
package uk.org.galrivio.xmds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.events.DefaultLayoutEvent;
import uk.org.galrivio.events.LayoutDeletedEvent;
import uk.org.galrivio.events.OverrideResetEvent;
import uk.org.galrivio.events.ScheduleCheckEvent;
import uk.org.galrivio.events.ScheduleUpdateEvent;
import uk.org.galrivio.events.ScreenshotEvent;
import uk.org.galrivio.events.XmrReconfigureEvent;
import uk.org.galrivio.player.AssetStore;
import uk.org.galrivio.player.ScheduleItem;
import uk.org.galrivio.reporting.LogMessage;

/**
 * One collection from the CMS: settings, files, then the schedule
 */
public class XmdsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The network calls block, so they run on their own thread; stopSelf(startId) stops the
        // service only if no newer start request has arrived meanwhile.
        new Thread(() -> {
            collect();
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    private void collect() {
        EventBus bus = EventBus.getDefault();
        try {
            // Both values are captured before store overwrites them, so the comparisons below
            // detect what registration changed.
            String screenShotInterval = AppSettings.get("screenShotInterval", "");
            String xmr = xmrSettings();
            AppSettings.store(new JSONObject(text("/register")));
            if (!screenShotInterval.equals(AppSettings.get("screenShotInterval", "")))
                bus.post(new ScreenshotEvent());
            // xmrSettings concatenates the enabled flag, address and channel, so a change to any
            // one of them posts the reconfigure event.
            if (!xmr.equals(xmrSettings()))
                bus.post(new XmrReconfigureEvent());

            HashSet<String> listed = new HashSet<>();
            JSONArray files = new JSONArray(text("/files"));
            for (int i = 0; i < files.length(); i++) {
                String name = files.getJSONObject(i).getString("name");
                File file = AssetStore.getFile(this, name);
                listed.add(name);
                // A file is fetched only when it is absent or its MD5 hex differs from the listed
                // md5; matching files are left untouched.
                if (!file.exists() || !Files.asByteSource(file).hash(Hashing.md5()).toString().equals(files.getJSONObject(i).getString("md5")))
                    Files.write(XmdsClient.get("/file/" + name), file);
            }

            AssetStore assetStore = AssetStore.getInstance(this);
            for (File file : new File(AssetStore.getLibraryPath(this)).listFiles()) {
                String name = file.getName();
                // Only .xlf files that are neither listed nor bundled are removed. The event fires
                // only if delete succeeds, with the id taken from the name, so 5.xlf gives 5.
                if (name.endsWith(".xlf") && !listed.contains(name) && !assetStore.isBundled(name) && file.delete())
                    bus.post(new LayoutDeletedEvent(Integer.parseInt(name.replace(".xlf", ""))));
            }

            JSONObject schedule = new JSONObject(text("/schedule"));
            // ScheduleCheckEvent is posted before the schedule events, and OverrideResetEvent
            // comes after them.
            bus.post(new ScheduleCheckEvent());
            if (schedule.has("default"))
                bus.post(new DefaultLayoutEvent(item(schedule.getJSONObject("default"), false)));
            // A missing layouts or overlays array gives an empty list, because items accepts null;
            // overlay items are flagged true.
            bus.post(new ScheduleUpdateEvent(schedule.optString("scheduleId"), items(schedule.optJSONArray("layouts"), false), items(schedule.optJSONArray("overlays"), true)));
            bus.post(new OverrideResetEvent());
        } catch (Exception e) {
            LogSink.submit(new LogMessage(this, LogMessage.ERROR, "XFA:XmdsService", "Collection failed: " + e.getMessage()));
        }
    }

    private static String text(String path) throws IOException {
        // The response bytes are decoded as UTF-8.
        return new String(XmdsClient.get(path), "UTF-8");
    }

    private static String xmrSettings() {
        return AppSettings.isXmrEnabled() + AppSettings.getXmrAddress() + AppSettings.getXmrChannel();
    }

    private static ScheduleItem item(JSONObject item, boolean overlay) throws JSONException {
        // file and layoutId are required; eventId defaults to 0 and scheduleId to "0" when absent.
        return new ScheduleItem(item.getString("file"), item.getInt("layoutId"), item.optInt("eventId"), item.optString("scheduleId", "0"), overlay);
    }

    private static ArrayList<ScheduleItem> items(JSONArray list, boolean overlay) throws JSONException {
        ArrayList<ScheduleItem> items = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++)
            items.add(item(list.getJSONObject(i), overlay));
        return items;
    }
}
