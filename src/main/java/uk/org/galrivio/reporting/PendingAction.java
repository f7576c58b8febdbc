/*
 * Builds an info log line whose text starts empty and is filled only by complete(). begin()
 * records the wall-clock start and complete() writes the elapsed milliseconds into the message, so
 * complete must run before the task is run or an empty line is logged.
 */
package uk.org.galrivio.reporting;

import android.content.Context;

/**
 * An overlay action requested over XMR; once completed it logs the time it took
 */
public class PendingAction extends LogMessage {
    private final String key;
    private long begun;

    public PendingAction(Context context, String key) {
        super(context, INFO, "XFA:PendingAction", "");
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void begin() {
        begun = System.currentTimeMillis();
    }

    public void complete() {
        message = "Action " + key + " completed in " + (System.currentTimeMillis() - begun) + " ms";
    }
}
