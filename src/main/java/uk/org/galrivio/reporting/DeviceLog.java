/*
 * Builds an info-level log line describing the device: model, Android release, the screen size
 * held in ScreenSize and the free bytes in the app's files directory, all read once at
 * construction.
 */
package uk.org.galrivio.reporting;

import android.content.Context;
import android.os.Build;

import uk.org.galrivio.player.ScreenSize;

public class DeviceLog extends LogMessage {

    public DeviceLog(Context context) {
        super(context, INFO, "XFA:DeviceLog", "Model " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + ", screen " + ScreenSize.width + "x" + ScreenSize.height + ", free storage " + context.getFilesDir().getFreeSpace() + " bytes");
    }
}
