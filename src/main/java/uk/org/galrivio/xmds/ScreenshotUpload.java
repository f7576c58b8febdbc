/*
 * Compresses the bitmap to JPEG at quality 80 in memory and posts the bytes to the CMS /screenshot
 * path. Any failure, including an HTTP error answer, becomes an error log line submitted to
 * LogSink.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import uk.org.galrivio.reporting.LogMessage;

/**
 * Sends a screenshot to the CMS as JPEG
 */
public class ScreenshotUpload implements Runnable {
    private final Context context;
    private final Bitmap bitmap;

    public ScreenshotUpload(Context context, Bitmap bitmap) {
        this.context = context;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            XmdsClient.post("/screenshot", "image/jpeg", jpeg.toByteArray());
        } catch (Exception e) {
            // When this task itself runs on LogSink, the error is queued behind it on the same
            // thread rather than run immediately.
            LogSink.submit(new LogMessage(context, LogMessage.ERROR, "XFA:ScreenshotUpload", "Cannot send the screenshot: " + e.getMessage()));
        }
    }
}
