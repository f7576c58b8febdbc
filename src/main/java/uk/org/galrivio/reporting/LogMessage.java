/*
 * Represents a log line as a Runnable. Running it writes to logcat at its level, then posts "error
 * " or "info ", the tag, a colon and the message as plain text to the CMS /log path. A failed post
 * is swallowed, so the line then exists only in logcat. Subclasses may change the protected
 * message before the task runs.
 */
package uk.org.galrivio.reporting;

import android.content.Context;
import android.util.Log;

import uk.org.galrivio.xmds.XmdsClient;

/**
 * A log line for logcat and the CMS; if the CMS cannot be reached it stays in logcat
 */
public class LogMessage implements Runnable {
    public static final int INFO = Log.INFO;
    public static final int ERROR = Log.ERROR;

    protected final Context context;
    private final int level;
    private final String tag;
    protected String message;

    /**
     * Lines built without a level are always logged as errors.
     */
    public LogMessage(Context context, String tag, String message) {
        this(context, ERROR, tag, message);
    }

    public LogMessage(Context context, int level, String tag, String message) {
        this.context = context;
        this.level = level;
        this.tag = tag;
        this.message = message;
    }

    @Override
    public void run() {
        Log.println(level, tag, message);
        try {
            // Any level other than ERROR is labelled info; for example INFO, tag XFA:Test and
            // message hello give the body "info XFA:Test: hello".
            XmdsClient.post("/log", "text/plain", ((level == ERROR ? "error " : "info ") + tag + ": " + message).getBytes());
        } catch (Exception e) {
            // Kept in logcat only
        }
    }
}
