/*
 * Posts a JSON object with the current layout id plus one key and value to the CMS /status path,
 * logging an error through LogSink if the post fails.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

import org.json.JSONObject;

import uk.org.galrivio.reporting.LogMessage;

/**
 * Sends one status key and value to the CMS
 */
public class StatusUpdate implements Runnable {
    private final Context context;
    private final String key;
    private final String value;

    public StatusUpdate(Context context, String key, String value) {
        this.context = context;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        try {
            // The layout id is read when the task runs, not when it was created, so a layout
            // change in between is reflected in the post.
            JSONObject status = new JSONObject().put("currentLayoutId", XmdsClient.getCurrentLayoutId()).put(key, value);
            XmdsClient.post("/status", "application/json", status.toString().getBytes());
        } catch (Exception e) {
            // The log names the key but not the value.
            LogSink.submit(new LogMessage(context, LogMessage.ERROR, "XFA:StatusUpdate", "Cannot send " + key + ": " + e.getMessage()));
        }
    }
}
