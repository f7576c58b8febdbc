/*
 * Wraps one XMR text message. The constructor parses it as JSON and reads its action. Text that is
 * not JSON, or that lacks an action, leaves json null, which isError reports. execute maps the
 * action to a new event object and posts it on the default EventBus. When a required field is
 * missing or the action is unknown, it logs the raw text through LogSink instead.
 */
package uk.org.galrivio.xmr;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.events.CacheFlushEvent;
import uk.org.galrivio.events.CommandEvent;
import uk.org.galrivio.events.InstallEvent;
import uk.org.galrivio.events.LicenceCheckEvent;
import uk.org.galrivio.events.OverlayRequestEvent;
import uk.org.galrivio.events.OverrideClearEvent;
import uk.org.galrivio.events.OverrideLayoutEvent;
import uk.org.galrivio.events.ReportDeviceEvent;
import uk.org.galrivio.events.ScreenScaleEvent;
import uk.org.galrivio.events.ScreenshotEvent;
import uk.org.galrivio.events.StatusScrapeEvent;
import uk.org.galrivio.events.TakeScreenshotEvent;
import uk.org.galrivio.events.XmdsRestartEvent;
import uk.org.galrivio.events.XmdsStartEvent;
import uk.org.galrivio.reporting.LogMessage;
import uk.org.galrivio.xmds.LogSink;

/**
 * A message from XMR: JSON with an action, or else an error
 */
public class XmrMessage {
    public final String text;
    public String action;
    private JSONObject json;

    public XmrMessage(String text) {
        this.text = text;
        try {
            json = new JSONObject(text);
            // If action is missing, the catch below resets json to null, so a message counts as an
            // error whenever its action could not be read.
            action = json.getString("action");
        } catch (JSONException e) {
            json = null;
        }
    }

    public boolean isError() {
        return json == null;
    }

    /**
     * Post the event that the action names
     */
    public void execute(Context context) {
        // Meant only for messages where isError is false, because the switch needs a non-null
        // action.
        try {
            EventBus.getDefault().post(event());
        } catch (JSONException e) {
            LogSink.submit(new LogMessage(context, LogMessage.ERROR, "XFA:XmrMessage", "Cannot execute " + text + ": " + e.getMessage()));
        }
    }

    private Object event() throws JSONException {
        switch (action) {
            case "xmdsStart": return new XmdsStartEvent();
            case "xmdsRestart": return new XmdsRestartEvent();
            case "takeScreenshot": return new TakeScreenshotEvent();
            case "screenshot": return new ScreenshotEvent();
            // scale is required; alignment defaults to an empty string.
            case "screenScale": return new ScreenScaleEvent(json.getInt("scale"), json.optString("alignment"));
            case "cacheFlush": return new CacheFlushEvent();
            case "command": return new CommandEvent(json.getString("code"));
            case "licenceCheck": return new LicenceCheckEvent();
            case "reportDevice": return new ReportDeviceEvent();
            case "statusScrape": return new StatusScrapeEvent();
            case "install": return new InstallEvent(json.getString("apkLocation"));
            // layoutId and scheduleId are required; plays defaults to 1 and inform to false.
            case "overrideLayout": return new OverrideLayoutEvent(json.getInt("layoutId"), json.getString("scheduleId"), json.optString("action"), json.optInt("plays", 1), json.optBoolean("inform"));
            case "overrideClear": return new OverrideClearEvent();
            // key is required; start and complete each default to false.
            case "overlayRequest": return new OverlayRequestEvent(json.getString("key"), json.optBoolean("start"), json.optBoolean("complete"));
            // An unknown action goes through the same JSONException path as a missing field, so
            // execute logs both kinds of failure alike.
            default: throw new JSONException("unknown action");
        }
    }
}
