package uk.org.galrivio.player;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import uk.org.galrivio.events.OverrideLayoutEvent;
import uk.org.galrivio.reporting.LogMessage;
import uk.org.galrivio.xmds.LogSink;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * Reports the layouts that run and are scheduled to the CMS
 */
public class StatusReporter {
    private final Context context;

    public StatusReporter(Context context) {
        this.context = context;
    }

    public void report(ArrayList<ScheduleItem> schedule, ArrayList<ScheduleItem> overlays, ArrayList<OverrideLayoutEvent> overrides, int currentLayoutId) {
        try {
            JSONArray overrideList = new JSONArray();
            for (OverrideLayoutEvent override : overrides)
                overrideList.put(new JSONObject().put("layoutId", override.layoutId).put("scheduleId", override.scheduleId).put("playCount", override.playCount));

            JSONObject status = new JSONObject()
                    .put("currentLayoutId", currentLayoutId)
                    .put("layouts", layouts(schedule))
                    .put("overlays", layouts(overlays))
                    .put("overrides", overrideList);
            XmdsClient.post("/status", "application/json", status.toString().getBytes());
        } catch (Exception e) {
            LogSink.submit(new LogMessage(context, LogMessage.ERROR, "XFA:StatusReporter", "Cannot report the status: " + e.getMessage()));
        }
    }

    private static JSONArray layouts(ArrayList<ScheduleItem> items) throws Exception {
        JSONArray list = new JSONArray();
        for (ScheduleItem item : items)
            list.put(new JSONObject().put("layoutId", item.layoutId).put("running", item.running));
        return list;
    }
}
