/*
 * Implements a started service that takes the apkLocation extra. If that file exists, it opens the
 * file with ACTION_VIEW and the APK MIME type so the package installer handles it; otherwise it
 * logs an error. It stops itself after every command and asks not to be restarted.
 */
package uk.org.galrivio.update;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;

import uk.org.galrivio.reporting.LogMessage;
import uk.org.galrivio.xmds.LogSink;

/**
 * Hands a downloaded APK to the device's package installer
 */
public class InstallService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // String.valueOf turns a missing extra into the text "null", so such a command fails the
        // exists check rather than throwing.
        File apk = new File(String.valueOf(intent.getStringExtra("apkLocation")));
        if (apk.exists()) {
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Services have no task of their own, so NEW_TASK is needed for startActivity to
            // launch the installer from here.
            startActivity(install);
        } else {
            LogSink.submit(new LogMessage(this, LogMessage.ERROR, "XFA:InstallService", "No APK at " + apk));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
